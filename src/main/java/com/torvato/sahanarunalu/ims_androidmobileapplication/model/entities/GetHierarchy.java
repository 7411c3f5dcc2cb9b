/*
 * Holds one node of a hierarchy with its ids, names, description and checkbox flags. Child nodes
 * are not stored here; only the hasChildren flag says whether they exist. Fields are set through
 * plain setters with no checks, and the three booleans read false until set.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities;

public class GetHierarchy {

    private boolean Checkable;
    private boolean Checked;
    private String Description;
    private boolean hasChildren;
    /**
     * id is a String kept apart from IncidentId; nothing here relates the two.
     */
    private String id;
    private String IncidentId;
    private String Name;
    private String UniqueName;

    public void setCheckable(boolean Checkable) {
        this.Checkable = Checkable;
    }

    public void setChecked(boolean Checked) {
        this.Checked = Checked;
    }

    public void setDescription(String Description) {
        this.Description = Description;
    }

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIncidentId(String IncidentId) {
        this.IncidentId = IncidentId;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public void setUniqueName(String UniqueName) {
        this.UniqueName = UniqueName;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return Name;
    }

    public String getDescription() {
        return Description;
    }

    public String getIncidentId() {
        return IncidentId;
    }

    public String getUniqueName() {
        return UniqueName;
    }

    /**
     * The getter takes the form is plus the field name, giving isHasChildren.
     */
    public boolean isHasChildren() {
        return hasChildren;
    }

    public boolean isChecked() {
        return Checked;
    }

    public boolean isCheckable() {
        return Checkable;
    }
}
