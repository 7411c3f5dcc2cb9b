/*
 * Shows a list of incidents, each a map of string fields, as colored rows, and on a tap opens the
 * incident details screen with that incident's menu tabs. When the device is connected, the tabs
 * come from a POST to the service; they are then saved in a register table under the user id,
 * incident id and 1-based row number. When offline, the same key reads them back from that table.
 * The click handler fills shared fields (context, session data, datasource, request URL), and
 * GetMenuItems and its callbacks read them later, so those fields must be set before the request
 * is built.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class MultipleRegisters_RecycleView_Adapter extends RecyclerView.Adapter<MultipleRegisters_RecycleView_Adapter.IncidentsViewHolder> {

    /**
     * Holds the list passed to the constructor, not a copy; changes to it show only after a notify
     * call.
     */
    private ArrayList<HashMap<String, String>> incidentList = new ArrayList<>();

    /**
     * Looks up each row's views once when the row is created so binding only sets text, colors and
     * visibility.
     */
    public class IncidentsViewHolder extends RecyclerView.ViewHolder {
        private final View mView;
        private TextView title, content, description, reportedDate, priority;
        private LinearLayout serverity;

        IncidentsViewHolder(View view) {
            super(view);
            mView = view;
            title = view.findViewById(R.id.title);
            content = view.findViewById(R.id.content);
            description = view.findViewById(R.id.genre);
            reportedDate = view.findViewById(R.id.releaseYear);
            priority = view.findViewById(R.id.priority);
            serverity = view.findViewById(R.id.serverity);
        }
    }

    /**
     * Each row map is read for the keys IncidentCode, IncidentTitle, IncidentDescription,
     * IncidentReportedDateTimeString, IncidentSeverityColor, IncidentPriorityColor,
     * IncidentPriorityName, IncidentId and IncidentTypeId.
     */
    public MultipleRegisters_RecycleView_Adapter(ArrayList<HashMap<String, String>> incidentList) {
        this.incidentList = incidentList;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public IncidentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.incidentregister_listitem_layout, parent, false);

        //Get the currently login user details
        session = new SessionManager(itemView.getContext());
        // Loads the logged-in user and settings into the shared fields each time a row is created,
        // so LoggedUser is already set when a click handler checks IsOfflineUser.
        session.checkLogin();
        datasource = new DataSource(context);
        LoggedUser = session.getUserDetails();
        UserSettings = session.getUserSettings();
        serviceURL = UserSettings.get("ServiceURL");

        return new IncidentsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final IncidentsViewHolder holder, final int position) {

        // The title view gets the incident code and the content view gets the incident title.
        holder.title.setText(incidentList.get(position).get("IncidentCode"));
        holder.description.setText(incidentList.get(position).get("IncidentDescription"));
        holder.content.setText(incidentList.get(position).get("IncidentTitle"));
        holder.reportedDate.setText("Reported on " + incidentList.get(position).get("IncidentReportedDateTimeString"));

        // An empty severity color hides the band; any other value, such as "#FF0000", is parsed by
        // Color.parseColor and used as its background.
        if (incidentList.get(position).get("IncidentSeverityColor").equals("")) {
            holder.serverity.setVisibility(View.GONE);
        } else {
            holder.serverity.setVisibility(View.VISIBLE);
            holder.serverity.setBackgroundColor(Color.parseColor(incidentList.get(position).get("IncidentSeverityColor")));
        }

        // Priority follows the same rule, but the badge also shows the priority name as its text.
        if (incidentList.get(position).get("IncidentPriorityColor").equals("")) {
            holder.priority.setVisibility(View.GONE);
        } else {
            holder.priority.setVisibility(View.VISIBLE);
            holder.priority.setText(incidentList.get(position).get("IncidentPriorityName"));
            holder.priority.setBackgroundColor(Color.parseColor(incidentList.get(position).get("IncidentPriorityColor")));
        }

        // The listener keeps the position from bind time, so it always acts on the row as it was
        // when bound.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing unless the device is connected or the user is an offline user;
                // Boolean.valueOf is true only for "true" in any case, so a missing flag counts as
                // false.
                if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                    // Reloads the shared fields from the tapped view's context first, because
                    // GetMenuItems and its callbacks use context, datasource and LoggedUser later.
                    context = v.getContext();
                    session = new SessionManager(context);
                    session.checkLogin();
                    datasource = new DataSource(context);
                    LoggedUser = session.getUserDetails();
                    UserSettings = session.getUserSettings();
                    serviceURL = UserSettings.get("ServiceURL");

                    // Set before the request is sent, which hands it on to the response callback.
                    incidentId = incidentList.get(position).get("IncidentId");

                    //store the incident type id to access offline
                    SessionManager sessionObj = new SessionManager(context);
                    // Stores the incident type id in the session, as text, so later screens can
                    // read it without the network.
                    sessionObj.setIncidentTypeId(String.valueOf(incidentList.get(position).get("IncidentTypeId")));

                    //Update the saved data count in the Incident Items table.
                    int prevCount = position + 1;
                    // prevCount is the 1-based row number, so the first row gives 1;
                    // Integer.parseInt throws NumberFormatException if Uid or IncidentId is not a
                    // number.
                    datasource.updateIncidentItemId(Integer.parseInt(LoggedUser.get("Uid")), Integer.parseInt(incidentId), prevCount);

                    if (IMSBroadcastReceiver.isConnected()) {

                        //Get the menu items of the incident from the server
                        uriGetMenuItems = serviceURL + "/Home/GetEntityDetailViewModelForMobile?entityType=IncidentObject&entityDataId=" + incidentList.get(position).get("IncidentId") +"&subEntityDataId=0&Token=" + LoggedUser.get("Token");

                        // uriGetMenuItems is set just above because GetMenuItems reads the field,
                        // not a parameter, when it builds the request; position + 1 becomes the
                        // SaveDataCount key under which the tabs are stored.
                        GetMenuItems(position + 1, incidentId);

                    } else {
                        //Get the menu items stored in the register table
                        String alMenuItems = datasource.getMenuItemsFromRegister(LoggedUser.get("Uid"), incidentId, String.valueOf(position + 1));
                        Type menuItemsListType = new TypeToken<ArrayList<HashMap<String, String>>>() {
                        }.getType();
                        Gson gson = new Gson();
                        // Gson returns null when nothing was stored, which leads to the
                        // no-offline-details message below.
                        getAlMenuItems = gson.fromJson(alMenuItems, menuItemsListType);

                        if (getAlMenuItems != null) {
                            // Runs for the user before opening details, just as the online path
                            // does after a successful fetch.
                            new DataSource(context).reverseDecisionObjects(Integer.valueOf(LoggedUser.get("Uid")));

                            //Navigate to incident details tab
                            Intent intent = new Intent(context, IncidentDetails_Activity.class);
                            // Builds the same bundle as the online path: DataId 0,
                            // IncidentActionId "-1" and the row number as a string, so the details
                            // screen gets one shape either way.
                            Bundle args = new Bundle();
                            args.putString("IncidentId", incidentId);
                            args.putSerializable("MenuItems", getAlMenuItems);
                            args.putInt("DataId", 0);
                            args.putString("IncidentActionId", "-1");
                            args.putString("SaveDataCount", String.valueOf(position + 1));
                            intent.putExtra("DataSet", args);
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, "No offline details available.", Toast.LENGTH_LONG).show();
                        }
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
     * Set only in the click handler; the request callbacks use it to show toasts and start the
     * details activity.
     */
    private Context context;
    private final String INCIDENT_ID = "IncidentId";
    private final String INCIDENT_TYPE_ID = "IncidentTypeId";
    private SessionManager session;
    /**
     * Filled from the session in onCreateViewHolder and again on each click; Uid, Token and
     * IsOfflineUser are read from the user map, ServiceURL from the settings map.
     */
    private HashMap<String, String> LoggedUser, UserSettings;
    private DataSource datasource;
    /**
     * Holds the tabs of the most recent fetch or offline read and is the list put into the details
     * bundle.
     */
    private ArrayList<HashMap<String, String>> getAlMenuItems = new ArrayList<>();
    private String uriGetMenuItems = "";
    /**
     * Shared with GetMenuItems through a parameter of the same name; inside the method the
     * parameter is what gets used.
     */
    private String incidentId = "";
    private String serviceURL = "";


    //region GetMenuItems
    private void GetMenuItems(final int SaveDataCount, final String incidentId) {
        // POST with no body; the entity ids and token travel in the query string of
        // uriGetMenuItems.
        JsonObjectRequest incidentReq = new JsonObjectRequest(Request.Method.POST, uriGetMenuItems, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing EntityDetailTabItems array throws JSONException, which
                            // ends in the contact-administrator toast.
                            JSONArray EntityDetailTabItems = response.getJSONArray("EntityDetailTabItems");

                            // an earlier offline lookup may have left the list null
                            if (getAlMenuItems == null) {
                                getAlMenuItems = new ArrayList<>();
                            }
                            // Clears the reused list so tabs from an earlier tap do not pile up
                            // with this response's tabs.
                            getAlMenuItems.clear();

                            // An empty array stores nothing and does not navigate; it only shows a
                            // message.
                            if (EntityDetailTabItems.length() > 0) {
                                for (int i = 0; i < EntityDetailTabItems.length(); i++) {
                                    JSONObject menuItems = EntityDetailTabItems.getJSONObject(i);
                                    HashMap<String, String> entityDetailTabItems = new HashMap<>();

                                    // Keeps only enabled tabs and drops LinkageObject; getBoolean
                                    // throws if Enabled is missing or not a boolean.
                                    if (menuItems.getBoolean("Enabled") && !menuItems.getString("Name").equals("LinkageObject")) {
                                        String tabName = menuItems.getString("Name");
                                        // org.json getString returns the text "null" for a JSON
                                        // null, so each field checks for that string: a null Name
                                        // becomes IncidentObject and the other fields become empty
                                        // strings.
                                        if (tabName.equals("null")) {
                                            tabName = "IncidentObject";
                                        }
                                        entityDetailTabItems.put("name", tabName);

                                        String tabText = menuItems.getString("Text");
                                        if (tabText.equals("null")) {
                                            tabText = "";
                                        }
                                        entityDetailTabItems.put("text", tabText);

                                        String id = menuItems.getString("EntityDataId");
                                        if (id.equals("null")) {
                                            id = "";
                                        }
                                        entityDetailTabItems.put("EntityDataId", id);

                                        String workFlowName = menuItems.getString("WorkflowElementTypeName");
                                        if (workFlowName.equals("null")) {
                                            workFlowName = "";
                                        }
                                        entityDetailTabItems.put("WorkflowElementTypeName", workFlowName);

                                        String hasSignOff = menuItems.getString("HasSignOff");
                                        if (hasSignOff.equals("null")) {
                                            hasSignOff = "";
                                        }
                                        entityDetailTabItems.put("HasSignOff", hasSignOff);

                                        String workFlowElementId = menuItems.getString("WorkflowElementId");
                                        if (workFlowElementId.equals("null")) {
                                            workFlowElementId = "";
                                        }
                                        entityDetailTabItems.put("WorkflowElementId", workFlowElementId);

                                        String workFlowElementDataId = menuItems.getString("WorkflowElementDataId");
                                        if (workFlowElementDataId.equals("null")) {
                                            workFlowElementDataId = "";
                                        }
                                        entityDetailTabItems.put("WorkflowElementDataId", workFlowElementDataId);

                                        String isSubmitButtonEnable = menuItems.getString("IsSubmitButtonEnable");
                                        if (isSubmitButtonEnable.equals("null")) {
                                            isSubmitButtonEnable = "";
                                        }
                                        entityDetailTabItems.put("IsSubmitButtonEnable", isSubmitButtonEnable);

                                        getAlMenuItems.add(entityDetailTabItems);
                                    }
                                }

                                //Insert the menu items into the register table
                                String alMenuItems = new Gson().toJson(getAlMenuItems);
                                // Saves the filtered list as JSON under the user id, incident id
                                // and row number, the same key the offline branch reads back.
                                datasource.addMenuItemsToRegister(LoggedUser.get("Uid"), incidentId,
                                        String.valueOf(SaveDataCount), alMenuItems);

                                new DataSource(context).reverseDecisionObjects(Integer.valueOf(LoggedUser.get("Uid")));

                                //Navigate to incident details tab
                                Intent intent = new Intent(context, IncidentDetails_Activity.class);
                                Bundle args = new Bundle();
                                args.putString("IncidentId", incidentId);
                                args.putSerializable("MenuItems", getAlMenuItems);
                                args.putInt("DataId", 0);
                                args.putString("IncidentActionId", "-1");
                                args.putString("SaveDataCount", String.valueOf(SaveDataCount));

                                intent.putExtra("DataSet", args);
                                context.startActivity(intent);
                            } else {
                                // Shown when the response holds an empty tab array.
                                Toast.makeText(context, "Menu items cannot display.", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(context, "Error, please contact administrator.", Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A timeout is reported only after the retry policy's attempts have run out; any
                // other Volley error gets the generic message.
                if (error instanceof TimeoutError) {
                    Toast.makeText(context, "Timeout error, please try again later.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Error, please contact administrator.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The first timeout comes from the InitialTimeOut integer resource, while retry count and
        // backoff keep Volley's defaults.
        incidentReq.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // adding request to request queue
        AppController.getInstance().addToRequestQueue(incidentReq);
    }

    //endregion

}
