/*
 * Keeps the app's login session and server settings in two private SharedPreferences files, one
 * for user details and one for user settings, each written through one long-lived editor.
 * createLoginSession fills the details file and sets the logged-in flag. isLoggedIn and checkLogin
 * read that flag, and logoutUser and clearData reset it. Logout leaves the settings file
 * untouched, so the service URL, report URL, main page, region, API version and any keys written
 * through setValue survive it. Getters fall back to fixed defaults when a key is missing. Methods
 * that use commit finish their disk write before returning, while setCulture and the setValue
 * overloads use apply, which updates memory at once and writes to disk later.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Login_Activity;

import java.util.HashMap;

public class SessionManager {

    /**
     * Keys passed to getVersions; a key with no stored value reads back as the built-in
     * currentApiVersion.
     */
    public static final String KEY_CurrentApiVersion = "CurrentApiVersion";
    public static final String KEY_NewApiVersion = "NewApiVersion";

    /**
     * Keys for the user details file; they are also the keys of the map getUserDetails returns, so
     * callers look values up with these same constants.
     */
    public static final String KEY_Uid = "Uid";
    public static final String KEY_Organization = "Organization";
    public static final String KEY_UserName = "UserName";
    public static final String KEY_StaffId = "StaffId";
    public static final String KEY_ImageString = "ImageString";
    public static final String KEY_ClientImageString = "ClientImageString";
    public static final String KEY_Position = "Position";
    public static final String KEY_Salutation = "Salutation";
    public static final String KEY_Token = "Token";
    public static final String KEY_RememberMe = "RememberMe";
    public static final String KEY_Culture = "Culture";
    public static final String KEY_Email = "Email";
    public static final String KEY_GuestMode = "GuestMode";
    public static final String KEY_GuestURL = "GuestURL";
    public static final String KEY_SSOPortalURL = "PortalURL";
    public static final String KEY_IncidentTypeId = "IncidentTypeId";
    public static final String KEY_IsOfflineUser = "IsOfflineUser";
    /**
     * The staff list and its index are stored with the session but read only through getStaffList
     * and getStaffListIndex, not through getUserDetails.
     */
    public static final String KEY_StaffList = "StaffList";
    public static final String KEY_StaffListIndex = "StaffListIndex";

    /**
     * Keys for the user settings file, written by setUserSettings and setGuestURL and read back by
     * getUserSettings.
     */
    public static final String KEY_ServiceURL ="ServiceURL";
    public static final String KEY_ReportURL ="ReportURL";
    public static final String KEY_MainPage="MainPage";
    public static final String KEY_Region="Region";


    /**
     * Keys for the settings file with no dedicated setter here; the generic setValue, getString
     * and getBoolean calls take any key such as these.
     */
    public static final String KEY_IS_SSO_ENABLED="ISSSOEnabled";
    public static final String KEY_SSO_ORGANIZATION="SSOOrganization";



    // Sharedpref file name
    private static final String PREF_NAME_UserDetails = "PrefUserDetails";    // Shared preferences file name
    /**
     * Separate files let logout and clearSession touch user details while the server choice held
     * in the settings file stays in place.
     */
    private static final String PREF_NAME_UserSettings = "PrefUserSettings";    // Shared preferences file name


    // All Shared Preferences Keys
    private static final String IS_LOGIN = "IsLoggedIn";

    // Shared Preferences
    private SharedPreferences prefUserDetails;
    /**
     * One editor is kept for the life of this object, so puts from any method stay pending until
     * the next commit or apply on it, which then writes all of them together.
     */
    private SharedPreferences.Editor ediUserDetails;

    // Shared Preferences
    private SharedPreferences prefUserSettings;
    private SharedPreferences.Editor ediUserSettings;

    // Context
    private Context _context;

    // Default API version and shared pref mode
    private static final String currentApiVersion = "1.0.1.0";
    /**
     * MODE_PRIVATE keeps both files readable only by this app.
     */
    private int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Constructor
    public SessionManager(Context context) {
        // Opens both files and their editors up front, so every method can read or write without
        // further setup; the context is also kept to start the login screen and to read string
        // resources.
        this._context = context;
        prefUserDetails = context.getSharedPreferences(PREF_NAME_UserDetails, PRIVATE_MODE);
        ediUserDetails = prefUserDetails.edit();

        prefUserSettings = _context.getSharedPreferences(PREF_NAME_UserSettings, PRIVATE_MODE);
        ediUserSettings = prefUserSettings.edit();


    }

    public void createLoginSession(int uid, String rememberme, String org, String uname, String staffid, String uimage, String cimage, String uposition, String usalutation, String Email,String guestmode, String token, String incidentTypeID,String guestURL,String IsOfflineUser) {

        // clearData commits IS_LOGIN as false before the new values are put; the same key is then
        // set true, so after the final commit the session reads as logged in. Other keys from an
        // earlier session are only overwritten by the puts below, not cleared; Culture is not
        // among them and carries over.
        clearData();
        ediUserDetails.putBoolean(IS_LOGIN, true);
        // uid is stored as text, so getUserDetails returns it as a String, falling back to "0"
        // when nothing is stored.
        ediUserDetails.putString(KEY_Uid, String.valueOf(uid));
        ediUserDetails.putString(KEY_Organization, org);
        ediUserDetails.putString(KEY_UserName, uname);
        ediUserDetails.putString(KEY_StaffId, staffid);
        ediUserDetails.putString(KEY_ImageString, uimage);
        ediUserDetails.putString(KEY_ClientImageString, cimage);
        ediUserDetails.putString(KEY_Position, uposition);
        ediUserDetails.putString(KEY_Salutation, usalutation);
        ediUserDetails.putString(KEY_Token, token);
        ediUserDetails.putString(KEY_RememberMe, rememberme);
        ediUserDetails.putString(KEY_Email, Email);
        ediUserDetails.putString(KEY_GuestMode, guestmode);
        ediUserDetails.putString(KEY_IncidentTypeId, incidentTypeID);
        ediUserDetails.putString(KEY_GuestURL, guestURL);
        ediUserDetails.putString(KEY_IsOfflineUser, IsOfflineUser);
        // Resets the staff list to the same empty string and -1 index that getStaffList and
        // getStaffListIndex return when nothing is stored.
        ediUserDetails.putString(KEY_StaffList, "");
        ediUserDetails.putInt(KEY_StaffListIndex, -1);


        // commit writes the whole batch to disk before returning, including any puts still pending
        // on the shared editor.
        ediUserDetails.commit();
    }

    /**
     * Does nothing when logged in. Otherwise it starts the login screen but does not end the
     * calling component itself.
     */
    public void checkLogin() {
        // Check login status
        if (!this.isLoggedIn()) {
            Intent i = new Intent(_context, Login_Activity.class);
            //  Clearing all activities from stack
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK is needed when the stored context is not an Activity, since starting an
            // activity from a non-Activity context requires it.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.startActivity(i);
        }

    }


    /**
     * Builds a fresh map on each call from the details file, with a fallback per key: "0" for Uid
     * and IncidentTypeId, "false" for IsOfflineUser and RememberMe, a fixed GUID-format text for
     * StaffId, a string resource for Culture, and null for the rest.
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        user.put(KEY_Uid, prefUserDetails.getString(KEY_Uid, "0"));

        user.put(KEY_Organization, prefUserDetails.getString(KEY_Organization, null));
        user.put(KEY_UserName, prefUserDetails.getString(KEY_UserName, null));

        user.put(KEY_StaffId, prefUserDetails.getString(KEY_StaffId, "00000000-0000-0000-0000-000000000000"));
        user.put(KEY_ImageString, prefUserDetails.getString(KEY_ImageString, null));
        user.put(KEY_ClientImageString, prefUserDetails.getString(KEY_ClientImageString, null));
        user.put(KEY_Position, prefUserDetails.getString(KEY_Position, null));
        user.put(KEY_Salutation, prefUserDetails.getString(KEY_Salutation, null));
        user.put(KEY_Token, prefUserDetails.getString(KEY_Token, null));
        user.put(KEY_Email, prefUserDetails.getString(KEY_Email, null));
        user.put(KEY_GuestMode, prefUserDetails.getString(KEY_GuestMode, null));
        user.put(KEY_GuestURL, prefUserDetails.getString(KEY_GuestURL, null));
        user.put(KEY_IsOfflineUser, prefUserDetails.getString(KEY_IsOfflineUser, "false"));
        user.put(KEY_IncidentTypeId, prefUserDetails.getString(KEY_IncidentTypeId, "0"));
        user.put(KEY_RememberMe, prefUserDetails.getString(KEY_RememberMe, "false"));
        // Culture is written only by setCulture; its fallback is read from string resources
        // through the stored context on every call.
        user.put(KEY_Culture, prefUserDetails.getString(KEY_Culture, _context.getResources().getString(R.string.culture_au)));


        // return user
        return user;
    }

    /**
     * Only clears the logged-in flag; the stored token, names and other details stay in the file
     * until the next createLoginSession or clearSession.
     */
    public void logoutUser() {

        clearData();

        // After logout redirect user to Login Activity
        Intent i = new Intent(_context, Login_Activity.class);
        // Closing all the Activities
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Add new Flag to start new Activity
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Staring Login Activity
        _context.startActivity(i);
    }

    /**
     * Editor.clear is applied before the puts at commit regardless of call order. Every key in the
     * details file, including Culture, RememberMe and the staff list, is therefore removed, and
     * only the keys listed below come back, blanked or at their defaults. It does not start the
     * login screen.
     */
    public void clearSession() {

        ediUserDetails.clear();
        ediUserDetails.putBoolean(IS_LOGIN, false);
        ediUserDetails.putString(KEY_Token, "");
        ediUserDetails.putString(KEY_UserName, "");
        ediUserDetails.putString(KEY_StaffId, "");
        ediUserDetails.putString(KEY_Email, "");
        ediUserDetails.putString(KEY_GuestMode, "");
        ediUserDetails.putString(KEY_GuestURL, "");
        // These two are reset to the same text getUserDetails would give for a missing key,
        // "false" and "0".
        ediUserDetails.putString(KEY_IsOfflineUser, "false");
        ediUserDetails.putString(KEY_IncidentTypeId, "0");
        ediUserDetails.putString(KEY_Organization, "");
        ediUserDetails.putString(KEY_ImageString, "");
        ediUserDetails.putString(KEY_ClientImageString, "");

        ediUserDetails.commit();
    }

    /**
     * Reads the flag written by createLoginSession, clearData and clearSession; a missing flag, as
     * on first run, counts as logged out.
     */
    public boolean isLoggedIn() {
        return prefUserDetails.getBoolean(IS_LOGIN, false);
    }

    public void clearData() {
        // Marks the session as logged out
        ediUserDetails.putBoolean(IS_LOGIN, false);
        ediUserDetails.commit();

    }







    /**
     * clear drops every key in the settings file before the four values are written, including the
     * stored new API version and any keys written through setValue.
     */
    public void setUserSettings(String serviceURL, String reportURL, String mainPage, String region) {
        ediUserSettings.clear();

        ediUserSettings.putString(KEY_ServiceURL, serviceURL);
        ediUserSettings.putString(KEY_ReportURL, reportURL);
        ediUserSettings.putString(KEY_MainPage, mainPage);
        ediUserSettings.putString(KEY_Region, region);
        ediUserSettings.commit();
    }

    /**
     * Changes only this key in the details file; other session values stay as they are.
     */
    public void setIncidentTypeId(String incidentTypeId) {


        ediUserDetails.putString(KEY_IncidentTypeId, incidentTypeId);
        ediUserDetails.commit();
    }

    public String getIncidentTypeId() {

        return prefUserDetails.getString(KEY_IncidentTypeId, "0");
    }


    /**
     * index is stored as given and is not checked against the list's contents; -1 is what
     * createLoginSession stores and what the getter falls back to.
     */
    public void setStaffDetails(String staffList,int index) {

        ediUserDetails.putString(KEY_StaffList, staffList);
        ediUserDetails.putInt(KEY_StaffListIndex, index);
        ediUserDetails.commit();
    }

    public String getStaffList() {

        return prefUserDetails.getString(KEY_StaffList, "");
    }

    public int getStaffListIndex() {

        return prefUserDetails.getInt(KEY_StaffListIndex, -1);
    }

    /**
     * Set the guest URL as the service URL, together with its region
     * @param guestURL
     * @param region
     */
    public void setGuestURL(String guestURL,String region) {
        // Unlike setUserSettings there is no clear, so the report URL, main page and any other
        // settings keys stay as they were.
        ediUserSettings.putString(KEY_ServiceURL, guestURL);
        ediUserSettings.putString(KEY_Region, region);
        ediUserSettings.commit();
    }

    public HashMap<String, String> getUserSettings() {
        HashMap<String, String> user = new HashMap<String, String>();

        // Defaults apply to each key separately, so a file holding only a service URL still
        // returns the default report URL, main page and region.
        user.put(KEY_ServiceURL, prefUserSettings.getString(KEY_ServiceURL, "https://live.service-vendor.example/incidentapi"));
        user.put(KEY_ReportURL, prefUserSettings.getString(KEY_ReportURL, "https://reports.service-vendor.example"));
        user.put(KEY_MainPage, prefUserSettings.getString(KEY_MainPage, "Home"));
        user.put(KEY_Region, prefUserSettings.getString(KEY_Region, "Asia pacific Live"));
        return user;
    }

    /**
     * Stores under KEY_NewApiVersion; until this has run, getVersions(KEY_NewApiVersion) returns
     * the built-in currentApiVersion.
     */
    public void setApiVersion(String apiVersion){
        ediUserSettings.putString(KEY_NewApiVersion,apiVersion);
        ediUserSettings.commit();
    }
    public String getVersions(String param){
        return prefUserSettings.getString(param,currentApiVersion);
    }



    /**
     * apply returns before the disk write finishes, unlike the commit calls elsewhere; reads
     * through prefUserDetails see the new value at once.
     */
    public void setCulture(String strCulture){
        ediUserDetails.putString(KEY_Culture,strCulture);
        ediUserDetails.apply();
    }



    /**
     * Generic writes go to the settings file, so a later setUserSettings call removes them with
     * its clear.
     */
    public void setValue(String param,String value){
        ediUserSettings.putString(param,value);
        ediUserSettings.apply();
    }
    public void setValue(String param,boolean value){
        ediUserSettings.putBoolean(param,value);
        ediUserSettings.apply();
    }
    /**
     * Missing keys read as an empty string here and as false in getBoolean; a key stored with the
     * other type makes the SharedPreferences getter throw ClassCastException.
     */
    public String getString(String param){
        return prefUserSettings.getString(param,"");
    }
    public Boolean getBoolean(String param){
        return prefUserSettings.getBoolean(param,false);
    }





}
