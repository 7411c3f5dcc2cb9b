/*
 * Pairs a hierarchy type id with a list of IncidentHierarchiesList entries, each carrying one
 * ObjectId. The list is stored and returned as the same reference, so changes made to the returned
 * list show in this object.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities;

import java.util.List;

public class GetLinkageById {

    private String HierarchyTypeId;
    private List<IncidentHierarchiesList> IncidentHierarchiesList;

    public void setHierarchyTypeId(String HierarchyTypeId) {
        this.HierarchyTypeId = HierarchyTypeId;
    }

    public void setIncidentHierarchiesList(List<IncidentHierarchiesList> IncidentHierarchiesList) {
        this.IncidentHierarchiesList = IncidentHierarchiesList;
    }

    public String getHierarchyTypeId() {
        return HierarchyTypeId;
    }

    public List<IncidentHierarchiesList> getIncidentHierarchiesList() {
        return IncidentHierarchiesList;
    }


}
