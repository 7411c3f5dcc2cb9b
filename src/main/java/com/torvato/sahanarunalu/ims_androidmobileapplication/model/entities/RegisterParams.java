package com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities;

/**
 * One search parameter of a register. ControlType names the input the search panel builds for it,
 * and SelectedValue holds its current value.
 */
public class RegisterParams {

    private String PropertyDisplayText;
    private String ControlType;
    private String DataTypeName;
    private String ObjectDefinitionFieldName;
    private String FieldName;
    private String SelectedValue;
    private boolean IsVisible;
    private boolean IsStandard;

    public String getPropertyDisplayText() {
        return PropertyDisplayText;
    }

    public String getControlType() {
        return ControlType;
    }

    public String getDataTypeName() {
        return DataTypeName;
    }

    public String getObjectDefinitionFieldName() {
        return ObjectDefinitionFieldName;
    }

    public String getFieldName() {
        return FieldName;
    }

    public String getSelectedValue() {
        return SelectedValue;
    }

    public boolean isIsVisible() {
        return IsVisible;
    }

    public boolean isIsStandard() {
        return IsStandard;
    }
}
