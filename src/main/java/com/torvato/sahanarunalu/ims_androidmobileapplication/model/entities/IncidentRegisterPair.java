/*
 * Holds one grid cell as a column name and its value, both strings; GetEntityRegisterGridData
 * keeps rows as lists of these.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities;

public class IncidentRegisterPair {

    private String ColumnName;
    private String ColumnValue;

    public void setColumnName(String ColumnName) {
        this.ColumnName = ColumnName;
    }

    public void setColumnValue(String ColumnValue) {
        this.ColumnValue = ColumnValue;
    }

    public String getColumnName() {
        return ColumnName;
    }

    public String getColumnValue() {
        return ColumnValue;
    }


}
