/*
 * Holds one property entry: its id, its name and the StaffId it is tied to, all strings stored and
 * returned unchanged.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities;

public class PropertyData {

    private String PropertyId;
    private String PropertyName;
    private String StaffId;

    public void setPropertyId(String PropertyId) {
        this.PropertyId = PropertyId;
    }

    public void setPropertyName(String PropertyName) {
        this.PropertyName = PropertyName;
    }

    public void setStaffId(String StaffId) {
        this.StaffId = StaffId;
    }

    /**
     * Each getter returns the stored String, or null if its setter was never called.
     */
    public String getStaffId() {
        return StaffId;
    }

    public String getPropertyId() {
        return PropertyId;
    }

    public String getPropertyName() {
        return PropertyName;
    }






}
