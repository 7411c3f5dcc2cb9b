/*
 * Builds, shows and saves one form of an incident workflow. onCreate reads the DataSet bundle,
 * picks the tab urlDetails from the tab list by dataId, and calls loadForm, which gets the form
 * JSON from the server or the local store and hands it to showForm. showForm turns each control of
 * FormControls into a labelled view through createInput, and list controls are filled later by
 * loadChoices and setChoices. saveForm reads the views back through valueOf, stores the form,
 * queues a pending record keyed by SaveDataCount and starts DataSyncService when online; the sync
 * then reports through performOfflineProgress. Every move to another tab goes through
 * openActivity, which replaces this screen.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvato.sahanarunalu.ims_androidmobileapplication.AppController;
import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.HierarchySelectListItem;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.Property;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.PropertyData;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.SelectListItem;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.utils.HierarchyMultiChoiceSpinner;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.utils.MultiChoiceSpinner;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.utils.SingleChoiceSpinner;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.DataSyncService;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.SyncReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The form of one tab of an incident (MenuItems[DataId]), of a new incident (IncidentId "0") or of
 * an action (IncidentActionId "0" for a new one, else its id). Online the form comes from the
 * server, offline from what DataSource holds. Saving queues the values with addSaveData and, when
 * connected, syncs them at once through DataSyncService.
 */
public class IncidentDetails_Activity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, IMSBroadcastReceiver.ConnectivityReceiverListener {

