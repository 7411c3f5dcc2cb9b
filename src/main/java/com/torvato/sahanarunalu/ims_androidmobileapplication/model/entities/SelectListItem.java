package com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities;

/**
 * One entry of a choice list: the text shown, the value sent to the server and whether it is
 * chosen.
 */
public class SelectListItem {

    private String Text;
    private String Value;
    private boolean Selected;

    public void setText(String Text) {
        this.Text = Text;
    }

    public void setValue(String Value) {
        this.Value = Value;
    }

    public void setSelected(boolean Selected) {
        this.Selected = Selected;
    }

    public String getText() {
        return Text;
    }

    public String getValue() {
        return Value;
    }

    public boolean isSelected() {
        return Selected;
    }
}
