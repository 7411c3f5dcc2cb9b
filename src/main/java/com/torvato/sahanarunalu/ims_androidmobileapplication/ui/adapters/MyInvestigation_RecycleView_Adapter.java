/*
 * Adapter for the "my investigations" list, showing each incident's name, due date and status, and
 * opening IncidentDetails_Activity when a row is tapped. A tap refreshes the session fields and
 * records the incident type, then builds the detail tab list in one of two ways. Online, it posts
 * to the service and parses the EntityDetailTabItems response into string maps, then caches them
 * as JSON in the local register. Offline, it reads that cached JSON back instead. Both paths share
 * the static menu list and the investigation tab index, and pass them to the detail screen in the
 * same bundle layout.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvato.sahanarunalu.ims_androidmobileapplication.AppController;
import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.IncidentDetails_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyInvestigation_RecycleView_Adapter extends RecyclerView.Adapter<MyInvestigation_RecycleView_Adapter.IncidentsViewHolder> {
    /// variable for SharedPreferences
    private static SharedPreferences sharedPreferences;
    private Context context;
    /**
     * Static, so every adapter instance shares one menu list. The offline Gson read can set it to
     * null, and the online callback restores it before clearing.
     */
    private static ArrayList<HashMap<String, String>> getAlMenuItems = new ArrayList<>();
    /**
     * Row data, one map per incident, keyed by the same strings as the TAG_ constants at the end
     * of the class. It is assigned from the constructor argument.
     */
    private ArrayList<HashMap<String, String>> incidentList = new ArrayList<>();
    /**
     * Built in the click handler just before GetMenuItems runs, which reads it when creating the
     * request. The URL must be set first.
     */
    private String uriGetMenuItems = "";
    private String serviceURL = "";
    private String incidentId = "";
    /**
     * The investigation tab index is passed as DataId, so the detail screen can open on that tab.
     */
    private String investigationId = "";
    // index of the investigation entry within the menu items
    private int investigationmenuid = 0;
    // Session Manager Class
    private SessionManager session;
    private String pref;
    private HashMap<String, String> LoggedUser;
    private HashMap<String, String> UserSettings;
    /// sql lite
    private DataSource datasource;

    public MyInvestigation_RecycleView_Adapter(ArrayList<HashMap<String, String>> inclidentList) {
        incidentList = inclidentList;
    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Loads the session and service URL before creating the holder. IncidentsViewHolder's
     * constructor reads the session field, so it must be assigned before that constructor runs.
     */
    @Override
    public MyInvestigation_RecycleView_Adapter.IncidentsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.myinvestigation_listitem_layout, viewGroup, false);
        session = new SessionManager(itemView.getContext());
        session.checkLogin();
        datasource = new DataSource(context);
        LoggedUser = session.getUserDetails();
        UserSettings = session.getUserSettings();
        serviceURL = UserSettings.get("ServiceURL");
        return new IncidentsViewHolder(itemView);
    }

    /**
     * Fills the three text views from the row map and attaches the tap handler. The handler
     * captures the bound position, which also provides the 1-based SaveDataCount key (position +
     * 1) for the local database.
     */
    @Override
    public void onBindViewHolder(final MyInvestigation_RecycleView_Adapter.IncidentsViewHolder incidentsViewHolder, final int position) {
        incidentsViewHolder.actioname.setText(incidentList.get(position).get("Incident"));
        incidentsViewHolder.duedate.setText("Due Date: " + incidentList.get(position).get("InvestigationDueDateString"));
        incidentsViewHolder.actionstatus.setText("Status: " + incidentList.get(position).get("InvestigationStatus"));
        incidentsViewHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing unless the device is connected or the stored IsOfflineUser flag
                // reads "true". A missing flag gives Boolean.valueOf(null), which is false.
                if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                    // Context is only assigned here, on a tap. GetMenuItems' toasts, retry timeout
                    // and activity launch all depend on this assignment having run first.
                    context = v.getContext();
                    session = new SessionManager(v.getContext());
                    session.checkLogin();
                    datasource = new DataSource(context);
                    LoggedUser = session.getUserDetails();
                    UserSettings = session.getUserSettings();
                    serviceURL = UserSettings.get("ServiceURL");
                    incidentId = incidentList.get(position).get("IncidentId");
                    // get incident type id from the local database
                    SessionManager sessionManager = new SessionManager(context);
                    // Looks up the incident type for this user, incident and 1-based row, then
                    // stores it in the session before the detail screen opens. For the third row
                    // the key passed is "3".
                    sessionManager.setIncidentTypeId(String.valueOf(datasource.getIncidentTypeId(LoggedUser.get("Uid"), incidentId, String.valueOf(position + 1))));
                    // Writes the same 1-based row number against this user and incident, so the
                    // local record matches the key used for the cached menu.
                    datasource.updateIncidentItemId(Integer.parseInt(LoggedUser.get("Uid")), Integer.parseInt(incidentId), position + 1);
                    if (IMSBroadcastReceiver.isConnected()) {
                        // Online. Get json array to create menu.
                        uriGetMenuItems = serviceURL + "/Home/GetEntityDetailViewModelForMobile?entityType=IncidentObject&entityDataId=" + incidentList.get(position).get("IncidentId") + "&subEntityDataId=0&Token=" + LoggedUser.get("Token");
                        // Passes the 1-based row and incident id. GetMenuItems uses them to save
                        // the parsed tabs under the same key that the offline branch reads back.
                        GetMenuItems(position + 1, incidentId);
                    } else {
                        //load data based on the incident id.
                        String menuItemsString = datasource.getMenuItemsFromRegister(LoggedUser.get("Uid"), incidentId, String.valueOf(position + 1));
                        Type listType = new TypeToken<ArrayList<HashMap<String, String>>>() {
                        }.getType();
                        getAlMenuItems = new Gson().fromJson(menuItemsString, listType);
                        if (getAlMenuItems != null) {
                            investigationmenuid = 0;
                            for (int i = 0; i < getAlMenuItems.size(); i++) {
                                // Each cached map must hold a WorkflowElementTypeName key. The
                                // online parser always writes one, using "" in place of JSON null,
                                // so cached entries satisfy this.
                                if (getAlMenuItems.get(i).get("WorkflowElementTypeName").equals("InvestigateObject")) {
                                    // The offline path stops at the first InvestigateObject entry.
                                    // If none matches, DataId is 0, the first tab.
                                    investigationmenuid = i;
                                    break;
                                }
                            }
                            DataSource dataSource = new DataSource(context);
                            // Both paths make this reverseDecisionObjects call for the logged-in
                            // user right before launching the detail screen.
                            dataSource.reverseDecisionObjects(Integer.valueOf(LoggedUser.get("Uid")));
                            Intent intent = new Intent(context, IncidentDetails_Activity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("IncidentId", incidentId);
                            // The bundle keys and value types match the online path exactly.
                            // IncidentActionId is fixed at "-1" on both paths.
                            bundle.putSerializable("MenuItems", getAlMenuItems);
                            bundle.putInt("DataId", investigationmenuid);
                            bundle.putString("IncidentActionId", "-1");
                            bundle.putString("SaveDataCount", String.valueOf(position + 1));
                            //Add the bundle to the intent
                            intent.putExtra("DataSet", bundle);
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, "No offline details available.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Item count is the size of the list given to the constructor. The adapter does not change the
     * list itself.
     */
    @Override
    public int getItemCount() {
        return incidentList.size();
    }

    /**
     * Runs asynchronously: the POST goes on the app-wide Volley queue, and the listener parses the
     * tabs, caches them, and starts the detail activity. It relies on uriGetMenuItems, context,
     * datasource and LoggedUser having been set by the tap that called it.
     */
    private void GetMenuItems(final int SaveDataCount, final String incidentId) {
        JsonObjectRequest jsObjRequestGetMenuItems = new JsonObjectRequest(Request.Method.POST, uriGetMenuItems, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("CheckURL", response.toString());
                // Counts skipped LinkageObject tabs, but nothing after the loop reads the count.
                int linkages = 0;
                try {
                    JSONArray entityDetailTabItems = response.getJSONArray("EntityDetailTabItems");
                    // an earlier offline lookup may have left the list null
                    if (getAlMenuItems == null) {
                        getAlMenuItems = new ArrayList<>();
                    }
                    getAlMenuItems.clear();
                    // Reset before parsing, so index 0 (the first tab) is used when no
                    // InvestigateObject tab is enabled. This parse keeps the last
                    // InvestigateObject match, while the offline loop stops at the first.
                    investigationmenuid = 0;
                    if (entityDetailTabItems.length() > 0) {
                        for (int i = 0; i < entityDetailTabItems.length(); i++) {
                            JSONObject c = entityDetailTabItems.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            // Only enabled tabs are kept. A missing Enabled or Name field throws a
                            // JSONException, and the catch block shows the administrator toast.
                            if (c.getBoolean("Enabled") == true) {
                                if (c.getString("Name").equals("LinkageObject")) {
                                    linkages++;
                                } else {
                                    String name = c.getString("Name");
                                    // org.json getString returns the text "null" for a JSON null.
                                    // A null name becomes "IncidentObject", and the other null
                                    // fields below become "", so the map never holds the literal
                                    // "null".
                                    if (name.equals("null")) name = "IncidentObject";
                                    map.put("name", name);
                                    String text = c.getString("Text");
                                    if (text.equals("null")) text = "";
                                    map.put("text", text);
                                    String entityDataId = c.getString("EntityDataId");
                                    if (entityDataId.equals("null"))
                                        entityDataId = "";
                                    map.put("EntityDataId", entityDataId);
                                    String WorkflowElementTypeName = c.getString("WorkflowElementTypeName");
                                    if (WorkflowElementTypeName.equals("null"))
                                        WorkflowElementTypeName = "";
                                    map.put("WorkflowElementTypeName", WorkflowElementTypeName);
                                    String hasSignOff = c.getString("HasSignOff");
                                    if (hasSignOff.equals("null")) hasSignOff = "";
                                    map.put("HasSignOff", hasSignOff);
                                    String workflowElementId = c.getString("WorkflowElementId");
                                    if (workflowElementId.equals("null")) workflowElementId = "";
                                    map.put("WorkflowElementId", workflowElementId);
                                    String workflowElementDataId = c.getString("WorkflowElementDataId");
                                    if (workflowElementDataId.equals("null"))
                                        workflowElementDataId = "";
                                    map.put("WorkflowElementDataId", workflowElementDataId);
                                    String isSubmitButtonEnable = c.getString("IsSubmitButtonEnable");
                                    if (isSubmitButtonEnable.equals("null"))
                                        isSubmitButtonEnable = "";
                                    map.put("IsSubmitButtonEnable", isSubmitButtonEnable);
                                    getAlMenuItems.add(map);
                                    if (WorkflowElementTypeName.equals("InvestigateObject")) {
                                        // The index in getAlMenuItems, the list handed on with
                                        // it, which leaves out disabled and LinkageObject entries.
                                        investigationmenuid = getAlMenuItems.size() - 1;
                                    }
                                }
                            }
                        }
                        // The cache is written only when the response had at least one tab. The
                        // text is what the offline branch later parses with the same map type.
                        String jsonMenuitem = new Gson().toJson(getAlMenuItems);
                        datasource.addMenuItemsToRegister(LoggedUser.get("Uid"), incidentId, String.valueOf(SaveDataCount), jsonMenuitem);
                        DataSource dataSource = new DataSource(context);
                        dataSource.reverseDecisionObjects(Integer.valueOf(LoggedUser.get("Uid")));
                        Intent intent = new Intent(context, IncidentDetails_Activity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("IncidentId", incidentId);
                        bundle.putSerializable("MenuItems", getAlMenuItems);
                        bundle.putInt("DataId", investigationmenuid);
                        bundle.putString("IncidentActionId", "-1");
                        bundle.putString("SaveDataCount", String.valueOf(SaveDataCount));
                        //Add the bundle to the intent
                        intent.putExtra("DataSet", bundle);
                        context.startActivity(intent);
                    } else {
                        // An empty EntityDetailTabItems array neither caches nor navigates, so any
                        // earlier cached menu for this row stays as it was.
                        Toast.makeText(context, "Menu items cannot display.", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Error, please contact administrator.", Toast.LENGTH_LONG).show();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley reports a timeout once the retry policy below is exhausted, and this
                // gives it a different message from other failures.
                if (error instanceof TimeoutError) {
                    Toast.makeText(context, "Timeout error, please try again later.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Error, please contact administrator.", Toast.LENGTH_LONG).show();
                }
            }
        });
        // The initial timeout comes from the InitialTimeOut integer resource. The request allows
        // one retry with a backoff multiplier of 1.0, so the retry keeps the same timeout.
        jsObjRequestGetMenuItems.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.InitialTimeOut), 1, 1.0f));
        AppController.getInstance().addToRequestQueue(jsObjRequestGetMenuItems);
    }

    /**
     * Inner (non-static) class, so its constructor can write the adapter's UserSettings and
     * serviceURL fields.
     */
    public class IncidentsViewHolder extends RecyclerView.ViewHolder {
        private TextView actioname;
        private TextView duedate;
        private TextView actionstatus;

        private final View mView;

        /**
         * Depends on the adapter's session field, which onCreateViewHolder assigns just before
         * calling this constructor.
         */
        IncidentsViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            /// local user details
            UserSettings = session.getUserSettings();
            serviceURL = UserSettings.get("ServiceURL");
            actioname = itemView.findViewById(R.id.actioname);
            duedate = itemView.findViewById(R.id.duedate);
            actionstatus = itemView.findViewById(R.id.actionstatus);
        }
    }

    /**
     * Key names for the row and tab maps. The bind and click code use literal strings with the
     * same values for IncidentId, Incident, InvestigationStatus and InvestigationDueDateString.
     */
    private static final String TAG_INCIDENT_ID = "IncidentId";
    private static final String TAG_INCIDENT = "Incident";
    private static final String TAG_INVESTIGATION_STATUS = "InvestigationStatus";
    private static final String TAG_INVESTIGATION_STATUS_ID = "InvestigationStatusId";
    private static final String TAG_INVESTIGATION_DUE_DATE = "InvestigationDueDateString";
    private static final String TAG_INVESTIGATION_OVERDUE = "InvestigationOverdue";
    private static final String TAG_OBJECT_NAME = "ObjectName";
    private static final String TAG_OBJECT_TITLE = "ObjectTitle";
    private static final String TAG_OBJECT_DATAID = "ObjectDataId";
    /**
     * Same key that the online parser writes into each tab map and that the offline loop reads
     * back.
     */
    private static final String TAG_WORKFLOW_ELEMENT_TYPE_NAME = "WorkflowElementTypeName";
    private static final String TAG_HAS_SIGN_OFF = "HasSignOff";
    private static final String TAG_WORKFLOW_ELEMENT_DATA_ID = "WorkflowElementDataId";

}
