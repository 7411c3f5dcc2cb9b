/*
 * A RecyclerView adapter that lists incidents held as string maps, showing code, title,
 * description, report date and optional coloured priority and severity badges. Tapping a row, when
 * online or for an offline user, records the row in the local DataSource and then opens
 * IncidentDetails_Activity with a list of detail tab items. Online, that list is fetched by a
 * Volley POST in GetMenuItems, filtered, cached as JSON under user id, incident id and 1-based row
 * number, and then passed on. Offline, the cached JSON is read back under the same keys. The click
 * handler fills the fields context, incidentId, uriGetMenuItems, datasource and LoggedUser, and
 * the request callbacks read them, so they must be set before GetMenuItems runs.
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

public class MyIncident_RecycleView_Adapter extends RecyclerView.Adapter<MyIncident_RecycleView_Adapter.IncidentsViewHolder> {

    /**
     * Rows to display; each map is read with the TAG_ keys below. The constructor assigns the
     * caller's list, so later changes to that list show up here on the next bind or count.
     */
    private ArrayList<HashMap<String, String>> incidentList  = new ArrayList<HashMap<String, String>>();

    /**
     * Keys looked up in each row map; they must match the keys the list's producer used.
     */
    private static final String TAG_INCIDENT_ID = "IncidentId";
    private static final String TAG_INCIDENT_CODE = "IncidentCode";
    private static final String TAG_INCIDENT_TYPE_ID = "IncidentTypeId";
    private static final String TAG_INCIDENT_TITLE = "IncidentTitle";
    private static final String TAG_INCIDENT_PRIORITY_NAME = "IncidentPriorityName";
    private static final String TAG_INCIDENT_SEVERITY_COLOR_CODE = "IncidentSeverityColour";
    private static final String TAG_INCIDENT_COLOR_CODE = "IncidentPriorityColour";
    private static final String TAG_INCIDENT_DESCRIPTION = "IncidentDescription";
    private static final String TAG_REPORTED_DATE = "ReportDateString";

    /**
     * Detail URL built in the click handler just before GetMenuItems reads it; it stays empty
     * until the first online click.
     */
    private String uriGetMenuItems = "";

    /**
     * Id of the most recently tapped incident; the response callback uses it as the cache key and
     * as the IncidentId extra.
     */
    private String incidentId = "";

    /**
     * Static, so one list is shared by every instance of this adapter. It holds whichever tab
     * items were loaded last, and it can be null after an offline lookup finds nothing to parse.
     */
    private static ArrayList<HashMap<String, String>> getAlMenuItems = new ArrayList<HashMap<String, String>>();

    private HashMap<String, String> LoggedUser;

    private String serviceURL = "";

    /**
     * Set from the clicked view in the click handler; the Volley callbacks and the retry policy in
     * GetMenuItems depend on it being set first.
     */
    private Context context;

    private SessionManager session;

    private DataSource datasource;

    private HashMap<String, String> UserSettings;

    public MyIncident_RecycleView_Adapter(ArrayList<HashMap<String, String>> itemList) {
        incidentList = itemList;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public IncidentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.incidentregister_listitem_layout, parent, false);

        // Each new view holder rechecks the login and reloads the user details and settings, so
        // the service URL follows the current session.
        session = new SessionManager(itemView.getContext());
        session.checkLogin();

        datasource = new DataSource(context);

        LoggedUser = session.getUserDetails();
        UserSettings = session.getUserSettings();
        serviceURL = UserSettings.get("ServiceURL");
        return new IncidentsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final IncidentsViewHolder holder, final int position) {
        // Text is taken straight from the row map for the bound position; the date gets a fixed
        // "Reported on " prefix.
        holder.title.setText(incidentList.get(position).get(TAG_INCIDENT_CODE));
        holder.description.setText(incidentList.get(position).get(TAG_INCIDENT_DESCRIPTION));
        holder.content.setText(incidentList.get(position).get(TAG_INCIDENT_TITLE));
        holder.reportedDate.setText("Reported on " + incidentList.get(position).get(TAG_REPORTED_DATE));
        // The literal text "null" marks a missing colour and hides the badge. Any other value goes
        // to Color.parseColor, which throws IllegalArgumentException if it is not a colour string
        // it accepts.
        if(incidentList.get(position).get(TAG_INCIDENT_SEVERITY_COLOR_CODE).equals("null")){
            holder.serverity.setVisibility(View.GONE);
        } else {
            holder.serverity.setVisibility(View.VISIBLE);
            holder.serverity.setBackgroundColor(Color.parseColor(incidentList.get(position).get(TAG_INCIDENT_SEVERITY_COLOR_CODE)));
        }
        if(incidentList.get(position).get(TAG_INCIDENT_COLOR_CODE).equals("null")){
            holder.priority.setVisibility(View.GONE);
        } else {
            holder.priority.setVisibility(View.VISIBLE);
            holder.priority.setText(incidentList.get(position).get(TAG_INCIDENT_PRIORITY_NAME));
            holder.priority.setBackgroundColor(Color.parseColor(incidentList.get(position).get(TAG_INCIDENT_COLOR_CODE)));
        }
        // The listener captures the position passed to this bind, and every lookup and row number
        // inside it uses that value.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing unless the device is connected or the user's IsOfflineUser value
                // is the text "true" (Boolean.valueOf ignores case and gives false for null or any
                // other value).
                if(IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))){
                    // Context, session, user and settings are refreshed from the clicked view so
                    // the request and its callbacks use current values.
                    context = v.getContext();

                    session = new SessionManager(context);
                    session.checkLogin();

                    datasource = new DataSource(context);

                    LoggedUser = session.getUserDetails();

                    UserSettings = session.getUserSettings();
                    serviceURL = UserSettings.get("ServiceURL");

                    incidentId = incidentList.get(position).get(TAG_INCIDENT_ID);

                    // Stores the tapped row's incident type id in the session before the details
                    // screen opens.
                    new SessionManager(context).setIncidentTypeId(String.valueOf(incidentList.get(position).get(TAG_INCIDENT_TYPE_ID)));

                    // The row number is position + 1, so the third row (position 2) is saved as 3.
                    // The same value is the cache key and the SaveDataCount extra. parseInt throws
                    // NumberFormatException if Uid or the incident id is not numeric.
                    datasource.updateIncidentItemId(Integer.parseInt(LoggedUser.get("Uid")),
                                                    Integer.parseInt(incidentId),
                                                    position + 1);

                    // Checked again because the outer test also lets offline users through; only a
                    // live connection takes the network path.
                    if(IMSBroadcastReceiver.isConnected()) {
                        // For incident 42 this gives serviceURL +
                        // "/Home/GetEntityDetailViewModelForMobile?entityType=IncidentObject&entityDataId=42&subEntityDataId=0&Token="
                        // + the user's token. All parameters travel in the query string.
                        uriGetMenuItems = serviceURL + "/Home/GetEntityDetailViewModelForMobile?entityType=IncidentObject&entityDataId="
                                + incidentList.get(position).get(TAG_INCIDENT_ID)
                                + "&subEntityDataId=0&Token=" + LoggedUser.get("Token");

                        // GetMenuItems takes the 1-based row number as SaveDataCount and reads the
                        // other inputs from the fields set above.
                        GetMenuItems(position + 1);
                    } else {
                        // Reads the JSON that the online path stored under the same user id,
                        // incident id and row number.
                        String menuItemsString = datasource.getMenuItemsFromRegister(LoggedUser.get("Uid"), incidentId, String.valueOf(position + 1));

                        // The TypeToken keeps the generic list-of-maps type at runtime so Gson
                        // builds HashMaps instead of a raw type.
                        Type menuitemslisttype = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
                        getAlMenuItems = new Gson().fromJson(menuItemsString, menuitemslisttype);

                        // A null result means nothing usable was cached for this row, and the user
                        // gets a toast instead.
                        if(getAlMenuItems != null) {
                            // Both paths call reverseDecisionObjects for the user before starting
                            // the details screen.
                            new DataSource(context).reverseDecisionObjects(Integer.valueOf(LoggedUser.get("Uid")));

                            Intent intent = new Intent(context, IncidentDetails_Activity.class);
                            // The bundle has the same keys and fixed values as in the online path,
                            // so the details screen gets one shape from either source.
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
     * Caches the row's child views, found once, so binding only sets their text, colour and
     * visibility.
     */
    public class IncidentsViewHolder extends RecyclerView.ViewHolder {
        private final View mView;
        private TextView title;
        private TextView content;
        private TextView description;
        private TextView reportedDate;
        private TextView priority;
        private LinearLayout serverity;

        private HashMap<String, String> LoggedUser;

        private SessionManager session;

        /**
         * Maps each field to its view id as named in the row layout; description and reportedDate
         * use the ids genre and releaseYear.
         */
        IncidentsViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            title = mView.findViewById(R.id.title);
            content = mView.findViewById(R.id.content);
            description = mView.findViewById(R.id.genre);
            reportedDate = mView.findViewById(R.id.releaseYear);
            priority = mView.findViewById(R.id.priority);
            serverity = mView.findViewById(R.id.serverity);
        }
    }

    /**
     * Sends a POST with no body to uriGetMenuItems. On success it rebuilds the shared tab list,
     * caches it, and opens the details screen. On failure it shows a toast and navigates nowhere.
     */
    private void GetMenuItems(final int SaveDataCount) {
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
            uriGetMenuItems,
            null,
            new Response.Listener<JSONObject>() {
                 @Override
                 public void onResponse(JSONObject response) {
                     try {
                         // Parsing json object response
                         // response will be a json object

                         JSONArray menuitems = response.getJSONArray("EntityDetailTabItems");
                         // an earlier offline lookup may have left the list null
                         if (getAlMenuItems == null) {
                             getAlMenuItems = new ArrayList<>();
                         }
                         // Cleared so items from an earlier incident are not mixed into this one.
                         getAlMenuItems.clear();
                         if(!menuitems.equals("")){
                             // Keeps only entries whose Enabled is true and whose Name is not
                             // LinkageObject. A missing key or a wrong type throws JSONException,
                             // which the catch below turns into a toast.
                             for(int i = 0; i < menuitems.length(); i++){
                                 JSONObject obj = menuitems.getJSONObject(i);

                                 HashMap<String, String> menuItem = new HashMap<>();

                                 if(obj.getBoolean("Enabled")){
                                     if(!obj.getString("Name").equals("LinkageObject")){
                                         String menuItemName = obj.getString("Name");
                                         // With org.json, getString gives the text "null" for a
                                         // JSON null. A null Name becomes "IncidentObject", and
                                         // every other null field below becomes an empty string.
                                         if(menuItemName.equals("null")) {
                                             menuItemName = "IncidentObject";
                                         }
                                         menuItem.put("name", menuItemName);

                                         String menuItemText = obj.getString("Text");
                                         if(menuItemText.equals("null")) {
                                             menuItemText = "";
                                         }
                                         menuItem.put("text", menuItemText);

                                         String menuItemEntityDataId = obj.getString("EntityDataId");
                                         if(menuItemEntityDataId.equals("null")) {
                                             menuItemEntityDataId = "";
                                         }
                                         menuItem.put("EntityDataId", menuItemEntityDataId);

                                         String menuItemWorkflowElementTypeName = obj.getString("WorkflowElementTypeName");
                                         if(menuItemWorkflowElementTypeName.equals("null")) {
                                             menuItemWorkflowElementTypeName = "";
                                         }
                                         menuItem.put("WorkflowElementTypeName", menuItemWorkflowElementTypeName);

                                         String menuItemHasSignOff = obj.getString("HasSignOff");
                                         if(menuItemHasSignOff.equals("null")) {
                                             menuItemHasSignOff = "";
                                         }
                                         menuItem.put("HasSignOff", menuItemHasSignOff);

                                         String menuItemWorkflowElementId = obj.getString("WorkflowElementId");
                                         if(menuItemWorkflowElementId.equals("null")) {
                                             menuItemWorkflowElementId = "";
                                         }
                                         menuItem.put("WorkflowElementId", menuItemWorkflowElementId);

                                         String menuItemWorkflowElementDataId = obj.getString("WorkflowElementDataId");
                                         if(menuItemWorkflowElementDataId.equals("null")) {
                                             menuItemWorkflowElementDataId = "";
                                         }
                                         menuItem.put("WorkflowElementDataId", menuItemWorkflowElementDataId);

                                         String menuItemIsSubmitButtonEnable = obj.getString("IsSubmitButtonEnable");
                                         if(menuItemIsSubmitButtonEnable.equals("null")) {
                                             menuItemIsSubmitButtonEnable = "";
                                         }
                                         menuItem.put("IsSubmitButtonEnable", menuItemIsSubmitButtonEnable);

                                         getAlMenuItems.add(menuItem);
                                     }
                                 }
                             }

                             // Caches the filtered list as JSON under the keys the offline branch
                             // of the click handler reads, so the same row can open later without
                             // a connection.
                             String menuItemsString = new Gson().toJson(getAlMenuItems);
                             datasource.addMenuItemsToRegister(LoggedUser.get("Uid"), incidentId, String.valueOf(SaveDataCount), menuItemsString);

                             new DataSource(context).reverseDecisionObjects(Integer.valueOf(LoggedUser.get("Uid")));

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
                             Toast.makeText(context, "Menu items cannot display.", Toast.LENGTH_LONG).show();
                         }
                     } catch (JSONException e) {
                         // Reached for any missing or mistyped field in the response, including a
                         // missing EntityDetailTabItems array.
                         Toast.makeText(context, "Error, please contact administrator.", Toast.LENGTH_LONG).show();
                     }
                 }
            },
            new Response.ErrorListener() {
                 @Override
                 public void onErrorResponse(VolleyError error) {
                     // Timeouts get their own retry message; every other Volley error gets the
                     // generic one.
                     if(error instanceof TimeoutError){
                         Toast.makeText(context, "Timeout error, please try again later.", Toast.LENGTH_LONG).show();
                     } else {
                         Toast.makeText(context, "Error, please contact administrator.", Toast.LENGTH_LONG).show();
                     }
                 }
            }
        );

        // The initial timeout comes from an integer resource, with Volley's default retry count
        // and backoff multiplier. context must already be set here, which the click handler
        // ensures before calling.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
            context.getResources().getInteger(R.integer.InitialTimeOut),
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }
}
