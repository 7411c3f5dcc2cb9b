/*
 * A spinner that shows only the current choice's text and, when tapped, opens a dialog with a
 * searchable list of SelectListItem entries. When propertyType is empty, typing filters the list
 * locally through the adapter's filter. Otherwise the search key and scrolling load pages of staff
 * entries: from the server by a Volley POST when IMSBroadcastReceiver reports a connection, and
 * from the local DataSource when it does not. Each page goes through GetStaffListSetData, then
 * setItems, then onCancel, which refreshes the shown text. PageIndex, strValue and isProccessing
 * are shared by the dialog callbacks and the request callbacks, and setItems must run before the
 * first click because performClick reads items and propertyType.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.Property;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.PropertyData;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.SelectListItem;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters.SingleChoiceSpinnerRecycleAdapter;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.interfaces.SingleChoiceSpinnerListener;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements OnCancelListener so that the dialog's OK button, which calls cancel(), leads into
 * onCancel and commits the choice. The Cancel button calls dismiss(), which does not reach
 * onCancel.
 */
public class SingleChoiceSpinner extends AppCompatSpinner implements DialogInterface.OnCancelListener {

    /**
     * Static, so the dialog and builder are shared by every instance; the button handlers read ad
     * to find the owner activity, which is the most recently created dialog.
     */
    public static AlertDialog ad;
    public static AlertDialog.Builder builder;
    private List<SelectListItem> items;
    private SelectListItem selecteditem;
    private int selectedPosition = 0;
    private String strSpinnerTitle = "";
    /**
     * When true, setListener and onCancel notify the listener; a false value skips one
     * notification and is then reset to true.
     */
    private boolean isFirstListen = true;
    private SingleChoiceSpinnerListener listener;
    private Context context;
    private RecyclerView recyclerView;
    private SingleChoiceSpinnerRecycleAdapter adapter;
    private String searchString = "";
    /**
     * Value of the chosen item, handed to the dialog adapter to mark the selection and sent to the
     * server as SelectedValue.
     */
    private String strValue = "";
    private ProgressDialog pDialog;
    private String propertyType;
    private String PopulateStaffListWith = "";
    /**
     * Zero-based index of the last page requested; PageCount is the record count divided by the
     * page size.
     */
    private int PageIndex = 0;
    private int PageCount = 0;
    /**
     * Blocks a second page load from scroll events while one is still pending.
     */
    private boolean isProccessing = false;

    public SingleChoiceSpinner(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
    }

    public SingleChoiceSpinner(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        this.context = context;
    }

    public SingleChoiceSpinner(Context context, String strSpinnerTitle){
        super(context);
        this.context = context;
        this.strSpinnerTitle = strSpinnerTitle;
    }

    public void setTitle(String strSpinnerTitle){
        // A title that is already set, for example by the title constructor, is kept; the argument
        // is used only while the current title is empty.
        this.strSpinnerTitle = !this.strSpinnerTitle.equals("") ? this.strSpinnerTitle : strSpinnerTitle;
    }

    public void setItems(List<SelectListItem> items, int selectedPosition, boolean isFirstListen, String propertyType, String PopulateStaffListWith) {
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.isFirstListen = isFirstListen;
        this.propertyType = propertyType;
        this.PopulateStaffListWith = PopulateStaffListWith;
        // Reuses the commit path: the shown text is rebuilt, and the listener is told unless
        // isFirstListen was passed as false.
        onCancel(null);
    }

    public void setListener(SingleChoiceSpinnerListener listener){
        this.listener = listener;
        // On registration the listener gets the current items at once, with true as the third
        // argument; if isFirstListen is false, nothing is sent and the flag is rearmed.
        if (listener != null && items != null && isFirstListen) {
            listener.onItemsSelected(items, selectedPosition, true);
            return;
        }
        if (!isFirstListen) {
            isFirstListen = true;
        }
    }

    public List<SelectListItem> getItems(){
        return items;
    }

