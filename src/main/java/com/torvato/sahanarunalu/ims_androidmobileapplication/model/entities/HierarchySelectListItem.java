/*
 * Holds one selectable hierarchy option: a property id and name, a description, a node level and
 * two independent flags, IsDefault and Selected. Setters store values unchanged, and nothing here
 * keeps only one item selected or default.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities;

public class HierarchySelectListItem {

    private String Description;
    /**
     * The node level is held as text, not a number, so any comparison by depth has to parse it
     * first.
     */
    private String HierarchyNodeLevel;
    private boolean IsDefault;
    private String PropertyGuidId;
    private String PropertyName;
    private boolean Selected;

    public void setDescription(String Description) {
        this.Description = Description;
    }

    public void setHierarchyNodeLevel(String HierarchyNodeLevel) {
        this.HierarchyNodeLevel = HierarchyNodeLevel;
    }

    public void setIsDefault(boolean IsDefault) {
        this.IsDefault = IsDefault;
    }

    public void setPropertyGuidId(String PropertyGuidId) {
        this.PropertyGuidId = PropertyGuidId;
    }

    public void setPropertyName(String PropertyName) {
        this.PropertyName = PropertyName;
    }

    public void setSelected(boolean Selected) {
        this.Selected = Selected;
    }

    public String getHierarchyNodeLevel() {
        return HierarchyNodeLevel;
    }

    public String getPropertyGuidId() {
        return PropertyGuidId;
    }

    public String getPropertyName() {
        return PropertyName;
    }

    public String getDescription() {
        return Description;
    }

    /**
     * Boolean getters take the form is plus the field name, giving isIsDefault.
     */
    public boolean isIsDefault() {
        return IsDefault;
    }

    public boolean isSelected() {
        return Selected;
    }
}
