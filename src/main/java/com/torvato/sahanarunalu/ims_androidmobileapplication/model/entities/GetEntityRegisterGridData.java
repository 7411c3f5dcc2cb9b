/*
 * Holds register grid data as rows, each row a list of column name and value pairs, plus
 * RecordCount, which is set separately and never checked against the number of rows.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities;

import java.util.List;

public class GetEntityRegisterGridData {

    private List<List<IncidentRegisterPair>> Data;



    private int RecordCount;

    public void setData(List<List<IncidentRegisterPair>> Data) {
        this.Data = Data;
    }

    public void setRecordCount(int RecordCount) {
        this.RecordCount = RecordCount;
    }

    public List<List<IncidentRegisterPair>> getData() {
        return Data;
    }

    public int getRecordCount() {
        return RecordCount;
    }


}
