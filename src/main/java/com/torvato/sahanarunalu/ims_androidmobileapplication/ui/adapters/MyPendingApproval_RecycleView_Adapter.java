/*
 * Lists incidents awaiting the user's approval, showing each row's incident name and object type,
 * and opens the incident details screen when a row is tapped. A tap reloads the session-derived
 * fields (user details, settings, service URL, data source) from the tapped view's context and
 * records the row's incident type and item number locally. It then takes one of two paths. Online,
 * it builds the entity-detail URL and posts it through GetMenuItems, which parses the tab list and
 * caches it. Offline, it reads that cached list back from the local register. Both paths find the
 * tab whose workflow element data id matches the row's and pass the incident id, tab list, tab
 * index, action id and 1-based row number to the details activity; the tab list lives in one
 * static field shared by both paths and by every adapter instance.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters;

import android.content.Context;
import android.content.Intent;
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

/**
 * Each item map supplies IncidentName, ObjectDescription, IncidentId, WorkflowElementDataId,
 * ObjectName and ObjectDataId, and the row number handed on everywhere is position + 1.
 */
public class MyPendingApproval_RecycleView_Adapter extends RecyclerView.Adapter<MyPendingApproval_RecycleView_Adapter.IncidentsViewHolder> {
    private Context context;
    private ArrayList<HashMap<String, String>> incidentList = new ArrayList<>();
    private HashMap<String, String> LoggedUser;
    private HashMap<String, String> UserSettings;
    private SessionManager session;
    /**
     * Set from the tapped row on each click; GetMenuItems receives the id as a parameter of the
     * same name that shadows this field.
     */
    private String incidentId = "";
    private DataSource datasource;
    /**
     * Static, so every adapter instance shares it; the offline path overwrites it with whatever
     * Gson parses from the register, which can be null, and the online handler guards for that.
     */
    private static ArrayList<HashMap<String, String>> getAlMenuItems = new ArrayList<>();
    /**
     * Assigned in the tap handler immediately before GetMenuItems, which reads this field when
     * building its request, so that order must be kept.
     */
    private String uriGetMenuItems;
    private String serviceURL = "";
    private String selectedWEI;


    public class IncidentsViewHolder extends RecyclerView.ViewHolder {

        private TextView Title;
        private TextView ObjectName;

        private final View mView;

        IncidentsViewHolder(View v) {
            super(v);
            mView = v;
            Title = v.findViewById(R.id.Title);
            ObjectName = v.findViewById(R.id.ObjectName);
        }
    }

    /**
     * Holds the caller's list itself rather than a copy, so later changes to that list show on the
     * next bind; context stays null until a row is tapped.
     */
    public MyPendingApproval_RecycleView_Adapter(ArrayList<HashMap<String, String>> incidents) {
        this.incidentList = incidents;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public IncidentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mypendingapproval_listitem_layout, parent, false);
        session = new SessionManager(v.getContext());
        session.checkLogin();
        datasource = new DataSource(context);

