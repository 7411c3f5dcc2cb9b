package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.utils;

import android.content.Context;

import androidx.appcompat.widget.AppCompatSpinner;

import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.SelectListItem;

import java.util.List;

/**
 * Multi-select list of the register search panel.
 */
public class MultiChoiceSpinner extends AppCompatSpinner {

    public MultiChoiceSpinner(Context context, String title) {
        super(context);
    }

    public void setItems(List<SelectListItem> items, String selectedValues, String propertyType,
                         String populateStaffListWith, boolean isFirstListen) {
    }

    public String getSelectedIdsString() {
        return "";
    }
}
