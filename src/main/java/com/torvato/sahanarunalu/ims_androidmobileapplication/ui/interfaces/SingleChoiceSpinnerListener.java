/*
 * Callback through which a single-choice spinner reports its item list and the chosen position,
 * plus a setup flag.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.interfaces;

import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.SelectListItem;

import java.util.List;

public interface SingleChoiceSpinnerListener {
    void onItemsSelected(List<SelectListItem> items, int selectedItemPosition, boolean isSetup);
}