    public SelectListItem getSelectedItem(){
        return selecteditem;
    }

    public String getSelectedItemValue(){
        // Needs a selection, because selecteditem stays null until populateDropdown has run on a
        // non-empty list.
        return  selecteditem.getValue();
    }

    public void setSelection(int position){
        // Out-of-range positions are ignored, and the previous selection stays; items must already
        // be set.
        if (position < 0 || position >= this.items.size()) {
            return;
        }
        this.selectedPosition = position;
        populateDropdown();
    }

    public int getSelection(){
        return selectedPosition;
    }

    /**
     * Marks the entry at selectedPosition as selected and clears the rest. The spinner's own
     * adapter then gets only that entry's text, so the closed spinner shows the choice and the
     * full list lives only in the dialog.
     */
    private void populateDropdown(){
        if(items !=null && items.size()>0){
            for (int i = 0; i < items.size(); i++) {
                if (i == selectedPosition) {
                    items.get(i).setSelected(true);
                    selecteditem = items.get(i);
                    // A non-empty value chosen in the dialog adapter wins over the list entry's
                    // value, so a selection made in the dialog is kept in strValue.
                    if(adapter != null && !adapter.getSelectedValue().equals(""))
                        strValue = adapter.getSelectedValue();
                    else
                        strValue = selecteditem.getValue();
                } else {
                    items.get(i).setSelected(false);
                }
            }
        }

        // This fallback applies only before anything has ever been selected, and only to a list
        // with items. A later out-of-range position keeps the previous item.
        if (selecteditem == null && items != null && !items.isEmpty()) {
            items.get(0).setSelected(true);
            selecteditem = items.get(0);
        }

        // Shows "Please select" only while nothing has been chosen, which happens when items is
        // null or empty.
        ArrayAdapter<String> cachedAdapter = new ArrayAdapter<>(getContext(), R.layout.dropdown_spinner_item, new String[]{
                selecteditem == null ? "Please select" : selecteditem.getText()
        });
        setAdapter(cachedAdapter);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        populateDropdown();
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Called from setItems and from the OK button, this notifies with false as the third
        // argument, unlike setListener.
        if (listener != null && items != null && isFirstListen) {
            listener.onItemsSelected(items, selectedPosition, false);
            return;
        }

        if (!isFirstListen) {
            isFirstListen = true;
        }
    }

    @Override
    public boolean performClick() {
        // Each click builds a new dialog and replaces the recyclerView and adapter fields that the
        // paging code later writes into.
        builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.spinner_search_layout, null);
        builder.setView(v);
        recyclerView = v.findViewById(R.id.listView);
        recyclerView.setHasFixedSize(true);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        adapter = new SingleChoiceSpinnerRecycleAdapter(items, strValue);
        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(selectedPosition);

        TextView tv = v.findViewById(R.id.tv);
        tv.setText(strSpinnerTitle);

        EditText edittext = v.findViewById(R.id.et);
        // Restores the last search text so that reopening the dialog continues the same search.
        edittext.setText(searchString);

