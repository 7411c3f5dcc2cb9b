/*
 * Holds a list of PropertyData entries and a RecordCount that is set on its own and not checked
 * against the list size.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities;

import java.util.List;

public class Property {

    private int RecordCount;
    private List<PropertyData> Data;

    public void setRecordCount(int RecordCount) {
        this.RecordCount = RecordCount;
    }

    public void setData(List<PropertyData> Data) {
        this.Data = Data;
    }

    public int getRecordCount() {
        return RecordCount;
    }

    public List<PropertyData> getData() {
        return Data;
    }


}
