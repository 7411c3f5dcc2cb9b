/*
 * Holds the result of a login: an authentication message, the user's identity and profile details,
 * a token, and two flags. Fields are set and read through plain accessors with no checks, and
 * String fields stay null until set.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities;

public class LoginResponse {

    private String AuthenticationMessage;
    private String EmailAddress;
    private String ImageString;
    /**
     * IsOfflineUser and RememberMe are booleans here, but SessionManager.createLoginSession takes
     * both as strings, and getUserDetails falls back to "false" for them. When a session is
     * created from this object, they have to be turned into text such as "true" or "false".
     */
    private boolean IsOfflineUser;
    private String OrganisationImage;
    private String OrganizationName;
    private String Password;
    private String Position;
    private boolean RememberMe;
    private String Salutation;
    /**
     * StaffId is text, as is the staff id SessionManager keeps, which has its own fallback when
     * none is stored.
     */
    private String StaffId;
    private String StaffName;
    private String Token;
    private String UserName;

    public void setAuthenticationMessage(String AuthenticationMessage) {
        this.AuthenticationMessage = AuthenticationMessage;
    }

    public void setEmailAddress(String EmailAddress) {
        this.EmailAddress = EmailAddress;
    }

    public void setImageString(String ImageString) {
        this.ImageString = ImageString;
    }

    public void setIsOfflineUser(boolean IsOfflineUser) {
        this.IsOfflineUser = IsOfflineUser;
    }

    public void setOrganisationImage(String OrganisationImage) {
        this.OrganisationImage = OrganisationImage;
    }

    public void setOrganizationName(String OrganizationName) {
        this.OrganizationName = OrganizationName;
    }

    public void setPassword(String Password) {
        this.Password = Password;
    }

    public void setPosition(String Position) {
        this.Position = Position;
    }

    public void setRememberMe(boolean RememberMe) {
        this.RememberMe = RememberMe;
    }

    public void setSalutation(String Salutation) {
        this.Salutation = Salutation;
    }

    public void setStaffId(String StaffId) {
        this.StaffId = StaffId;
    }

    public void setStaffName(String StaffName) {
        this.StaffName = StaffName;
    }

    public void setToken(String Token) {
        this.Token = Token;
    }

    public void setUserName(String UserName) {
        this.UserName = UserName;
    }

    public String getOrganizationName() {
        return OrganizationName;
    }

    public String getUserName() {
        return UserName;
    }

    public String getPassword() {
        return Password;
    }

    public String getToken() {
        return Token;
    }

    public String getAuthenticationMessage() {
        return AuthenticationMessage;
    }

    public String getPosition() {
        return Position;
    }

    public String getSalutation() {
        return Salutation;
    }

    public String getImageString() {
        return ImageString;
    }

    public String getOrganisationImage() {
        return OrganisationImage;
    }

    public String getEmailAddress() {
        return EmailAddress;
    }

    public String getStaffName() {
        return StaffName;
    }

    public String getStaffId() {
        return StaffId;
    }

    public boolean isRememberMe() {
        return RememberMe;
    }

    /**
     * The boolean getters take the form is plus the field name, giving isIsOfflineUser and
     * isRememberMe.
     */
    public boolean isIsOfflineUser() {
        return IsOfflineUser;
    }
}