        edittext.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only lists without a propertyType are filtered as the user types; paged lists
                // wait for the search key.
                if(propertyType.equals("")) {
                    adapter.getFilter().filter(s.toString());
                }
            }
        });

        edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH && !propertyType.equals("")) {
                    searchString = v.getText().toString();
                    // A new search starts again at page 0, so GetStaffListSetData rebuilds the
                    // list instead of appending.
                    PageIndex = 0;
                    if(!adapter.getSelectedValue().equals(""))
                        strValue = adapter.getSelectedValue();

                    if (IMSBroadcastReceiver.isConnected()) {
                        GetStaffList(strValue, propertyType, searchString, PopulateStaffListWith);
                    } else{
                        DataSource db = new DataSource( getContext());
                        SessionManager session = new SessionManager( getContext());
                        // The offline path needs the session's "Uid" entry to parse as an integer.
                        int uid = Integer.valueOf(session.getUserDetails().get("Uid"));
                        Property staffList = db.getStaffList(uid, searchString, strValue, PageIndex, getResources().getInteger(R.integer.dropdown_pagsize));
                        // The local result goes through the same GetStaffListSetData path as a
                        // server response, but synchronously.
                        GetStaffListSetData(staffList, strValue);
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

        if (!propertyType.equals("")) {
            isProccessing = false;

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // Paging stops once PageIndex goes past PageCount.
                    if(PageIndex > PageCount)
                        return;
                    // Load the next page once the list is scrolled past half of the current page
                    int limit = getResources().getInteger(R.integer.dropdown_pagsize)/2 + getResources().getInteger(R.integer.dropdown_pagsize) * PageIndex;
                    // The next page loads when the last visible row passes the middle of the
                    // newest page. With a page size of 20, the limit is 10 at PageIndex 0 and 30
                    // at PageIndex 1.
                    if (!isProccessing && limit < lastVisibleItem) {
                        // Set before the load starts; GetStaffListSetData or the request's failure
                        // handlers clear it again.
                        isProccessing = true;
                        PageIndex ++;
                        if(!adapter.getSelectedValue().equals(""))
                            strValue = adapter.getSelectedValue();

                        if (IMSBroadcastReceiver.isConnected()) {
                            GetStaffList(strValue, propertyType, searchString, PopulateStaffListWith);
                        } else{
                            DataSource db = new DataSource( getContext());
                            SessionManager session = new SessionManager( getContext());
                            int uid = Integer.valueOf(session.getUserDetails().get("Uid"));
                            Property staffList = db.getStaffList(uid, searchString, strValue, PageIndex, getResources().getInteger(R.integer.dropdown_pagsize));
                            GetStaffListSetData(staffList, strValue);
                        }
                    }
                }
            });
        }

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CommonUtils.getInstance().hideKeyboard(ad.getOwnerActivity());
                // Takes the entry the adapter left marked as selected; if none is marked, the
                // earlier choice stays. cancel() then runs onCancel, which refreshes the spinner
                // and notifies the listener.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).isSelected()) {
                        selecteditem = items.get(i);
                        selectedPosition = i;
                    } else {
                        items.get(i).setSelected(false);
                    }
                }
                dialog.cancel();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                CommonUtils.getInstance().hideKeyboard(ad.getOwnerActivity());
                // Puts the selected flags back to match the committed choice. dismiss() does not
                // run onCancel, so the listener is not told; selecteditem must be non-null here.
                for (int i = 0; i < items.size(); i++) {
                    SelectListItem item = items.get(i);
                    if (selecteditem.getValue().equals(item.getValue())) {
                        items.get(i).setSelected(true);
                        selectedPosition = i;
                    } else {
                        items.get(i).setSelected(false);
                    }
                }
                dialog.dismiss();
            }
        });
        // Back presses and touches outside the dialog can't close it, so only the OK button
        // reaches onCancel.
        builder.setCancelable(false);
        builder.setOnCancelListener(this);
        ad = builder.create();
        // Clearing these flags lets the dialog's search field bring up the soft keyboard, and the
        // resize mode keeps the list visible above the keyboard.
        ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ad.show();

        return true;
    }

    private void GetStaffList(String SelectedValue, String propertyType, String SearchString, String PopulateStaffListWith){
        final String originalSelectedValue = SelectedValue;
        // Only the first page request carries the selected value; originalSelectedValue is kept so
        // the matching entry can still be marked in any page's response.
        if(PageIndex > 0)
            SelectedValue = "";
        // Only SearchString is URL-encoded; the other parameters are joined in as they are.
        String url = new SessionManager(getContext()).getUserSettings().get("ServiceURL") + "/Home/GePropertyListByPropertyType?propertyType=" + propertyType + "&SelectedValue=" + SelectedValue +
                "&SearchString=" + Uri.encode(SearchString) + "&PopulateStaffListWith=" + PopulateStaffListWith + "&PageIndex=" + PageIndex +
                "&PageSize=" + getResources().getInteger(R.integer.dropdown_pagsize) +
                "&Token="+(new SessionManager(getContext()).getUserDetails().get("Token"));

        showPDialog();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hidePDialog();
                try {
                    Property p = new Gson().fromJson(response.toString(), Property.class);
                    GetStaffListSetData(p, originalSelectedValue);
                } catch (Exception e) {
                    // On a parse failure or a request error, PageIndex is stepped back so the next
                    // scroll asks for the same page again, and the processing guard is released.
                    PageIndex --;
                    isProccessing = false;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidePDialog();
                PageIndex --;
                isProccessing = false;
            }
        });

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    private void GetStaffListSetData(Property p, String originalSelectedValue) {

        List<PropertyData> propertyDataList = p.getData();
        // Integer division: 45 records with a page size of 20 give a PageCount of 2, so scroll
        // loading stops once PageIndex reaches 3.
        PageCount = p.getRecordCount()/getResources().getInteger(R.integer.dropdown_pagsize);

        boolean foundSelected = false;
        int selIndex = 0;
        List<SelectListItem> items = new ArrayList<>();

        if (PageIndex > 0) {
            // Later pages append to the list the spinner already holds.
            items = getItems();
        }
        // The first page starts with a "Please select" placeholder at index 0, so server entries
        // begin at index 1.
        if(PageIndex == 0) {
            SelectListItem item = new SelectListItem();
            item.setText("Please select");
            item.setValue("00000000-0000-0000-0000-000000000000");
            item.setSelected(false);
            items.add(0, item);
        }

        for (PropertyData dr : propertyDataList) {
            SelectListItem item = new SelectListItem();
            item.setText(dr.getPropertyName());
            item.setValue(dr.getStaffId());
            // Selected flags are set only when a selected value exists; otherwise new entries keep
            // SelectListItem's default flag.
            if (!originalSelectedValue.equals("")) {
                if (dr.getStaffId().equals(originalSelectedValue)) {
                    foundSelected = true;
                    // If the selected entry shows up again on a later page, the copy right after
                    // the placeholder is dropped, so the index is taken after that.
                    if(PageIndex > 0) {
                        // If the selected entry was already at index 1, from an earlier page, that
                        // copy is removed so it appears only once.
                        if (items.get(1).getValue().equals(originalSelectedValue)) {
                            items.remove(1);
                        }
                    }
                    // The index is where this entry is about to be added.
                    selIndex = items.size();
                    item.setSelected(true);
                } else {
                    item.setSelected(false);
                }
            }
            items.add(item);
        }

        // Clears the selected flag on each entry whose index is below the size of the list
        // currently in the field, stopping at the first entry past that size.
        if (selIndex > 0 && foundSelected) {
            for (SelectListItem item : items) {
                if (getItems().size() > items.indexOf(item))
                    item.setSelected(false);
                else
                    break;
            }
        }

        // A later page with no match keeps the earlier selection position.
        if (PageIndex > 0 && !foundSelected) {
            selIndex = selectedPosition;
        }

        this.items = items;

        // Only the first page replaces the dialog adapter and scrolls to the selection; later
        // pages rely on the notifyDataSetChanged call that setItems triggers through onCancel.
        if(PageIndex==0) {
            adapter = new SingleChoiceSpinnerRecycleAdapter(items, strValue);
            recyclerView.setAdapter(adapter);
            recyclerView.scrollToPosition(selIndex);
        }
        // isFirstListen is passed as false, so page loads refresh the spinner without notifying
        // the listener.
        setItems(items, selIndex, false, propertyType, PopulateStaffListWith);
        isProccessing = false;
    }

    private void showPDialog() {
        // A new modal progress dialog is created for each request; hidePDialog clears the field,
        // so a second call to it does nothing.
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
