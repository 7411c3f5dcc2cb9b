/*
 * Keeps two views of the choice: the Selected flags on the items, which the open dialog changes,
 * and lisSelectedItem, the choice confirmed with OK, which the closed spinner shows and
 * getSelectedIdsString reports. setItems must run before the spinner is opened, because
 * performClick and onCancel read the list and the property type it sets. In remote mode each
 * loaded page goes through GetStaffListSetData and back into setItems, which re-marks the flags
 * from strValue and redraws both the spinner text and the dialog's rows. The scroll listener, the
 * search action and the request callbacks share PageIndex, PageCount and isProccessing to decide
 * when the next page is asked for and to roll back a page that failed.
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
import com.google.gson.Gson;
import com.torvato.sahanarunalu.ims_androidmobileapplication.AppController;
import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.Property;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.PropertyData;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.SelectListItem;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters.MultiChoiceSpinnerRecycleAdapter;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Multi-select list shown as a spinner: a tap opens a dialog with the items, a search field and
 * OK/Cancel. With a property type (such as "Staff") the search and the paging go to the server's
 * list, or to the offline staff list when there is no connection; without one the loaded items are
 * filtered in place.
 */
public class MultiChoiceSpinner extends AppCompatSpinner implements DialogInterface.OnCancelListener {

    /**
     * The open dialog; the OK and Cancel handlers reach its owner activity through it to hide the
     * keyboard.
     */
    private AlertDialog ad;
    /**
     * The rows the dialog lists; in remote mode later pages are appended to this same list.
     */
    private List<SelectListItem> items;
    private List<SelectListItem> lisSelectedItem;
    private String strSpinnerTitle = "";
    private RecyclerView recyclerView;
    private MultiChoiceSpinnerRecycleAdapter adapter;
    /**
     * The last search text, kept so the dialog reopens with it, and sent with every page request.
     */
    private String searchString = "";
    private String propertyType;
    private ProgressDialog pDialog;
    /**
     * The chosen values, comma-joined, sent with page requests; GetStaffListSetData also uses it
     * to decide which rows are marked as chosen.
     */
    private String strValue = "";
    private String PopulateStaffListWith = "";
    /**
     * Zero-based number of the page last requested; a failed request steps it back by one.
     */
    private int PageIndex = 0;
    /**
     * Number of whole pages in the server's record count, set by each loaded page; scrolling asks
     * for more only while PageIndex is not past it.
     */
    private int PageCount = 0;
    /**
     * Set while a scroll-triggered page is loading, so that further scrolling does not request
     * another page; cleared when the page arrives or fails.
     */
    private boolean isProccessing = false;

    /**
     * The title only labels the dialog; the spinner holds no items until setItems is called.
     */
    public MultiChoiceSpinner(Context context, String title) {
        super(context);
        this.strSpinnerTitle = title;
    }

    /**
     * isFirstListen is kept for the callers' sake: this spinner reports to no listener.
     */
    public void setItems(List<SelectListItem> items, String selectedIds, String propertyType, String PopulateStaffListWith, boolean isFirstListen) {
        this.items = items;
        this.propertyType = propertyType;
        this.PopulateStaffListWith = PopulateStaffListWith;

        // Splits on commas with any spaces around them, so "3, 7" and "3,7" both give 3 and 7; an
        // item is chosen only when its value equals one of them exactly.
        List<String> selectedIdList = Arrays.asList(selectedIds.split("\\s*,\\s*"));
        lisSelectedItem = new ArrayList<>();
        for (SelectListItem item : items) {
            item.setSelected(selectedIdList.contains(item.getValue()));
            if (item.isSelected()) {
                lisSelectedItem.add(item);
            }
        }
        // Called here only to redraw the spinner's text for the new choice and to tell an existing
        // dialog adapter to redraw its rows.
        onCancel(null);
    }

    private List<String> getSelectedIdsList() {
        List<String> selectedIds = new ArrayList<>();
        for (SelectListItem selectedItem : lisSelectedItem)
            selectedIds.add(selectedItem.getValue());
        return selectedIds;
    }

    /**
     * The chosen values joined with "," and no spaces; "" before anything is set or chosen.
     */
    public String getSelectedIdsString() {
        return lisSelectedItem == null ? "" : TextUtils.join(",", getSelectedIdsList());
    }

