/*
 * Callback through which a multi-choice spinner reports every list item, the selected ids and
 * selected items, plus a setup flag.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.interfaces;

import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.SelectListItem;

import java.util.List;

public interface MultiChoiceSpinnerListener {
    void onItemsSelected(List<SelectListItem> lisAll, List<String> selectedIds, List<SelectListItem> lstSelectedItem, boolean isSetup);
}