        //Session Manager Class from common package
        LoggedUser = session.getUserDetails();
        UserSettings = session.getUserSettings();
        serviceURL = UserSettings.get("ServiceURL");
        return new IncidentsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final IncidentsViewHolder holder, final int position) {
        holder.Title.setText(incidentList.get(position).get("IncidentName"));
        holder.ObjectName.setText(("Type: " + incidentList.get(position).get("ObjectDescription")));
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while disconnected unless the user is flagged as an offline
                // user; Boolean.valueOf gives false for a missing value or anything other than
                // "true".
                if (!IMSBroadcastReceiver.isConnected() && !Boolean.valueOf(LoggedUser.get("IsOfflineUser")))
                    return;
                context = v.getContext();
                session = new SessionManager(v.getContext());
                session.checkLogin();
                datasource = new DataSource(context);
                LoggedUser = session.getUserDetails();
                UserSettings = session.getUserSettings();
                serviceURL = UserSettings.get("ServiceURL");

                incidentId = incidentList.get(position).get("IncidentId");
                selectedWEI = incidentList.get(position).get("WorkflowElementDataId");

                SessionManager sessionManager = new SessionManager(context);

                // Local records are keyed by the 1-based row number: the third row, position 2, is
                // item 3, and the same number keys the menu register below.
                sessionManager.setIncidentTypeId(String.valueOf(datasource.getIncidentTypeId(LoggedUser.get("Uid"), incidentId, String.valueOf(position + 1))));
                // Integer.parseInt throws if Uid or IncidentId is missing or not numeric.
                datasource.updateIncidentItemId(Integer.parseInt(LoggedUser.get("Uid")), Integer.parseInt(incidentId), (position + 1));

                if (IMSBroadcastReceiver.isConnected()) {
                    // The incident id and the user's token travel as query parameters; the request
                    // itself is posted with no body.
                    uriGetMenuItems = serviceURL + "/Home/GetEntityDetailViewModelForMobile?entityType=IncidentObject&entityDataId=" +
                            incidentId + "&subEntityDataId=0&Token=" + LoggedUser.get("Token");
                    GetMenuItems((position + 1), incidentList.get(position).get("ObjectName"),
                            incidentList.get(position).get("ObjectDataId"), incidentId, selectedWEI);
                } else {
                    // Offline, the tab list cached by an earlier online open for the same user,
                    // incident and row number is read back as JSON.
                    String strMenuItems = datasource.getMenuItemsFromRegister(LoggedUser.get("Uid"),
                            incidentId, String.valueOf(position + 1));
                    Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType();
                    getAlMenuItems = new Gson().fromJson(strMenuItems, type);
                    if (getAlMenuItems != null) {

                        // Converts the selected workflow element id into its index in the menu
                        // list. For example, an id matching entry 2 gives 2; no match gives 0,
                        // the first tab.
                        int dataId = 0;
                        for (int i = 0; i < getAlMenuItems.size(); i++) {
                            if (getAlMenuItems.get(i).get("WorkflowElementDataId").equals(selectedWEI)) {
                                dataId = i;
                                break;
                            }
                        }

                        DataSource dataSource = new DataSource(context);
                        dataSource.reverseDecisionObjects(Integer.valueOf(LoggedUser.get("Uid")));

                        Intent incidentDetailsIntent = new Intent(context, IncidentDetails_Activity.class);
                        Bundle b = new Bundle();
                        b.putString("IncidentId", incidentId);
                        // The shared static list itself goes into the bundle as a Serializable.
                        b.putSerializable("MenuItems", getAlMenuItems);
                        b.putInt("DataId", dataId);
                        // Only rows whose ObjectName is ActionObject pass their ObjectDataId as
                        // the action id; every other row passes "-1".
                        if (incidentList.get(position).get("ObjectName").equals("ActionObject")) {
                            b.putString("IncidentActionId", incidentList.get(position).get("ObjectDataId"));
                        } else {
                            b.putString("IncidentActionId", "-1");
                        }
                        b.putString("SaveDataCount", String.valueOf((position + 1)));
                        incidentDetailsIntent.putExtra("DataSet", b);
                        context.startActivity(incidentDetailsIntent);
                    } else {
                        // Reached when Gson yields null, for example when nothing was cached for
                        // this user, incident and row.
                        Toast.makeText(context, "No offline details available.",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return incidentList.size();
    }


    /**
     * Handles the reply on Volley's response callback. It rebuilds the shared tab list from
     * EntityDetailTabItems, caches it as JSON under the user, incident and row number, and opens
     * the details activity. An empty list, a JSON error or a network error shows a toast instead.
     */
    private void GetMenuItems(final int SaveDataCount, final String ObjectName, final String ObjectDataId, final String incidentId, final String selectedWEI) {

        JsonObjectRequest jobj_Request = new JsonObjectRequest(Request.Method.POST,
                uriGetMenuItems, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("CheckURL", response.toString());
                try {
                    // getJSONArray throws JSONException when the key is absent or not an array,
                    // which ends in the catch block's toast.
                    JSONArray arrObj = response.getJSONArray("EntityDetailTabItems");
                    // an earlier offline lookup may have left the list null
                    if (getAlMenuItems == null) {
                        getAlMenuItems = new ArrayList<>();
                    }
                    // Cleared in place so tabs from a previous incident never mix with this reply.
                    getAlMenuItems.clear();
                    // The selected tab's index in getAlMenuItems; 0, the first tab, if none
                    // matches.
                    int dataId = 0;
                    for (int i = 0; !arrObj.equals("") && i < arrObj.length(); i++) {
                        HashMap<String, String> tabItem = new HashMap<>();
                        JSONObject entityAttr = arrObj.getJSONObject(i);
                        // Disabled tabs and tabs named LinkageObject are skipped, so list indices
                        // count only the kept tabs.
                        if (entityAttr.getBoolean("Enabled") && !entityAttr.getString("Name").equals("LinkageObject")) {
                            String name = entityAttr.getString("Name");
                            // getString renders a JSON null as the text "null"; each field maps
                            // that text to a default, IncidentObject for the name and an empty
                            // string for the rest.
                            if (name.equals("null")) {
                                name = "IncidentObject";
                            }
                            tabItem.put("name", name);
                            String text = entityAttr.getString("Text");
                            if (text.equals("null")) {
                                text = "";
                            }
                            tabItem.put("text", text);
                            String entityDataId = entityAttr.getString("EntityDataId");
                            if (entityDataId.equals("null")) {
                                entityDataId = "";
                            }
                            tabItem.put("EntityDataId", entityDataId);
                            String wfeName = entityAttr.getString("WorkflowElementTypeName");
                            if (wfeName.equals("null")) {
                                wfeName = "";
                            }
                            tabItem.put("WorkflowElementTypeName", wfeName);
                            String hasSignOff = entityAttr.getString("HasSignOff");
                            if (hasSignOff.equals("null")) {
                                hasSignOff = "";
                            }
                            tabItem.put("HasSignOff", hasSignOff);
                            String wElementId = entityAttr.getString("WorkflowElementId");
                            if (wElementId.equals("null")) {
                                wElementId = "";
                            }
                            tabItem.put("WorkflowElementId", wElementId);
                            String wfedataId = entityAttr.getString("WorkflowElementDataId");
                            if (wfedataId.equals("null")) {
                                wfedataId = "";
                            } else {
                                // The index stored is this tab's position in getAlMenuItems, the
                                // list handed on with it.
                                if (entityAttr.getString("WorkflowElementDataId").equals(selectedWEI)) {
                                    // size() is read before this tab is added, so when two tabs
                                    // were already kept a match gets index 2.
                                    dataId = getAlMenuItems.size();
                                }
                            }
                            tabItem.put("WorkflowElementDataId", wfedataId);
                            String isSubmit = entityAttr.getString("IsSubmitButtonEnable");
                            if (isSubmit.equals("null")) {
                                isSubmit = "";
                            }
                            tabItem.put("IsSubmitButtonEnable", isSubmit);

                            getAlMenuItems.add(tabItem);
                        }
                    }

                    // Only a non-empty list is cached and opened; otherwise the register is left
                    // as it was and a toast is shown.
                    if(!getAlMenuItems.isEmpty()) {
                        Gson gson = new Gson();
                        String json = gson.toJson(getAlMenuItems);
                        // *Add Into Register Table
                        datasource.addMenuItemsToRegister(LoggedUser.get("Uid"), incidentId, String.valueOf(SaveDataCount), json);

                        DataSource dataSource = new DataSource(context);
                        dataSource.reverseDecisionObjects(Integer.valueOf(LoggedUser.get("Uid")));

                        Intent incidentDetailsIntent = new Intent(context, IncidentDetails_Activity.class);
                        Bundle b = new Bundle();
                        b.putString("IncidentId", incidentId);
                        b.putSerializable("MenuItems", getAlMenuItems);
                        b.putInt("DataId", dataId);
                        if (ObjectName.equals("ActionObject")) {
                            b.putString("IncidentActionId", ObjectDataId);
                        } else {
                            b.putString("IncidentActionId", "-1");
                        }
                        // Passed as a string here and on the offline path alike, for example "3"
                        // for the third row.
                        b.putString("SaveDataCount", String.valueOf(SaveDataCount));
                        incidentDetailsIntent.putExtra("DataSet", b);
                        context.startActivity(incidentDetailsIntent);
                    }else{
                        Toast.makeText(context, "Menu items cannot display.",
                                Toast.LENGTH_LONG).show();                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Error, please contact administrator.",
                            Toast.LENGTH_LONG).show();
                }

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // TimeoutError gets its own message; every other Volley error shares the generic
                // one.
                if (error instanceof TimeoutError) {
                    Toast.makeText(context, "Timeout error, please try again later.",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Error, please contact administrator.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        // The initial timeout comes from the InitialTimeOut integer resource, while retry count
        // and backoff use Volley's defaults.
        jobj_Request.setRetryPolicy(new DefaultRetryPolicy(
                context.getResources().getInteger(R.integer.InitialTimeOut),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the app-wide request queue; both callbacks run later and use the context field
        // as set by the tap that started the request.
        AppController.getInstance().addToRequestQueue(jobj_Request);
    }

}