    /**
     * Runs as the dialog's cancel listener, which the OK button triggers through dialog.cancel().
     * lisSelectedItem must already have been set by setItems.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // The closed spinner shows the chosen texts, or "Please select".
        List<String> texts = new ArrayList<>();
        for (SelectListItem item : lisSelectedItem) {
            texts.add(item.getText());
        }
        String spinnerText = TextUtils.join(", ", texts);
        setAdapter(new ArrayAdapter<>(getContext(), R.layout.dropdown_spinner_item,
                new String[]{(spinnerText.equals("") ? "Please select" : spinnerText)}));

        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
    }

    @Override
    public boolean performClick() {
        // Snapshot of the confirmed values, given to the dialog's adapter as its starting choice.
        final List<String> lisSelectedIds = getSelectedIdsList();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View v = LayoutInflater.from(getContext()).inflate(R.layout.spinner_search_layout, null);
        builder.setView(v);

        recyclerView = v.findViewById(R.id.listView);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Each opening builds a new list view and adapter; local filtering and page loads then
        // work through these.
        adapter = new MultiChoiceSpinnerRecycleAdapter(items, lisSelectedIds);
        recyclerView.setAdapter(adapter);

        TextView title = v.findViewById(R.id.tv);
        title.setText(strSpinnerTitle);

        final EditText et = v.findViewById(R.id.et);
        et.setText(searchString);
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

        // In remote mode only the keyboard's search key starts a query; in local mode any editor
        // action filters with the current text.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH && !propertyType.equals("")) {
                    searchString = v.getText().toString();
                    // A new search starts again from page 0, so its results replace the list.
                    PageIndex = 0;
                    loadPage();
                    return true;
                } else if (propertyType.equals("")) {
                    searchString = v.getText().toString();
                    adapter.getFilter().filter(searchString);
                    return true;
                }
                return false;
            }
        });

        if (!propertyType.equals("")) {
            isProccessing = false;
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int lastVisible = layoutManager.findLastVisibleItemPosition();
                    if (PageIndex <= PageCount) {
                        // The next page loads once the list is scrolled half a page past the
                        // start of the current one.
                        int loadMoreThreshold = (getResources().getInteger(R.integer.dropdown_pagsize) / 2) + (getResources().getInteger(R.integer.dropdown_pagsize) * PageIndex);
                        // If dropdown_pagsize were 20, page 1 is requested once the last visible
                        // row passes position 10, and page 2 once it passes position 30.
                        if (!isProccessing && loadMoreThreshold < lastVisible) {
                            isProccessing = true;
                            PageIndex++;
                            loadPage();
                        }
                    }
                }
            });
        }

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CommonUtils.getInstance().hideKeyboard(ad.getOwnerActivity());
                // Rebuilds the choice from the flags the dialog's list changed on the items.
                lisSelectedItem.clear();
                for (SelectListItem item : items) {
                    if (item.isSelected()) {
                        lisSelectedItem.add(item);
                    }
                }
                // Cancel rather than dismiss, so that the cancel listener, onCancel, redraws the
                // spinner's text with the new choice.
                dialog.cancel();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CommonUtils.getInstance().hideKeyboard(ad.getOwnerActivity());
                // Puts the item flags back to the choice this dialog started from.
                List<String> ids = getSelectedIdsList();
                for (SelectListItem item : items) {
                    item.setSelected(ids.contains(item.getValue()));
                }
                // Dismissing does not fire the cancel listener, so onCancel is skipped; the
                // spinner text already matches the unchanged choice.
                dialog.dismiss();
            }
        });

        // With cancelling off, the back key and taps outside do not close the dialog; only OK and
        // Cancel do, and each of them settles the item flags.
        builder.setCancelable(false);
        builder.setOnCancelListener(this);
        ad = builder.create();
        ad.getWindow().setGravity(Gravity.BOTTOM);
        // Clearing these flags lets the search field inside the dialog take focus and open the
        // soft keyboard; ADJUST_RESIZE shrinks the dialog so the keyboard does not cover the list.
        ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ad.show();
        return true;
    }

    /**
     * Loads page PageIndex of the list for the search text, from the server or, offline, from the
     * local staff list.
     */
    private void loadPage() {
        // strValue keeps its earlier value while nothing is chosen in the dialog.
        if (!adapter.getSelectedValues().isEmpty())
            strValue = TextUtils.join(",", adapter.getSelectedValues());
        // Offline, the page comes from the local database, keyed by the session's Uid, which
        // Integer.valueOf needs to be a number; the result goes through the same
        // GetStaffListSetData as a server answer.
        if (IMSBroadcastReceiver.isConnected()) {
            GetStaffList(strValue);
        } else {
            String uid = new SessionManager(getContext()).getUserDetails().get("Uid");
            Property propertyValues = new DataSource(getContext()).getStaffList(Integer.valueOf(uid), searchString, strValue, PageIndex, getResources().getInteger(R.integer.dropdown_pagsize));
            GetStaffListSetData(propertyValues);
        }
    }

