package com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities;

/**
 * One incident register as GetRegisterTypeDetails lists it. Selected marks the register that is
 * opened first; Text is the tab's title.
 */
public class RegisterType {

    private int EntityRegisterId;
    private String EntityRegisterName;
    private boolean Selected;
    private String Text;

    public int getEntityRegisterId() {
        return EntityRegisterId;
    }

    public String getEntityRegisterName() {
        return EntityRegisterName;
    }

    public boolean getSelected() {
        return Selected;
    }

    public String getText() {
        return Text;
    }
}
