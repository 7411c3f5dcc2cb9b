package com.torvato.sahanarunalu.ims_androidmobileapplication.utils;

/**
 * One row of the expandable choice list: its name, the value it stands for and whether it is
 * ticked.
 */
public class ChildItemSample {

    private String Name;
    private String Value;
    private boolean Checked;

    public String getName() {
        return Name;
    }

    public String getValue() {
        return Value;
    }

    public boolean isChecked() {
        return Checked;
    }

    public void setChecked(boolean Checked) {
        this.Checked = Checked;
    }
}