    private void GetStaffList(String SelectedValue) {
        SessionManager sessionManager = new SessionManager(getContext());
        // Only the first page sends the current selection
        String selectedValueParam = (PageIndex > 0) ? "" : SelectedValue;
        // Only the search text is URL-encoded; the other values go into the query as they stand.
        String URL = sessionManager.getUserSettings().get("ServiceURL") + "/Home/GePropertyListByPropertyType?propertyType=" + propertyType + "&SelectedValue=" + selectedValueParam + "&SearchString=" + Uri.encode(searchString) + "&PopulateStaffListWith=" + PopulateStaffListWith + "&PageIndex=" + PageIndex + "&PageSize=" + getResources().getInteger(R.integer.dropdown_pagsize) + "&Token=" + sessionManager.getUserDetails().get("Token");

        showPDialog();
        // A POST with no body, so every parameter travels in the URL; Volley runs both listeners
        // on the main thread, where they may change the dialog's list.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hidePDialog();
                        try {
                            GetStaffListSetData(new Gson().fromJson(response.toString(), Property.class));
                        } catch (Exception e) {
                            // A body that cannot be read is handled like a failure: the page
                            // number goes back and scrolling can request it again.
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
        // The time-out comes from the InitialTimeOut resource, while the retry count and back-off
        // keep Volley's defaults.
        req.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(req);
    }

    /**
     * Page 0 replaces the dialog's list and later pages are added to it; chosen values stay
     * chosen, each listed once.
     */
    private void GetStaffListSetData(Property propertyValues) {
        // Integer division: 45 records with a page size of 20 give a PageCount of 2.
        PageCount = propertyValues.getRecordCount() / getResources().getInteger(R.integer.dropdown_pagsize);
        List<String> chosen = new ArrayList<>(Arrays.asList(strValue.split("\\s*,\\s*")));
        // Page 0 starts from an empty list, while later pages append to items, the list the
        // current adapter already holds, so the rows already loaded and their flags stay.
        List<SelectListItem> lstObjList = (PageIndex > 0) ? items : new ArrayList<SelectListItem>();
        // Tracks the values already listed, so a chosen staff member sent on page 0 because of
        // SelectedValue and returned again on a later page is added only once.
        List<String> listed = new ArrayList<>();
        for (SelectListItem item : lstObjList) {
            listed.add(item.getValue());
        }
        for (PropertyData propertyData : propertyValues.getData()) {
            if (!listed.contains(propertyData.getStaffId())) {
                SelectListItem item = new SelectListItem();
                item.setText(propertyData.getPropertyName());
                item.setValue(propertyData.getStaffId());
                lstObjList.add(item);
                listed.add(propertyData.getStaffId());
            }
        }
        // Only page 0 needs a new adapter; rows from later pages reach the screen through the
        // notifyDataSetChanged that setItems triggers by way of onCancel.
        if (PageIndex == 0) {
            adapter = new MultiChoiceSpinnerRecycleAdapter(lstObjList, chosen);
            recyclerView.setAdapter(adapter);
        }
        // setItems also makes the values in strValue the confirmed choice and redraws the spinner
        // text, so those values stay chosen even if the dialog is later cancelled.
        setItems(lstObjList, strValue, propertyType, PopulateStaffListWith, false);
        isProccessing = false;
    }

    /**
     * Builds a new dialog for each request; hidePDialog closes the latest one and clears the
     * field, so a second call does nothing.
     */
    private void showPDialog() {
        pDialog = new ProgressDialog(getContext());
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading, Please wait...");
        pDialog.show();
    }

    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }
}
