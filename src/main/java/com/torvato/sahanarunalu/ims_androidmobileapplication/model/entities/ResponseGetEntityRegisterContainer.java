package com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities;

import java.util.List;

/**
 * A register with its search parameters. The two DisplayOnly flags restrict the register to the
 * incidents assigned to, or created by, the user.
 */
public class ResponseGetEntityRegisterContainer {

    private int EntityRegisterId;
    private String EntityRegisterName;
    private boolean DisplayOnlyAssignedIncidents;
    private boolean DisplayOnlyCreatedIncidents;
    private List<RegisterParams> Parameters;

    public int getEntityRegisterId() {
        return EntityRegisterId;
    }

    public String getEntityRegisterName() {
        return EntityRegisterName;
    }

    public boolean isDisplayOnlyAssignedIncidents() {
        return DisplayOnlyAssignedIncidents;
    }

    public boolean isDisplayOnlyCreatedIncidents() {
        return DisplayOnlyCreatedIncidents;
    }

    public List<RegisterParams> getParameters() {
        return Parameters;
    }
}