    /**
     * Set to the live screen in onCreate and cleared in onDestroy, so code outside this class can
     * reach the form that is open now.
     */
    public static IncidentDetails_Activity incidentDetails_activity;
    /**
     * Value of the "Please select" entry that setChoices puts first in single-choice lists;
     * valueOf turns it back into an empty string, so no choice is saved as empty.
     */
    private static final String NO_SELECTION = "00000000-0000-0000-0000-000000000000";
    private SessionManager session;
    private DataSource datasource;
    private HashMap<String, String> LoggedUser, UserSettings;
    private String serviceURL = "";
    /**
     * Read from the session as the text "true"; it decides the login check, which drawer entries
     * stay enabled, whether tabs may be switched, and what New Incident and Logout do.
     */
    private boolean isGuestMode = true;
    private Bundle extras;
    /**
     * An incidentId of "0" marks an incident not yet on the server; an incidentActionId of "-1"
     * marks an incident tab rather than an action form (see isAction).
     */
    private String incidentId, incidentActionId;
    private boolean IsAddnew;
    /**
     * SaveDataCount is the local item number that keys this incident's saved rows; dataId is the
     * index of the shown tab in getAlMenuItems and is changed before openActivity so the next
     * screen opens on the new tab.
     */
    private int SaveDataCount, dataId;
    private ArrayList<HashMap<String, String>> getAlMenuItems;
    private HashMap<String, String> urlDetails;
    private CoordinatorLayout coordinatorLayout;
    private LinearLayout llForm;
    /**
     * Controls of the form last shown; saveForm writes the entered values back into them before
     * storing the form.
     */
    private JSONArray formControls = new JSONArray();
    /**
     * Runs parallel to formControls, one entry per control and null for a hidden one, so saveForm
     * can pair a control with its view by index.
     */
    private final List<View> inputs = new ArrayList<>();
    /**
     * Kept apart from the base class's loading dialog, so the sync dialog and the loading dialog
     * are shown and closed on their own.
     */
    private ProgressDialog offlineProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getApplicationContext());
        setContentView(R.layout.incidentdetails_activity_layout);
        datasource = new DataSource(this);
        LoggedUser = session.getUserDetails();
        UserSettings = session.getUserSettings();
        isGuestMode = "true".equals(LoggedUser.get("GuestMode"));
        if (isGuestMode) {
            session.checkLogin();
        }
        serviceURL = UserSettings.get("ServiceURL");
        // The session must hold a numeric Uid; it is parsed here and again wherever an int id is
        // needed.
        int uid = Integer.valueOf(LoggedUser.get("Uid"));

        // The caller must pass a DataSet bundle; absent keys fall back so that a missing
        // IncidentId means a new incident and a missing IncidentActionId means an incident tab.
        extras = getIntent().getBundleExtra("DataSet");
        incidentId = extras.getString("IncidentId", "0");
        incidentActionId = extras.getString("IncidentActionId", "-1");
        IsAddnew = extras.getBoolean("IsAddnew", false);
        // A new incident gets the next local item number, which keys its saved rows.
        SaveDataCount = extras.containsKey("SaveDataCount") ? Integer.valueOf(extras.getString("SaveDataCount")) : datasource.getSaveData(String.valueOf(uid));
        getAlMenuItems = (ArrayList<HashMap<String, String>>) extras.getSerializable("MenuItems");
        if (getAlMenuItems == null || getAlMenuItems.isEmpty()) {
            // A new incident takes its tabs from the stored workflow of the session's incident
            // type; without one, the incident form is its only tab.
            getAlMenuItems = datasource.getMenuItems(uid, Integer.valueOf(session.getIncidentTypeId()));
            if (getAlMenuItems.isEmpty()) {
                HashMap<String, String> tab = new HashMap<>();
                tab.put("name", "IncidentObject");
                tab.put("text", "New Incident");
                tab.put("WorkflowElementTypeName", "IncidentObject");
                tab.put("WorkflowElementId", "0");
                tab.put("WorkflowElementDataId", "0");
                tab.put("EntityDataId", "0");
                tab.put("HasSignOff", "false");
                tab.put("IsSubmitButtonEnable", "true");
                getAlMenuItems.add(tab);
            }
        }
        // DataId selects the tab; 0, the default, is the first one, and it must be below the size
        // of the tab list.
        dataId = extras.getInt("DataId", 0);
        urlDetails = getAlMenuItems.get(dataId);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // A Title passed by the caller wins over the tab's own text.
        toolbar.setTitle(extras.containsKey("Title") ? extras.getString("Title") : urlDetails.get("text"));
        setSupportActionBar(toolbar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        llForm = findViewById(R.id.llForm);

        // Only one incident screen counts as current, so the other screens' static references are
        // cleared when this one opens.
        incidentDetails_activity = this;
        IncidentActions_Activity.incidentActions_activity = null;
        IncidentDocuments_Activity.incidentDocuments_activity = null;
        IncidentNewDocuments_Activity.incidentDocumentDetails_activity = null;

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.NavigationDrawerOpen, R.string.NavigationDrawerClose);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View header = navigationView.getHeaderView(0);
        ((TextView) header.findViewById(R.id.tvPosition)).setText(LoggedUser.get("Position"));
        ((TextView) header.findViewById(R.id.tvSalutation)).setText(LoggedUser.get("Salutation"));
        // Outside guest mode these entries are disabled, as on the other tabs of an incident.
        if (!isGuestMode) {
            Menu navMenu = navigationView.getMenu();
            // Each listed drawer entry is looked up and disabled; support, settings, new incident
            // and logout stay enabled.
            for (int item : new int[]{R.id.nav_home, R.id.nav_incidentregister, R.id.nav_myincidents, R.id.nav_myactions,
                    R.id.nav_myapprovals, R.id.nav_myinvestigations, R.id.nav_reporting}) {
                navMenu.findItem(item).setEnabled(false);
            }
        }

        Button btnPreviousObject = findViewById(R.id.btnPObject);
        Button btnNextObject = findViewById(R.id.btnNObject);
        btnPreviousObject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous is only shown when dataId is above 0, so the index stays in range;
                // openActivity then replaces this screen with the earlier tab.
                dataId = dataId - 1;
                openActivity(getAlMenuItems.get(dataId).get("WorkflowElementTypeName"));
            }
        });
        btnNextObject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next is only shown below the last index, so the new dataId is always a valid
                // tab.
                dataId = dataId + 1;
                openActivity(getAlMenuItems.get(dataId).get("WorkflowElementTypeName"));
            }
        });
        // An action's form has no neighbours; a tab shows the buttons its position allows.
        findViewById(R.id.llOtherObjects).setVisibility(isAction() || getAlMenuItems.size() <= 1 ? View.GONE : View.VISIBLE);
        // With three tabs and dataId 1 both buttons show; at 0 only Next shows, at 2 only
        // Previous.
        btnPreviousObject.setVisibility(dataId > 0 ? View.VISIBLE : View.GONE);
        btnNextObject.setVisibility(dataId < getAlMenuItems.size() - 1 ? View.VISIBLE : View.GONE);

        Button btnSave = findViewById(R.id.btnSave);
        // The button hides only when IsSubmitButtonEnable is "false" in any case; a missing value
        // leaves it visible.
        btnSave.setVisibility("false".equalsIgnoreCase(urlDetails.get("IsSubmitButtonEnable")) ? View.GONE : View.VISIBLE);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveForm();
            }
        });

        // Called last, once every view that showForm and the callbacks use has been found.
        loadForm();
    }

    /**
     * Only "-1" marks an incident tab; "0" and any other value mark an action form, new or
     * existing.
     */
    private boolean isAction() {
        return !incidentActionId.equals("-1");
    }

    private String objectName() {
        // An action form always saves and loads as ActionObject, whatever tab it was opened from.
        return isAction() ? "ActionObject" : urlDetails.get("WorkflowElementTypeName");
    }

    private int workflowElementId() {
        String id = urlDetails.get("WorkflowElementId");
        // A missing or empty id counts as 0, the same id the default incident tab carries.
        return id == null || id.equals("") ? 0 : Integer.valueOf(id);
    }

    /**
     * Online the form comes from GetIncidentDetails; offline from the form saved for this item,
     * or the stored blank form of the incident type or action.
     */
    private void loadForm() {
        int uid = Integer.valueOf(LoggedUser.get("Uid"));
        if (IMSBroadcastReceiver.isConnected()) {
            // Every parameter goes in the query string and the POST body is empty; hasSignOff and
            // WorkflowElementDataId come from the current tab.
            String url = serviceURL + "/Home/GetIncidentDetails?hasSignOff=" + urlDetails.get("HasSignOff") + "&incidentId=" + incidentId
                    + "&IsIncidentAccessible=True&StaffId=" + LoggedUser.get("StaffId") + "&WorkflowElementDataId=" + urlDetails.get("WorkflowElementDataId")
                    + "&IncidentActionId=" + incidentActionId + "&Token=" + LoggedUser.get("Token");
            setProgressDialog(true);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    setProgressDialog(false);
                    // Kept so that an offline user finds the tab without a connection.
                    if (!isAction()) {
                        // Stored under this item's number and tab name, the same keys saveForm
                        // later writes the filled-in form with.
                        datasource.addIncidentDetails(incidentId, LoggedUser.get("Uid"), response.toString(), objectName(), workflowElementId(), SaveDataCount, urlDetails.get("name"));
                    }
                    showForm(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    setProgressDialog(false);
                    // A timeout asks the user to retry; any other failure points to the
                    // administrator.
                    showSnackBar(coordinatorLayout, error instanceof TimeoutError ? "Timeout error, please try again later." : "Error, please contact administrator.");
                }
            });
            // The initial timeout comes from resources, with Volley's default retry count and
            // backoff.
            request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppController.getInstance().addToRequestQueue(request);
        } else if (Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
            JSONObject form;
            if (isAction()) {
                // An action first looks for its own saved form, then for the blank action form
                // stored under incident "0" with ids 0.
                form = datasource.getActionDetails(incidentId, LoggedUser.get("Uid"), Integer.valueOf(incidentActionId), SaveDataCount, actionItemId());
                if (form == null) {
                    form = datasource.getActionDetails("0", LoggedUser.get("Uid"), 0, 0, 0);
                }
            } else {
                // A new incident falls back to the stored incident object of the session's type
                // and then to a blank IncidentObject form; an existing incident's other tabs fall
                // back to the stored control data of their workflow element.
                form = datasource.getIncidentDetails(incidentId, LoggedUser.get("Uid"), objectName(), workflowElementId(), SaveDataCount);
                if (form == null && incidentId.equals("0")) {
                    form = datasource.getIncidentObject(uid, Integer.valueOf(session.getIncidentTypeId()));
                    if (form == null) {
                        form = datasource.getIncidentDetails("0", LoggedUser.get("Uid"), "IncidentObject", 0, 0);
                    }
                } else if (form == null) {
                    form = datasource.getWorkflowControlData(uid, String.valueOf(workflowElementId()), Integer.valueOf(session.getIncidentTypeId()));
                }
            }
            if (form == null) {
                showSnackBar(coordinatorLayout, "No offline data available.");
            } else {
                showForm(form);
            }
        } else {
            showSnackBar(coordinatorLayout, "No offline data available.");
        }
    }

    /** ActionIndex for an action of the actions list, else the action's own id. */
    private int actionItemId() {
        return extras.containsKey("ActionIndex") ? extras.getInt("ActionIndex") : Integer.valueOf(incidentActionId);
    }

    /** One labelled input a visible control, in the kind its ControlType names. */
    private void showForm(JSONObject form) {
        // Views and inputs are both cleared, so a form shown again keeps the index pairing with
        // formControls.
        llForm.removeAllViews();
        inputs.clear();
        // A form without FormControls shows as empty rather than failing.
        formControls = form.optJSONArray("FormControls") == null ? new JSONArray() : form.optJSONArray("FormControls");
        // An existing action of the actions list shows the values cached with that list.
        JSONObject cachedAction = isAction() && !incidentActionId.equals("0") && extras.containsKey("ActionIndex")
                ? datasource.getActionRegisterItem(Integer.valueOf(incidentId), Integer.valueOf(LoggedUser.get("Uid")), SaveDataCount, extras.getInt("ActionIndex"))
                : new JSONObject();
        for (int i = 0; i < formControls.length(); i++) {
            JSONObject control = formControls.optJSONObject(i);
            String field = control.optString("FieldName");
            // The value comes from the cached action's field, then from that field with "String"
            // appended, then from the control's SelectedValue. Example: for a field "Priority"
            // whose cache holds only "PriorityString", the cached text is used.
            String value = cachedAction.has(field) ? cachedAction.optString(field) : cachedAction.has(field + "String")
                    ? cachedAction.optString(field + "String") : control.optString("SelectedValue");
            // The text "null" shows as an empty input.
            value = value.equals("null") ? "" : value;
            // Hidden controls get a null placeholder and no view; IsVisible counts as true when
            // absent.
            if (!control.optBoolean("IsVisible", true)) {
                inputs.add(null);
                continue;
            }
            TextView label = new TextView(this);
            label.setText(control.optString("PropertyDisplayText"));
            label.setTextColor(getResources().getColor(R.color.colorPrimary));
            llForm.addView(label);
            View input = createInput(control, value);
            // Each input fills the form's width, while the label above it keeps its own size.
            llForm.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            inputs.add(input);
        }
    }

    private View createInput(JSONObject control, String value) {
        String dataType = control.optString("DataTypeName");
        // Types not named below, such as a plain text box, fall to the text input in the default
        // branch.
        switch (control.optString("ControlType")) {
            case "CheckBox":
                CheckBox checkBox = new CheckBox(this);
                // Only "true" in any case ticks the box; any other value, empty included, leaves
                // it clear.
                checkBox.setChecked(value.equalsIgnoreCase("true"));
                return checkBox;
            case "DropdownList":
            case "DropdownListWithDetails":
                // Both dropdown kinds become the same single-choice list; its choices arrive later
                // through loadChoices.
                SingleChoiceSpinner single = new SingleChoiceSpinner(this, control.optString("PropertyDisplayText"));
                loadChoices(single, control, value);
                return single;
            case "MultiSelectList":
                // The staff test uses DataTypeName, not the control type, and ignores case.
                if (dataType.toUpperCase().startsWith("STAFF")) {
                    // Staff are chosen in the hierarchy list, which searches and pages them.
                    HierarchyMultiChoiceSpinner staff = new HierarchyMultiChoiceSpinner(this, control.optString("PropertyDisplayText"));
                    loadChoices(staff, control, value);
                    return staff;
                }
                MultiChoiceSpinner multi = new MultiChoiceSpinner(this, control.optString("PropertyDisplayText"));
                loadChoices(multi, control, value);
                return multi;
            case "DateTimePicker":
                // The field is not focusable, so the keyboard never opens and a date comes only
                // from the picker.
                final EditText date = new EditText(this);
                date.setText(value);
                date.setFocusable(false);
                date.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker always opens on today's date, not on the date already in the
                        // field.
                        java.util.Calendar now = java.util.Calendar.getInstance();
                        new DatePickerDialog(IncidentDetails_Activity.this, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                // DatePicker counts months from 0, so a month of 2 is written as
                                // 3; the text is day/month/year without zero padding.
                                date.setText(day + "/" + (month + 1) + "/" + year);
                            }
                        }, now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH), now.get(java.util.Calendar.DAY_OF_MONTH)).show();
                    }
                });
                return date;
            default:
                EditText text = new EditText(this);
                text.setText(value);
                // Integer boxes take signed whole numbers and decimal boxes a decimal point;
                // multi-line boxes show at least three lines.
                if (control.optString("ControlType").equals("TextBoxInteger")) {
                    text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                } else if (control.optString("ControlType").equals("TextBoxDecimal")) {
                    text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                } else if (control.optString("ControlType").equals("TextBoxMultiLine")) {
                    text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    text.setMinLines(3);
                }
                return text;
        }
    }

    /**
     * Fills a list control: staff from the server's first page (the spinner pages on from there)
     * or the offline staff list; other lists from the server's property list or the stored list
     * items.
     */
    private void loadChoices(final View spinner, JSONObject control, final String value) {
        // Staff lists are recognised by a DataTypeName starting with STAFF or equal to
        // RESPONSIBLEOFFICER_DROPDOWN, in any case.
        String dataType = control.optString("DataTypeName").toUpperCase();
        final boolean isStaff = dataType.startsWith("STAFF") || dataType.equals("RESPONSIBLEOFFICER_DROPDOWN");
        String fieldName = control.optString("ObjectDefinitionFieldName");
        // Staff lists ask for "Staff"; four incident fields map to fixed property types,
        // IncidentStatus asking for "CloseIncidentStatus"; any other field name is sent as it
        // stands.
        final String propertyType = isStaff ? "Staff" : fieldName.equals("IncidentPriority") ? "Priority"
                : fieldName.equals("IncidentSeverity") ? "Severity" : fieldName.equals("IncidentLocation") ? "Location"
                : fieldName.equals("IncidentStatus") ? "CloseIncidentStatus" : fieldName;
        int uid = Integer.valueOf(LoggedUser.get("Uid"));
        if (IMSBroadcastReceiver.isConnected()) {
            // Only the first page is requested, with PageIndex 0, the page size from resources and
            // no search text; the current value goes as SelectedValue.
            String url = serviceURL + "/Home/GePropertyListByPropertyType?propertyType=" + propertyType + "&SelectedValue=" + value
                    + "&SearchString=&PageIndex=0&PageSize=" + getResources().getInteger(R.integer.dropdown_pagsize) + "&Token=" + LoggedUser.get("Token");
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The reply is parsed into Property and only its data rows are passed on.
                    setChoices(spinner, new Gson().fromJson(response.toString(), Property.class).getData(), isStaff, propertyType, value);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed list request leaves the spinner empty and shows the message.
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
            });
            request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppController.getInstance().addToRequestQueue(request);
        } else if (isStaff) {
            // Offline staff come from the local store, with an empty search and the same first
            // page.
            setChoices(spinner, datasource.getStaffList(uid, "", value, 0, getResources().getInteger(R.integer.dropdown_pagsize)).getData(), true, propertyType, value);
        } else {
            List<PropertyData> items = new ArrayList<>();
            // Stored list items are copied into PropertyData so both sources reach setChoices in
            // one shape.
            for (SelectListItem item : datasource.getListItems(uid, "null", propertyType)) {
                PropertyData data = new PropertyData();
                data.setPropertyId(item.getValue());
                data.setPropertyName(item.getText());
                items.add(data);
            }
            setChoices(spinner, items, false, propertyType, value);
        }
    }

    /**
     * Turns the rows into SelectListItems, staff rows taking their StaffId as value and others
     * their PropertyId, then hands them to whichever spinner kind this is.
     */
    private void setChoices(View spinner, List<PropertyData> data, boolean isStaff, String propertyType, String value) {
        List<SelectListItem> items = new ArrayList<>();
        if (spinner instanceof SingleChoiceSpinner) {
            // Single-choice lists start with the "Please select" entry, so index 0 means no
            // choice.
            SelectListItem none = new SelectListItem();
            none.setText("Please select");
            none.setValue(NO_SELECTION);
            items.add(none);
        }
        // selected stays 0 unless a row matches, and only the first match counts. Example: value
        // "b, c" splits on commas with any spaces into [b, c]; with rows a, b, c the single list
        // holds [Please select, a, b, c], b matches first and selected becomes 2.
        int selected = 0;
        List<String> values = Arrays.asList(value.split("\\s*,\\s*"));
        for (PropertyData row : data) {
            SelectListItem item = new SelectListItem();
            item.setText(row.getPropertyName());
            item.setValue(isStaff ? row.getStaffId() : row.getPropertyId());
            if (values.contains(item.getValue()) && selected == 0) {
                selected = items.size();
            }
            items.add(item);
        }
        if (spinner instanceof SingleChoiceSpinner) {
            ((SingleChoiceSpinner) spinner).setItems(items, selected, true, isStaff ? propertyType : "", "");
        } else if (spinner instanceof HierarchyMultiChoiceSpinner) {
            // The hierarchy spinner has its own item type, so each entry is copied with its value
            // as PropertyGuidId.
            List<HierarchySelectListItem> staff = new ArrayList<>();
            for (SelectListItem item : items) {
                HierarchySelectListItem member = new HierarchySelectListItem();
                member.setPropertyGuidId(item.getValue());
                member.setPropertyName(item.getText());
                staff.add(member);
            }
            ((HierarchyMultiChoiceSpinner) spinner).setItems(staff, value, propertyType, "", true);
        } else {
            ((MultiChoiceSpinner) spinner).setItems(items, value, isStaff ? propertyType : "", "", true);
        }
    }

    /**
     * Reads one input as the text to save: a check box as "true" or "false", a single list as the
     * chosen value, multi lists as their selected ids text, anything else as the EditText content.
     */
    private String valueOf(View input) {
        if (input instanceof CheckBox) {
            return String.valueOf(((CheckBox) input).isChecked());
        } else if (input instanceof SingleChoiceSpinner) {
            SelectListItem item = ((SingleChoiceSpinner) input).getSelectedItem();
            // No item, or the "Please select" entry, saves as an empty string.
            return item == null || item.getValue().equals(NO_SELECTION) ? "" : item.getValue();
        } else if (input instanceof MultiChoiceSpinner) {
            return ((MultiChoiceSpinner) input).getSelectedIdsString();
        } else if (input instanceof HierarchyMultiChoiceSpinner) {
            return ((HierarchyMultiChoiceSpinner) input).getSelectedIdsString();
        }
        // Any other view is an EditText, as createInput builds for text and date controls.
        return ((EditText) input).getText().toString();
    }

    /**
     * Keeps the filled-in form for this item and queues its values for the server; when connected
     * the sync starts at once.
     */
    private void saveForm() {
        try {
            JSONObject fields = new JSONObject();
            // Only visible inputs are read; hidden controls keep the SelectedValue they arrived
            // with and are left out of Fields.
            for (int i = 0; i < formControls.length(); i++) {
                if (inputs.get(i) != null) {
                    String value = valueOf(inputs.get(i));
                    // Writing the value back into the control lets the stored form reopen with
                    // what the user entered.
                    formControls.getJSONObject(i).put("SelectedValue", value);
                    // FieldName is required here; getString throws when it is absent, which ends
                    // the save in the catch below.
                    fields.put(formControls.getJSONObject(i).getString("FieldName"), value);
                }
            }
            // The stored form keeps the FormControls shape that showForm reads.
            JSONObject form = new JSONObject().put("FormControls", formControls);
            // The record for SaveObjectData; IncidentActionId "0" there marks an incident tab,
            // while an action sends its own id, itself "0" when new.
            JSONObject record = new JSONObject();
            record.put("Token", LoggedUser.get("Token"));
            record.put("ObjectName", objectName());
            record.put("IncidentId", incidentId);
            record.put("IncidentTypeId", session.getIncidentTypeId());
            record.put("WorkflowElementId", workflowElementId());
            record.put("ObjectDataId", urlDetails.get("EntityDataId"));
            record.put("IncidentActionId", isAction() ? incidentActionId : "0");
            record.put("Fields", fields);

            String uid = LoggedUser.get("Uid");
            // An action's saved rows are keyed by its list position or id; incident tabs use 0.
            int actionItemId = isAction() ? actionItemId() : 0;
            if (isAction()) {
                datasource.addActionDetails(incidentId, uid, form.toString(), Integer.valueOf(incidentActionId), SaveDataCount, actionItemId, workflowElementId());
            } else {
                datasource.addIncidentDetails(incidentId, uid, form.toString(), objectName(), workflowElementId(), SaveDataCount, urlDetails.get("name"));
            }
            // A new incident also stores its tab list under its item number;
            // performOfflineProgress reads the tabs back from the register after a sync.
            if (incidentId.equals("0")) {
                datasource.addMenuItemsToRegister(uid, incidentId, String.valueOf(SaveDataCount), new Gson().toJson(getAlMenuItems));
            }
            // Queues the record with status "pending" and the SaveObjectData URL; one argument is
            // "true" only for a new incident.
            datasource.addSaveData(uid, String.valueOf(SaveDataCount), String.valueOf(actionItemId), "0", "0", "", incidentId,
                    String.valueOf(dataId), "JSONObject", String.valueOf(workflowElementId()), urlDetails.get("name"), "Save",
                    objectName(), record.toString(), serviceURL + "/Home/SaveObjectData", "pending",
                    incidentId.equals("0") ? "true" : "false", urlDetails.get("EntityDataId"), "0");
        } catch (JSONException e) {
            // All JSON work happens before the first datasource call, so an error here stops the
            // save before anything is stored or synced.
            showSnackBar(coordinatorLayout, "Error, please contact administrator.");
            return;
        }
        if (IMSBroadcastReceiver.isConnected()) {
            // The receiver carries the sync's progress back through a Handler created here on the
            // main thread.
            Intent sync = new Intent(this, DataSyncService.class);
            sync.putExtra("receiver", new SyncReceiver(new Handler()));
            // On Android 8 and later the service is started with startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(sync);
            } else {
                startService(sync);
            }
        } else {
            // Offline the record stays pending in the queue.
            showSnackBar(coordinatorLayout, "Saved offline. It will be sent when the connection returns.");
        }
    }

    /**
     * Any type other than action, document or linkage opens this screen again. This screen is
     * finished, so moving between tabs replaces it rather than stacking.
     */
    private void openActivity(String workflowElementTypeName) {
        Intent i;
        // ActionObject, DocumentObject and LinkageObject each open their own screen; every other
        // type opens this form again.
        if (workflowElementTypeName.equals("ActionObject")) {
            i = new Intent(getApplicationContext(), IncidentActions_Activity.class);
        } else if (workflowElementTypeName.equals("DocumentObject")) {
            i = new Intent(getApplicationContext(), IncidentDocuments_Activity.class);
        } else if (workflowElementTypeName.equals("LinkageObject")) {
            i = new Intent(getApplicationContext(), IncidentLinkages_Activity.class);
        } else {
            i = new Intent(getApplicationContext(), IncidentDetails_Activity.class);
        }
        Bundle b = new Bundle();
        // The tab list and item number travel with each move, and IncidentActionId "-1" makes the
        // next screen an incident tab even when this one was an action.
        b.putString("IncidentId", incidentId);
        b.putBoolean("IsAddnew", IsAddnew);
        b.putSerializable("MenuItems", getAlMenuItems);
        b.putInt("DataId", dataId);
        b.putString("IncidentActionId", "-1");
        b.putString("SaveDataCount", SaveDataCount + "");
        i.putExtra("DataSet", b);
        startActivity(i);
        // Finishing after the start keeps one tab screen on the back stack.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each tab except the current one becomes a menu item whose id and order are its index; an
        // action form lists every tab, since it is none of them.
        menu.clear();
        for (int i = 0; i < getAlMenuItems.size(); i++) {
            if (i != dataId || isAction()) {
                menu.add(0, i, i, getAlMenuItems.get(i).get("text"));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A guest who is offline and not an offline user cannot switch tabs; the tap is ignored.
        if (!isGuestMode || IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
            // The menu item id is the tab index set in onCreateOptionsMenu.
            dataId = item.getItemId();
            openActivity(getAlMenuItems.get(dataId).get("WorkflowElementTypeName"));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean online = IMSBroadcastReceiver.isConnected();
        boolean offlineUser = Boolean.valueOf(LoggedUser.get("IsOfflineUser"));
        Class<?> screen = null;
        // Home, support, settings and new incident also work for an offline user; the register,
        // the personal lists and reporting need a connection, and otherwise the tap only closes
        // the drawer.
        if (id == R.id.nav_home && (online || offlineUser)) {
            screen = Home_Activity.class;
        } else if (id == R.id.nav_incidentregister && online) {
            screen = MultipleRegisters_Activity.class;
        } else if (id == R.id.nav_myincidents && online) {
            screen = MyIncident_Activity.class;
        } else if (id == R.id.nav_myactions && online) {
            screen = MyAction_Activity.class;
        } else if (id == R.id.nav_myapprovals && online) {
            screen = MyPendingApproval_Activity.class;
        } else if (id == R.id.nav_myinvestigations && online) {
            screen = MyInvestigation_Activity.class;
        } else if (id == R.id.nav_reporting && online) {
            screen = Report_Activity.class;
        } else if (id == R.id.nav_support && (online || offlineUser)) {
            screen = Support_Activity.class;
        } else if (id == R.id.nav_settings && (online || offlineUser)) {
            screen = Settings_Activity.class;
        } else if (id == R.id.nav_newincident && (online || offlineUser)) {
            // In guest mode New Incident starts the choice of an incident type; otherwise it asks
            // to discard the record that is open.
            if (isGuestMode) {
                CommonUtils.getInstance().SelectIncidentType(this, datasource, LoggedUser.get("Uid"), serviceURL, LoggedUser.get("Token"), offlineUser);
            } else {
                showAlertDialog("Discard", "Are you sure you want to discard this record?", "Yes", "No",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String url = serviceURL + "/Home/DeleteIncident";
                                JSONObject jObj = new JSONObject();
                                try {
                                    jObj.put("id", incidentId);
                                    jObj.put("Token", LoggedUser.get("Token"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // This item's local rows are removed before any server call, so
                                // the discard holds offline too.
                                datasource.deleteSaveDataRows(LoggedUser.get("Uid"), String.valueOf(SaveDataCount));
                                if (IMSBroadcastReceiver.isConnected()) {
                                    deleteIncident(url, jObj);
                                } else if (!incidentId.equals("0")) {
                                    // An incident that reached the server ("0" never did) is
                                    // deleted there by the next sync.
                                    datasource.addSaveData(LoggedUser.get("Uid"), String.valueOf(SaveDataCount), "0", "0", "0", "", incidentId,
                                            String.valueOf(dataId), "JSONObject", urlDetails.get("WorkflowElementId"), urlDetails.get("name"), "Save",
                                            "delete", jObj.toString(), url, "pending", "false", urlDetails.get("EntityDataId"), "0");
                                }
                                // A fresh new-incident form replaces the whole task; it carries no
                                // MenuItems, so onCreate builds its tabs from the stored workflow.
                                Intent i = new Intent(getApplicationContext(), IncidentDetails_Activity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                Bundle b = new Bundle();
                                b.putString("IncidentId", "0");
                                b.putBoolean("IsAddnew", IsAddnew);
                                b.putBoolean("LoginCheck", false);
                                b.putString("IncidentActionId", "-1");
                                i.putExtra("DataSet", b);
                                startActivity(i);
                                finish();
                            }
                        }, null);
            }
        } else if (id == R.id.nav_logout) {
            // Outside guest mode logging out needs a confirmation; a guest is logged out at once.
            if (!isGuestMode) {
                showAlertDialog("Logout", "Do you want to logout?", "Yes", "No",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                session.logoutUser();
                            }
                        }, null);
            } else {
                session.logoutUser();
            }
        }
        if (screen != null) {
            Intent i = new Intent(getApplicationContext(), screen);
            // CLEAR_TOP reuses a copy of the screen already on the back stack and drops the
            // screens above it.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer closes whichever entry was tapped, even one that opened nothing.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        CommonUtils.getInstance().onActivityResume(this, drawer, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only when it still points here, since openActivity starts the next screen, which
        // sets the field, before this one is destroyed.
        if (incidentDetails_activity == this) {
            incidentDetails_activity = null;
        }
        // Both dialogs are closed, so none outlives the screen's window.
        setProgressDialog(false);
        if (offlineProgressDialog != null && offlineProgressDialog.isShowing()) {
            offlineProgressDialog.dismiss();
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Tells the user whether saving will sync at once or wait in the queue.
        showSnackBar(coordinatorLayout, isConnected ? "Connected to internet, you are working online."
                : "No internet connection, you are working offline.");
    }

    private void deleteIncident(String url, JSONObject jObj) {
        // Fire-and-forget: a reply without Success true, one lacking the key included, shows the
        // failure toast.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!response.optBoolean("Success")) {
                    showToast("Incident discard failed.");
                }
            }
        }, null);
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Sync state callback: 0 shows a blocking progress dialog, 1 means the sync finished and the
     * screen reloads with the server's ids, and 2 means it failed.
     */
    public void performOfflineProgress(int result) {
        switch (result) {
            case 0:
                // A new dialog is built each time a sync starts.
                offlineProgressDialog = new ProgressDialog(this);
                offlineProgressDialog.setCancelable(false);
                offlineProgressDialog.setMessage("Syncing offline data, Please wait...");
                offlineProgressDialog.show();
                break;
            case 1:
                if (offlineProgressDialog != null && offlineProgressDialog.isShowing()) {
                    offlineProgressDialog.dismiss();
                }
                // A new incident takes the id the sync stored for its item number.
                if (incidentId.equals("0")) {
                    incidentId = datasource.getIncidentId(LoggedUser.get("Uid"), String.valueOf(SaveDataCount));
                }
                ArrayList<HashMap<String, String>> menuItems = new Gson().fromJson(datasource.getMenuItemsFromRegister(LoggedUser.get("Uid"),
                        incidentId, String.valueOf(SaveDataCount)), new TypeToken<ArrayList<HashMap<String, String>>>() {
                }.getType());
                // When the register holds a tab list, dataId moves to the tab whose type matches
                // this form's object, the last match winning, and that list replaces the current
                // one.
                if (menuItems != null && !menuItems.isEmpty()) {
                    for (int i = 0; i < menuItems.size(); i++) {
                        if (menuItems.get(i).get("WorkflowElementTypeName").equals(objectName())) {
                            dataId = i;
                        }
                    }
                    getAlMenuItems = menuItems;
                }
                showToast("Saved.");
                // An action form just closes; an incident tab reopens through openActivity with
                // the server's ids.
                if (isAction()) {
                    finish();
                } else {
                    openActivity(getAlMenuItems.get(dataId).get("WorkflowElementTypeName"));
                }
                break;
            case 2:
                if (offlineProgressDialog != null && offlineProgressDialog.isShowing()) {
                    offlineProgressDialog.dismiss();
                }
                // The record stays queued as it was.
                showSnackBar(coordinatorLayout, "Sync failed.");
                break;
            default:
                break;
        }
    }
}
