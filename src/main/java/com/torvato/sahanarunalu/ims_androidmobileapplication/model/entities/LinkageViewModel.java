/*
 * Holds the full description of one linkage between an entity and an object. It carries the ids
 * and names of the linkage, link, object, object definition and relation type, along with codes,
 * source, status, keys and a few flags. Every field has one setter that stores the value unchanged
 * and one getter that returns it, with no checks or derived values. Unset int fields read 0,
 * String fields null and boolean fields false, so a caller cannot tell an unset int id from an id
 * of 0.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities;

public class LinkageViewModel {

    private String AppCode;
    private String ApplicationRegisterCode;
    private String Description;
    private int EntityId;
    private String EntityType;
    private boolean IsInGuestMode;
    private boolean IsInverseLink;
    /**
     * LinkId and LinkageId are separate ids, each with its own name field; nothing here ties one
     * to the other.
     */
    private int LinkId;
    private String LinkName;
    private int LinkageId;
    private String LinkageName;
    /**
     * ObjectDefinitionId is an int while ObjectId is a String, so the object and its definition
     * are identified with different types.
     */
    private int ObjectDefinitionId;
    private String ObjectId;
    private String ObjectName;
    /**
     * OrganisationHierarchyLinks is a single boolean despite its plural name.
     */
    private boolean OrganisationHierarchyLinks;
    private String ParentImportKey;
    /**
     * RelationTypeId and RelationTypeName are set independently; the name is not looked up from
     * the id.
     */
    private int RelationTypeId;
    private String RelationTypeName;
    /**
     * SelectedHierarchyIds is one String, not a list; this class does not split or validate it.
     */
    private String SelectedHierarchyIds;
    private String Source;
    private String Status;
    private String UniqueKey;
    /**
     * UserId is text while EntityId is an int.
     */
    private String UserId;

    public void setAppCode(String AppCode) {
        this.AppCode = AppCode;
    }

    public void setApplicationRegisterCode(String ApplicationRegisterCode) {
        this.ApplicationRegisterCode = ApplicationRegisterCode;
    }

    public void setDescription(String Description) {
        this.Description = Description;
    }

    public void setEntityId(int EntityId) {
        this.EntityId = EntityId;
    }

    public void setEntityType(String EntityType) {
        this.EntityType = EntityType;
    }

    public void setIsInGuestMode(boolean IsInGuestMode) {
        this.IsInGuestMode = IsInGuestMode;
    }

    public void setIsInverseLink(boolean IsInverseLink) {
        this.IsInverseLink = IsInverseLink;
    }

    public void setLinkId(int LinkId) {
        this.LinkId = LinkId;
    }

    public void setLinkName(String LinkName) {
        this.LinkName = LinkName;
    }

    public void setLinkageId(int LinkageId) {
        this.LinkageId = LinkageId;
    }

    public void setLinkageName(String LinkageName) {
        this.LinkageName = LinkageName;
    }

    public void setObjectDefinitionId(int ObjectDefinitionId) {
        this.ObjectDefinitionId = ObjectDefinitionId;
    }

    public void setObjectId(String ObjectId) {
        this.ObjectId = ObjectId;
    }

    public void setObjectName(String ObjectName) {
        this.ObjectName = ObjectName;
    }

    public void setOrganisationHierarchyLinks(boolean OrganisationHierarchyLinks) {
        this.OrganisationHierarchyLinks = OrganisationHierarchyLinks;
    }

    public void setParentImportKey(String ParentImportKey) {
        this.ParentImportKey = ParentImportKey;
    }

    public void setRelationTypeId(int RelationTypeId) {
        this.RelationTypeId = RelationTypeId;
    }

    public void setRelationTypeName(String RelationTypeName) {
        this.RelationTypeName = RelationTypeName;
    }

    public void setSelectedHierarchyIds(String SelectedHierarchyIds) {
        this.SelectedHierarchyIds = SelectedHierarchyIds;
    }

    public void setSource(String Source) {
        this.Source = Source;
    }

    public void setStatus(String Status) {
        this.Status = Status;
    }

    public void setUniqueKey(String UniqueKey) {
        this.UniqueKey = UniqueKey;
    }

    public void setUserId(String UserId) {
        this.UserId = UserId;
    }

    public int getLinkageId() {
        return LinkageId;
    }

    public int getEntityId() {
        return EntityId;
    }

    public String getLinkageName() {
        return LinkageName;
    }

    public String getDescription() {
        return Description;
    }

    public int getLinkId() {
        return LinkId;
    }

    public String getLinkName() {
        return LinkName;
    }

    public String getObjectId() {
        return ObjectId;
    }

    public String getObjectName() {
        return ObjectName;
    }

    /**
     * Boolean getters take the form is plus the field name, such as isIsInGuestMode and
     * isIsInverseLink.
     */
    public boolean isIsInGuestMode() {
        return IsInGuestMode;
    }

    public boolean isIsInverseLink() {
        return IsInverseLink;
    }

    public String getEntityType() {
        return EntityType;
    }

    public int getObjectDefinitionId() {
        return ObjectDefinitionId;
    }

    public String getApplicationRegisterCode() {
        return ApplicationRegisterCode;
    }

    public String getAppCode() {
        return AppCode;
    }

    public int getRelationTypeId() {
        return RelationTypeId;
    }

    public String getRelationTypeName() {
        return RelationTypeName;
    }

    public String getParentImportKey() {
        return ParentImportKey;
    }

    public String getSource() {
        return Source;
    }

    public String getSelectedHierarchyIds() {
        return SelectedHierarchyIds;
    }

    public String getStatus() {
        return Status;
    }

    public boolean isOrganisationHierarchyLinks() {
        return OrganisationHierarchyLinks;
    }

    public String getUniqueKey() {
        return UniqueKey;
    }

    public String getUserId() {
        return UserId;
    }
}
