/*
 * Holds a single ObjectId string, one entry in GetLinkageById's hierarchy list.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities;

public class IncidentHierarchiesList {

    private String ObjectId;

    public void setObjectId(String ObjectId) {
        this.ObjectId = ObjectId;
    }

    public String getObjectId() {
        return ObjectId;
    }


}
