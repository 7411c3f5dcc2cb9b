/*
 * Callback through which a hierarchy multi-choice spinner reports every item, the selected ids and
 * items, and whether the call comes from setup.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.interfaces;

import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.HierarchySelectListItem;

import java.util.List;

public interface HierarchyMultiChoiceSpinnerListener {
    void onItemsSelected(List<HierarchySelectListItem> lisAll, List<String> selectedIds, List<HierarchySelectListItem> lstSelectedItem, boolean isSetup);
}
