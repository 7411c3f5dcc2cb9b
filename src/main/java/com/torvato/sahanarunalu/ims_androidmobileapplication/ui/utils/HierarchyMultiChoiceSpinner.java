/*
 * A spinner view that skips the normal dropdown and opens a bottom dialog with a searchable,
 * multi-select list, then reports the committed choice through
 * HierarchyMultiChoiceSpinnerListener. setItems marks items whose ids appear in a comma-separated
 * string, and onCancel rewrites the closed spinner's one-line text and notifies the listener.
 * Pressing OK rebuilds the selection from the item flags and cancels the dialog to reach onCancel.
 * With a property type set, the list is filled page by page, either from a remote POST
 * (GetStaffList) or offline from DataSource, both ending in GetStaffListSetData. The scroll
 * listener and both load paths share PageIndex, PageCount and isProccessing. setItems must run
 * before performClick or the selection getters.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvato.sahanarunalu.ims_androidmobileapplication.AppController;
import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.HierarchySelectListItem;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.Property;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.PropertyData;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters.HierarchyMultiChoiceSpinnerRecycleAdapter;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.interfaces.HierarchyMultiChoiceSpinnerListener;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class HierarchyMultiChoiceSpinner extends AppCompatSpinner implements DialogInterface.OnCancelListener {

    /**
     * Static, so all instances share one builder and dialog; each performClick replaces them, and
     * the button handlers use the newest dialog to find the owner activity.
     */
    public static AlertDialog.Builder builder;
    public static AlertDialog ad;
    private HierarchyMultiChoiceSpinnerListener listener;
    /**
     * Full list shown in the dialog; each item's selected flag holds the uncommitted choice while
     * the dialog is open.
     */
    private List<HierarchySelectListItem> items;
    /**
     * Committed selection, rebuilt by setItems and by OK, in items order; null until setItems
     * runs.
     */
    private List<HierarchySelectListItem> lisSelectedItem;
    private String strSpinnerTitle = "";
    /**
     * When false, the next listener callback from setListener or onCancel is skipped and the flag
     * is set back to true, so it suppresses exactly one notification.
     */
    private boolean isFirstListen = true;
    private RecyclerView recyclerView;
    private HierarchyMultiChoiceSpinnerRecycleAdapter adapter;
    /**
     * Kept across dialog openings, so the search box reopens with the last term and page loads
     * reuse it.
     */
    private String searchString = "";
    /**
     * Empty means local filtering; any other value switches search and scrolling to paged loads.
     * Must not be null, since equals is called on it.
     */
    private String propertyType;
    private ProgressDialog pDialog;
    /**
     * Comma-joined ids the dialog adapter had selected at the last search or page load; left
     * unchanged when that selection is empty.
     */
    private String strValue = "";

    private String PopulateStaffListWith = "";
    /**
     * Zero-based page last requested; PageCount is the last record count divided by the page size;
     * isProccessing blocks new page loads until one finishes or fails.
     */
    private int PageIndex = 0;
    private int PageCount= 0;
    private boolean isProccessing = false;

    public HierarchyMultiChoiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HierarchyMultiChoiceSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HierarchyMultiChoiceSpinner(Context context, String title) {
        super(context);
        this.strSpinnerTitle = title;
    }

    public void setTitle(String title) {
        // A title that is already set wins; the argument is only used while the current title is
        // empty, so a constructor title survives later calls.
        strSpinnerTitle = (!strSpinnerTitle.equals("")) ? strSpinnerTitle : title;
    }

    public void setItems(List<HierarchySelectListItem> items, String selectedIds, String propertyType, String PopulateStaffListWith, boolean isFirstListen) {
        this.items = items;
        this.propertyType = propertyType;
        this.PopulateStaffListWith = PopulateStaffListWith;
        this.isFirstListen = isFirstListen;

        // Splits on commas with any surrounding whitespace, e.g. "a1, b2 ,c3" gives a1, b2 and c3,
        // each then matched exactly against item ids.
        List<String> selectedIdList = Arrays.asList(selectedIds.split("\\s*,\\s*"));
        lisSelectedItem = new ArrayList<>();

        for (int i = 0; i < items.size(); ++i) {
            HierarchySelectListItem item = items.get(i);
            if (selectedIdList.contains(item.getPropertyGuidId())) {
                items.get(i).setSelected(true);
                item.setSelected(true);
                lisSelectedItem.add(item);
            } else {
                items.get(i).setSelected(false);
            }
        }

        // Redraws the spinner text and, unless isFirstListen was passed as false, notifies the
        // listener.
        onCancel(null);
    }

    public List<HierarchySelectListItem> getItems() {
        return items;
    }

    public void setListener(HierarchyMultiChoiceSpinnerListener listener) {
        this.listener = listener;
        // Fires at once with isSetup true when items are already present, so a listener attached
        // after setItems still gets the initial selection; otherwise re-arms the flag.
        if (listener != null && this.items != null && isFirstListen) {
            listener.onItemsSelected(this.items, getSelectedIdsList(), lisSelectedItem, true);
        } else {
            if (!isFirstListen) isFirstListen = true;
        }
    }

    public List<HierarchySelectListItem> getSelectedItems() {
        return lisSelectedItem;
    }

    /**
     * Builds a new list on every call; throws NullPointerException before setItems has created
     * lisSelectedItem.
     */
    public List<String> getSelectedIdsList() {
        List<String> selectedIds = new ArrayList<>();
        for (HierarchySelectListItem selectedItem : lisSelectedItem)
            selectedIds.add(selectedItem.getPropertyGuidId());
        return selectedIds;
    }

    /**
     * Joins ids with commas and no spaces, e.g. A, B and C give "A,B,C"; an empty or null
     * selection gives "".
     */
    public String getSelectedIdsString() {
        int i;
        String strSelectedIds = "";

        if (lisSelectedItem != null && lisSelectedItem.size() > 0) {
            for (i = 0; i < lisSelectedItem.size(); ++i) {
                if (i >= 0 && i < lisSelectedItem.size() - 1) {
                    strSelectedIds += lisSelectedItem.get(i).getPropertyGuidId() + ",";
                } else {
                    strSelectedIds += lisSelectedItem.get(i).getPropertyGuidId();
                }
            }
        }

        return strSelectedIds;
    }

    public List<Integer> getSelectedPositionList() {

        List<Integer> selectedPositions = new ArrayList<>();

        // Positions come from indexOf, which uses equals; a selected item no longer in items
        // yields -1.
        for (HierarchySelectListItem selectedItem : lisSelectedItem)
            selectedPositions.add(items.indexOf(selectedItem));

        return selectedPositions;
    }

    /**
     * Reached from setItems and from OK via dialog.cancel(). For selected names North and South
     * the closed spinner reads "North, South"; with none it reads "Please select".
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // refresh text on spinner
        int i;
        String spinnerText = "";

        if (lisSelectedItem != null && lisSelectedItem.size() > 0) {
            for (i = 0; i < lisSelectedItem.size(); ++i) {
                HierarchySelectListItem item = lisSelectedItem.get(i);

                if (i >= 0 && i < lisSelectedItem.size() - 1) {
                    // The spinner shows the names, joined with ", ".
                    spinnerText += item.getPropertyName() + ", ";
                } else {
                    spinnerText += item.getPropertyName();
                }
            }
        }

        // Swapping in a one-entry adapter makes the closed spinner display the summary text
        // instead of the items themselves.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                R.layout.dropdown_spinner_item,
                new String[]{(spinnerText.equals("") ? "Please select" : spinnerText)});
        setAdapter(adapter);

        // Redraws the dialog list, if one was opened, so its checkboxes follow the updated flags.
        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();

        // Execute callback listener using selected data
        if (listener != null && this.items != null && isFirstListen) {
            listener.onItemsSelected(this.items, getSelectedIdsList(), lisSelectedItem, false);
        } else {
            if (!isFirstListen) isFirstListen = true;
        }
    }

    @Override
    public boolean performClick() {
        // build alert dialog

        final List<String> lisSelectedIds = getSelectedIdsList();

        builder = new AlertDialog.Builder(getContext());

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.spinner_search_layout, null);

        builder.setView(v);

        recyclerView = v.findViewById(R.id.listView);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new HierarchyMultiChoiceSpinnerRecycleAdapter(items,lisSelectedIds);
        recyclerView.setAdapter(adapter);

        // set title
        TextView title = v.findViewById(R.id.tv);
        title.setText(strSpinnerTitle);

        //Set search
        final EditText et = v.findViewById(R.id.et);
        et.setText(searchString);

        // With no property type each keystroke filters the loaded items; with one, typing does
        // nothing until the search action.
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filter locally only when no remote property type is set
                if (propertyType.equals("")) {
                    adapter.getFilter().filter(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A remote search restarts at page 0, which replaces the list instead of appending
                // to it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && !propertyType.equals("")) {
                    searchString = v.getText().toString();
                    PageIndex = 0;

                    if (!adapter.getSelectedValues().isEmpty())
                        strValue = TextUtils.join(",", adapter.getSelectedValues());

                    if (IMSBroadcastReceiver.isConnected()) {
                        GetStaffList(strValue, propertyType, searchString, PopulateStaffListWith);
                    } else {
                        //offline
                        DataSource db = new DataSource(getContext());
                        SessionManager sessionManager = new SessionManager(getContext());
                        HashMap<String, String> user = sessionManager.getUserDetails();
                        String uid = user.get("Uid");
                        // Offline, the page comes from the local database for the session user;
                        // Integer.valueOf throws if Uid is missing or not numeric. This path
                        // finishes synchronously, unlike the online request.
                        Property propertyValues = db.getStaffList(Integer.valueOf(uid), searchString, strValue, PageIndex, getResources().getInteger(R.integer.dropdown_pagsize));
                        GetStaffListSetData(propertyValues, strValue);
                    }

                    return true;
                } else if (propertyType.equals("")) {
                    searchString = v.getText().toString();

                    adapter.getFilter().filter(searchString);
                    return true;
                }

                return false;
            }
        });

        // Paging on scroll is wired only for remote property types.
        if (!propertyType.equals("")) {
            //Checks the scrolling
            isProccessing = false;
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    int lastVisible = layoutManager.findLastVisibleItemPosition();

                    if (PageIndex <= PageCount) {
                        // With a page size of 20, page 0 triggers once the last visible position
                        // passes 10, page 1 once it passes 30, and so on.
                        int loadMoreThreshold = (getResources().getInteger(R.integer.dropdown_pagsize) / 2) + (getResources().getInteger(R.integer.dropdown_pagsize) * PageIndex);

                        if (!isProccessing && loadMoreThreshold < lastVisible) {
                            // Set before the load starts so further scroll events are ignored
                            // until GetStaffListSetData or an error clears it.
                            isProccessing = true;
                            PageIndex++;

                            if (!adapter.getSelectedValues().isEmpty())
                                strValue = TextUtils.join(",", adapter.getSelectedValues());

                            if (IMSBroadcastReceiver.isConnected()) {
                                //Online
                                GetStaffList(strValue, propertyType, searchString, PopulateStaffListWith);
                            } else {
                                //offline
                                DataSource db = new DataSource(getContext());
                                SessionManager sessionManager = new SessionManager(getContext());
                                HashMap<String, String> user = sessionManager.getUserDetails();
                                String uid = user.get("Uid");
                                Property propertyValues = db.getStaffList(Integer.valueOf(uid), searchString, strValue, PageIndex, getResources().getInteger(R.integer.dropdown_pagsize));
                                GetStaffListSetData(propertyValues, strValue);
                            }
                        }
                    }
                }
            });
        }

        // Set positive button
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the static dialog, i.e. the most recently created one, to find the
                        // activity whose keyboard is hidden.
                        CommonUtils.getInstance().hideKeyboard(ad.getOwnerActivity());

                        if (lisSelectedIds != getSelectedIdsList()) {
                            // Update lisSelectedItem
                            lisSelectedItem.clear();

                            // Rebuilds the committed selection from the item flags, keeping items
                            // order.
                            for (int i = 0; i < items.size(); ++i) {
                                HierarchySelectListItem item = items.get(i);

                                if (item.isSelected()) {
                                    lisSelectedItem.add(item);
                                }
                            }

                            // Fire onCancel event to trigger onItemsSelected method
                            dialog.cancel();
                        } else {
                            dialog.dismiss();
                        }
                    }
                });

        // Set negative button
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CommonUtils.getInstance().hideKeyboard(ad.getOwnerActivity());

                        if (lisSelectedIds != getSelectedIdsList()) {
                            // Revert to original selections
                            List<String> ids = getSelectedIdsList();

                            for (int i = 0; i < items.size(); ++i) {
                                // Resets every flag from the committed ids, discarding changes
                                // made in this dialog.
                                if (ids.contains(items.get(i).getPropertyGuidId())) {
                                    items.get(i).setSelected(true);
                                } else {
                                    items.get(i).setSelected(false);
                                }
                            }
                        }

                        dialog.dismiss();
                    }
                });

        // Set other dialog properties
        builder.setCancelable(false);
        builder.setOnCancelListener(this);

        ad = builder.create();

        // Display dialog
        ad.getWindow().setGravity(Gravity.BOTTOM);
        // Clearing these flags lets the search field inside the dialog receive the soft keyboard,
        // and the resize mode shrinks the window to stay above it.
        ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        ad.show();
        return true;
    }

    /**
     * Requests one page of items from the service for the current PageIndex and hands the parsed
     * result to GetStaffListSetData on the main thread callback.
     */
    private void GetStaffList(String SelectedValue, String propertyType, String SearchString, String PopulateStaffListWith) {
        SessionManager sessionManager = new SessionManager(getContext());

        // Only the first page sends the current selection
        String selectedValueParam = (PageIndex > 0) ? "" : SelectedValue;

        HashMap<String, String> urisettings = sessionManager.getUserSettings();
        String ServiceURL = urisettings.get("ServiceURL");
        // Only SearchString is URL-encoded; the other values and the session token are appended as
        // they are.
        String URL = ServiceURL + "/Home/GePropertyListByPropertyType?propertyType=" + propertyType + "&SelectedValue=" + selectedValueParam + "&SearchString=" + Uri.encode(SearchString) + "&PopulateStaffListWith=" + PopulateStaffListWith + "&PageIndex=" + PageIndex + "&PageSize=" + getResources().getInteger(R.integer.dropdown_pagsize) + "&Token=" + new SessionManager(getContext()).getUserDetails().get("Token");

        showPDialog();

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hidePDialog();
                        try {
                            // Parse errors, and any exception from GetStaffListSetData, fall into
                            // the catch below.
                            Property propertyValues = new Gson().fromJson(response.toString(), Property.class);

                            GetStaffListSetData(propertyValues, SelectedValue);
                        } catch (Exception e) {
                            // Rolls back the page counter and unblocks paging, so a later scroll
                            // requests the same page again.
                            PageIndex--;
                            isProccessing = false;
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidePDialog();
                PageIndex--;
                isProccessing = false;
            }
        });

        // Timeout comes from a resource; retry count and backoff use Volley defaults.
        req.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Turns one page of PropertyData into items, merges it with earlier pages, and re-applies the
     * selection. Page 0 starts a new list and adapter; later pages append to the current items.
     */
    private void GetStaffListSetData(Property propertyValues, String SelectedValue) {
        List<PropertyData> propertyDataList = propertyValues.getData();
        // Integer division, e.g. 45 records at page size 20 gives 2, so scroll loads continue
        // while PageIndex is at most 2.
        PageCount = propertyValues.getRecordCount() / getResources().getInteger(R.integer.dropdown_pagsize);

        List<HierarchySelectListItem> lisDataObj = new ArrayList<>();
        List<HierarchySelectListItem> lstObjList = (PageIndex > 0) ? getItems() : lisDataObj;
        List<String> selectedItems = new ArrayList<>();
        HierarchySelectListItem item;

        boolean foundSelected = false;

        for (PropertyData propertyData : propertyDataList) {
            item = new HierarchySelectListItem();
            item.setPropertyName(propertyData.getPropertyName());
            // The staff id becomes the item's id, which selection matching uses.
            item.setPropertyGuidId(propertyData.getStaffId());

            if (!SelectedValue.equals("")) {
                // SelectedValue may hold several ids, joined with commas.
                if (Arrays.asList(SelectedValue.split("\\s*,\\s*")).contains(propertyData.getStaffId())) {
                    selectedItems.add(item.getPropertyGuidId());
                    // On later pages, when the entry at index 1 of the accumulated list has
                    // exactly SelectedValue as its id, that entry is dropped before the matching
                    // item is appended.
                    if (PageIndex > 0 && lstObjList.get(1).getPropertyGuidId().equals(SelectedValue))
                        lstObjList.remove(1);
                    item.setSelected(true);
                    foundSelected = true;
                } else
                    item.setSelected(false);
            }

            lstObjList.add(item);
        }

        if (selectedItems.size() > 0 && foundSelected) {
            // When anything matched, clears the flag of each entry whose index is below the
            // current items size, stopping at the first that is not.
            for (HierarchySelectListItem obj : lstObjList) {
                if (getItems().size() > lstObjList.indexOf(obj))
                    obj.setSelected(false);
                else
                    break;
            }
        }

        if (PageIndex > 0 && !foundSelected) {
            // A single element holding the joined ids; joining it gives back strValue, which
            // setItems splits again into the separate ids.
            selectedItems = Arrays.asList(strValue);
        }

        items = lstObjList;

        // Only page 0 swaps the adapter; recyclerView comes from the last performClick, so the
        // dialog must have been opened.
        if (PageIndex == 0) {
            adapter = new HierarchyMultiChoiceSpinnerRecycleAdapter(lstObjList, selectedItems);
            recyclerView.setAdapter(adapter);
        }


        // Passing false makes the onCancel inside setItems redraw the text and list without
        // notifying the listener, then re-arms it.
        setItems(lstObjList, TextUtils.join(",", selectedItems), propertyType, PopulateStaffListWith, false);
        isProccessing = false;
    }

    private void showPDialog() {
        // Not cancelable, so it stays until hidePDialog runs from a response or error callback.
        pDialog = new ProgressDialog(getContext());
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading, Please wait...");
        pDialog.show();
    }

    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            // Clearing the reference makes a second hide a no-op.
            pDialog = null;
        }
    }
}
