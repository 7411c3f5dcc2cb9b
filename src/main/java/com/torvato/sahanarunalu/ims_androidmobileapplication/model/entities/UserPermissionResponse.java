package com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities;

/**
 * One permission of the offline user or of a standard role. Ids are held as Strings, so a JSON
 * null and the text "null" both reach the caller, which treats them alike.
 */
public class UserPermissionResponse {

    private boolean IsDeleted;
    private boolean Checked;
    private boolean HasChildren;
    private String PermissionId;
    private String Code;
    private String Name;
    private String Description;
    private String WorkflowElementName;
    private String ObjectName;
    private String WorkflowId;
    private String WorkflowElementId;
    private String StandardRolePermission;

    public boolean isIsDeleted() {
        return IsDeleted;
    }

    public boolean isChecked() {
        return Checked;
    }

    public boolean isHasChildren() {
        return HasChildren;
    }

    public String getPermissionId() {
        return PermissionId;
    }

    public String getCode() {
        return Code;
    }

    public String getName() {
        return Name;
    }

    public String getDescription() {
        return Description;
    }

    public String getWorkflowElementName() {
        return WorkflowElementName;
    }

    public String getObjectName() {
        return ObjectName;
    }

    public String getWorkflowId() {
        return WorkflowId;
    }

    public String getWorkflowElementId() {
        return WorkflowElementId;
    }

    public String getStandardRolePermission() {
        return StandardRolePermission;
    }
}
