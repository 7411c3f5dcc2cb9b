/*
 * Shows a list of incident actions, one row per map of string fields, and opens the incident
 * detail screen when a row is tapped. Each row shows the action name, incident title, comment,
 * date range, status and a percent-complete bar. A tap reloads session data and writes the
 * incident type id and item id to the local database. When connected, it POSTs for the incident's
 * tab entries, flattens and saves them to a local register, then hands them on; when offline, it
 * reads that saved JSON back instead. The context, datasource, LoggedUser, actionmenuid and the
 * static menu list are set during a tap and read later by the network callbacks, so a tap's setup
 * must come before its request.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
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
import com.daasuu.ahp.AnimateHorizontalProgressBar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds rows from the list passed in and keeps the state of the latest tap in instance fields,
 * plus one static list shared by all instances.
 */
public class MyAction_RecycleView_Adapter extends RecyclerView.Adapter<MyAction_RecycleView_Adapter.IncidentsViewHolder> {

    /**
     * Map keys expected in each row; the bind code also reads "StartDateString" and
     * "EndDateString", which have no constant here.
     */
    private static final String TAG_INCIDENT_ID = "IncidentId";
    private static final String TAG_INCIDENT_TITLE = "Title";
    private static final String TAG_INCIDENT_ACTION_ID = "IncidentActionId";
    private static final String TAG_ACTION_STATUS_ID = "ActionStatusId";
    private static final String TAG_ACTION_STATUS = "ActionStatus";
    private static final String TAG_COMMENT = "Comment";
    private static final String TAG_RESPONSIBLE_OFFICER = "ResponsibleOfficer";
    private static final String TAG_PERCENT_COMPLETED = "PercentCompleted";
    private static final String TAG_WORKFLOW_ELEMENT_DATA_ID = "WorkflowElementDataId";
    private static final String TAG_ACTION_NAME = "ActionName";
    private static final String TAG_DESCRIPTION = "Description";
    private static final String TAG_START_DATE = "StartDate";
    private static final String TAG_END_DATE = "EndDate";
    private static final String TAG_REVISED_START_DATE = "RevisedStartDate";
    private static final String TAG_REVISED_END_DATE = "RevisedEndDate";
    private static final String TAG_PROGRESS = "Progress";
    private static final String TAG_HAS_SIGN_OFF = "HasSignOff";

    /**
     * Replaced by the constructor's argument, so the adapter works on the caller's list itself.
     */
    private ArrayList<HashMap<String, String>> incidentList = new ArrayList<>();

    /**
     * LoggedUser supplies "Uid", "Token" and "IsOfflineUser", and UserSettings supplies
     * "ServiceURL"; both are reloaded when a row view is created and again on each tap.
     */
    private HashMap<String, String> UserSettings, LoggedUser;
    private DataSource datasource;
    /**
     * Built in the click handler right before GetMenuItems runs, which posts to whatever value it
     * holds at that moment.
     */
    private String uriGetMenuItems = "";

    //menu items array list
    private static ArrayList<HashMap<String, String>> getAlMenuItems = new ArrayList<>();

    /**
     * Null until the first tap sets it from the tapped view; the retry policy and every toast in
     * GetMenuItems use it.
     */
    private Context context;
    private SessionManager session;
    /**
     * incidentId and actionId hold the last tapped row's values; GetMenuItems takes same-named
     * parameters, which hide these fields inside it.
     */
    private String pref,serviceURL="",incidentId="", actionId="";
    private static SharedPreferences sharedPreferences;
    /**
     * Index into the menu list of the tab opened first, passed as "DataId"; 0 when no ActionObject
     * entry is found.
     */
    private int actionmenuid=0;

    /**
     * Stores the reference it is given; later changes to that list are what getItemCount and
     * binding see.
     */
    public MyAction_RecycleView_Adapter(ArrayList<HashMap<String, String>> incidents) {

        incidentList= incidents;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Inflates one row and sets up the session, whose checkLogin runs before user details and
     * settings are read.
     */
    @Override
    public IncidentsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.myaction_listitem_layout, viewGroup, false);

        session = new SessionManager(v.getContext());
        session.checkLogin();
        datasource = new DataSource(context);

        LoggedUser = session.getUserDetails();

        UserSettings = session.getUserSettings();
        serviceURL = UserSettings.get("ServiceURL");

        // Must come after session is assigned, because the holder's constructor reads
        // session.getUserSettings().
        return new IncidentsViewHolder(v);
    }

    /**
     * Fills one row from the map at position i; i is final so the click listener can use it, and i
     * + 1 serves as the 1-based "SaveDataCount" key for local register lookups.
     */
    @Override
    public void onBindViewHolder(IncidentsViewHolder incidentsViewHolder, final int i) {

        // Wrapped in <b> and rendered by Html.fromHtml so the name shows bold; a missing key
        // yields null, which concatenation prints as "null".
        String data = "Action: <b>" + incidentList.get(i).get(TAG_ACTION_NAME) + "</b>";
        incidentsViewHolder.actioname.setText(Html.fromHtml(data));
        incidentsViewHolder.incidenttitle.setText("Incident: " + incidentList.get(i).get(TAG_INCIDENT_TITLE));

        // The label is forced to black through a font tag, while the comment text keeps the view's
        // own color.
        data = "<font color=\"black\">Comment: </font>" + incidentList.get(i).get(TAG_COMMENT);
        incidentsViewHolder.actioncomment.setText(Html.fromHtml(data));

        // Two preformatted strings joined by " to ", so values "A" and "B" show as "A to B".
        incidentsViewHolder.date.setText(incidentList.get(i).get("StartDateString") + " to " +
                incidentList.get(i).get("EndDateString"));

        incidentsViewHolder.actionstatus.setText(incidentList.get(i).get(TAG_ACTION_STATUS));
        // An empty PercentCompleted (none sent) shows an empty bar.
        incidentsViewHolder.progressbar.setProgress(incidentList.get(i).get(TAG_PERCENT_COMPLETED).equals("") ? 0 : Integer.valueOf(incidentList.get(i).get(TAG_PERCENT_COMPLETED)));
        // The same raw value is shown as text, so "40" gives a bar filled to 40 of the holder's
        // max of 100 and the label "40%", and an empty value gives just "%".
        incidentsViewHolder.actionprogress.setText(incidentList.get(i).get(TAG_PERCENT_COMPLETED) + "%");

        incidentsViewHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//when click on list

                // Offline, only users whose "IsOfflineUser" parses as true (Boolean.valueOf
                // ignores case) go on; others get no feedback. Connected users always go on.
                if (!IMSBroadcastReceiver.isConnected()) {
                    if(!Boolean.valueOf(LoggedUser.get("IsOfflineUser")))
                    {
                        return;
                    }
                }
                // Taken from the tapped view because onCreateViewHolder never sets it;
                // GetMenuItems depends on it being set here first.
                context = v.getContext(); //get context from view

                // Reloaded on every tap so the token and service URL match what is currently
                // stored.
                session = new SessionManager(v.getContext());
                session.checkLogin();
                datasource = new DataSource(context);

                LoggedUser = session.getUserDetails();
                UserSettings = session.getUserSettings();
                serviceURL = UserSettings.get("ServiceURL");

                incidentId = incidentList.get(i).get(TAG_INCIDENT_ID);
                actionId = incidentList.get(i).get(TAG_INCIDENT_ACTION_ID);

                // Stores the incident type id that the local database holds for this user,
                // incident and 1-based row position.
                SessionManager sessionManager = new SessionManager(context);
                sessionManager.setIncidentTypeId(String.valueOf(datasource.getIncidentTypeId(
                        LoggedUser.get("Uid"), incidentId,
                        String.valueOf(i + 1))));

                //update user data portal item id
                datasource.updateIncidentItemId(Integer.parseInt(LoggedUser.get("Uid")),
                        Integer.parseInt(incidentId), i + 1);

                //if connected get menuID otherwise get menu items form local db
                if (IMSBroadcastReceiver.isConnected()) {
                    // For incident id 7 the query carries entityDataId=7, subEntityDataId=0 and
                    // the user's token; the POST itself has no body.
                    uriGetMenuItems =  serviceURL +
                            "/Home/GetEntityDetailViewModelForMobile?entityType=IncidentObject&entityDataId=" +
                            incidentList.get(i).get(TAG_INCIDENT_ID) + "&subEntityDataId=0" +
                            "&Token=" + LoggedUser.get("Token");
                    // Passes the 1-based position so the response is saved under the same key the
                    // offline branch below reads.
                    GetMenuItems(i + 1, incidentId, actionId);
                } else {

                    // Reads the JSON an earlier connected tap saved for this user, incident and
                    // position.
                    String jsonDetails = datasource.getMenuItemsFromRegister(LoggedUser.get("Uid"),
                            incidentId, String.valueOf(i + 1));

                    // An anonymous TypeToken subclass keeps the generic list type, which Gson
                    // needs to rebuild maps rather than untyped objects.
                    Type listtype = new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType();
                    Gson gson = new Gson();
                    // Replaces the shared static list outright, unlike the connected path, which
                    // clears and refills it; if the register gives back null, Gson returns null
                    // and the toast below is shown.
                    getAlMenuItems = gson.fromJson(jsonDetails, listtype);

                    if(getAlMenuItems!=null) {
                        //get action menu id
                        actionmenuid = 0;
                        // This loop's i is its own variable and hides the row position only inside
                        // the loop; the bundle below uses the row position again, so row 2 sends
                        // "3".
                        for (int i = 0; i  < getAlMenuItems.size(); i++) {
                            // Picks the first ActionObject entry. If there is none, actionmenuid
                            // is 0, the first tab.
                            if (getAlMenuItems.get(i).get("WorkflowElementTypeName").equals("ActionObject")) {
                                actionmenuid = i;
                                break;
                            }
                        }

                        //when work flow elements clicked, first db will be reset
                        new DataSource(context).reverseDecisionObjects(Integer.valueOf(LoggedUser.get("Uid")));

                        // Same bundle keys and values as the connected path, so
                        // IncidentDetails_Activity cannot tell which source was used.
                        Intent myintent = new Intent(context, IncidentDetails_Activity.class);

                        Bundle bundle = new Bundle();
                        bundle.putString("IncidentId", incidentId);
                        bundle.putSerializable("MenuItems", getAlMenuItems);
                        // Index of the tab to open within the "MenuItems" list sent alongside it.
                        bundle.putInt("DataId", actionmenuid);
                        bundle.putString("IncidentActionId", actionId);
                        bundle.putString("SaveDataCount", String.valueOf(i + 1));

                        myintent.putExtra("DataSet", bundle);

                        context.startActivity(myintent);
                    }
                    else
                    {
                        // Reached when this position was never loaded while connected, so nothing
                        // was saved to the register.
                        Toast.makeText(context, "No offline details available.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Counts the caller's list at call time.
     */
    @Override
    public int getItemCount() {
        return incidentList.size();
    }

    /**
     * POSTs to uriGetMenuItems, which the caller must set first, turns the enabled tab entries
     * into string maps, saves them as JSON under the user, incident and SaveDataCount, then opens
     * the detail screen. It relies on context, datasource and LoggedUser having been set by the
     * tap.
     */
    private void GetMenuItems(final int SaveDataCount, final String incidentId, final String actionId) {

        JsonObjectRequest jsonObjectReq = new JsonObjectRequest(Request.Method.POST, uriGetMenuItems,
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.d("CheckURL", response.toString());

                try {

                    // A missing "EntityDetailTabItems" key throws JSONException, which ends in the
                    // error toast below.
                    JSONArray resArray = response.getJSONArray("EntityDetailTabItems");

                    // an earlier offline lookup may have left the list null
                    if (getAlMenuItems == null) {
                        getAlMenuItems = new ArrayList<>();
                    }
                    // Cleared and actionmenuid reset to 0 so that a response without an
                    // ActionObject opens the first tab.
                    getAlMenuItems.clear();
                    actionmenuid = 0;
                    if (resArray.length() > 0) {

                        int deductitem=0;

                        for (int a = 0; a < resArray.length(); a++) {
                            JSONObject jsonObject = resArray.getJSONObject(a);

                            HashMap<String, String> subobjects = new HashMap<>();

                            // Only enabled entries are kept, so disabled ones shift the indexes of
                            // the entries after them.
                            if (jsonObject.getBoolean("Enabled")) {
                                // LinkageObject entries are counted and skipped, so they never
                                // appear as tabs.
                                if(jsonObject.getString("Name").equals("LinkageObject")){ //if not a menu item
                                    deductitem++;
                                    continue;
                                }

                                // org.json's getString returns the text "null" for a JSON null,
                                // hence the string checks; a null name becomes "IncidentObject"
                                // and other null fields become "".
                                String name = jsonObject.getString("Name");
                                if(name.equals("null")){
                                    name = "IncidentObject";
                                }

                                // "name" and "text" are stored in lower case while the other keys
                                // keep the server's spelling, and the offline loop reads
                                // "WorkflowElementTypeName" from these maps.
                                subobjects.put("name", name);

                                String text = jsonObject.getString("Text");
                                if(text.equals("null")){
                                    text = "";
                                }
                                subobjects.put("text", text);

                                String entityDataId = jsonObject.getString("EntityDataId");
                                if(entityDataId.equals("null")){
                                    entityDataId = "";
                                }
                                subobjects.put("EntityDataId", entityDataId);

                                String workflowElementTypeName = jsonObject.getString("WorkflowElementTypeName");
                                if(workflowElementTypeName.equals("null")){
                                    workflowElementTypeName = "";
                                }
                                subobjects.put("WorkflowElementTypeName", workflowElementTypeName);

                                String hasSignOff = jsonObject.getString("HasSignOff");
                                if(hasSignOff.equals("null")){
                                    hasSignOff = "";
                                }
                                subobjects.put("HasSignOff", hasSignOff);

                                String workflowElementId = jsonObject.getString("WorkflowElementId");
                                if(workflowElementId.equals("null")){
                                    workflowElementId = "";
                                }
                                subobjects.put("WorkflowElementId", workflowElementId);

                                String workflowElementDataId = jsonObject.getString("WorkflowElementDataId");
                                if(workflowElementDataId.equals("null")){
                                    workflowElementDataId = "";
                                }
                                subobjects.put("WorkflowElementDataId", workflowElementDataId);

                                String isSubmitButtonEnable = jsonObject.getString("IsSubmitButtonEnable");
                                if(isSubmitButtonEnable.equals("null")){
                                    isSubmitButtonEnable = "";
                                }
                                subobjects.put("IsSubmitButtonEnable", isSubmitButtonEnable);

                                // Example: entries [A, LinkageObject, disabled B, ActionObject]
                                // give the list [A, ActionObject], and actionmenuid becomes 1.
                                getAlMenuItems.add(subobjects);

                                if(name.equals("ActionObject")) {
                                    // The index in getAlMenuItems, the list handed on with it,
                                    // which leaves out disabled and LinkageObject entries. With
                                    // several ActionObject entries the last one wins, unlike the
                                    // offline loop, which takes the first.
                                    actionmenuid = getAlMenuItems.size() - 1;
                                }
                            }
                        }   //end for loop

                        //put into json and save into local db
                        Gson gson = new Gson();

                        // Saving this JSON is what makes the offline branch work later for the
                        // same user, incident and position.
                        String json = gson.toJson(getAlMenuItems);
                        datasource.addMenuItemsToRegister(LoggedUser.get("Uid"), incidentId,
                                String.valueOf(SaveDataCount), json);

                        //when work flow elements clicked, first db will be reset
                        new DataSource(context).reverseDecisionObjects(Integer.valueOf(LoggedUser.get("Uid")));

                        // Same bundle as the offline path; "SaveDataCount" is the 1-based position
                        // passed in.
                        Intent myintent = new Intent(context, IncidentDetails_Activity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("IncidentId", incidentId);
                        bundle.putSerializable("MenuItems", getAlMenuItems);
                        bundle.putInt("DataId", actionmenuid);
                        bundle.putString("IncidentActionId", actionId);
                        bundle.putString("SaveDataCount", String.valueOf(SaveDataCount));
                        myintent.putExtra("DataSet", bundle);

                        context.startActivity(myintent);
                    }
                    else { // else of if (resArray.length() > 0)
                        // An empty array saves nothing and leaves the shared list empty.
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

                // Timeouts get their own message; every other Volley failure gets the general
                // error toast.
                if (error instanceof TimeoutError) {
                    Toast.makeText(context, "Timeout error, please try again later.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Error, please contact administrator.", Toast.LENGTH_LONG).show();
                }

            }
        });

        // The initial timeout comes from the InitialTimeOut integer resource, read through
        // this.context, so a tap must have set context before this request is built; retries and
        // backoff use Volley's defaults.
        jsonObjectReq.setRetryPolicy(new DefaultRetryPolicy(
                this.context.getResources().getInteger(R.integer.InitialTimeOut),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding JsonObject request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjectReq);
    }

    /**
     * Holds one row's views; mView receives the click listener.
     */
    public class IncidentsViewHolder extends RecyclerView.ViewHolder {

        private TextView actioname;
        private TextView incidenttitle;
        private TextView actioncomment;
        private TextView date;
        private TextView actionstatus;
        private TextView actionprogress;
        private AnimateHorizontalProgressBar progressbar;
        private final View mView;

        /**
         * Reads the adapter's session field, so it only works when created after
         * onCreateViewHolder has assigned session.
         */
        IncidentsViewHolder(View itemView) {
            super(itemView);

            mView = itemView;

            //get url from preferences
            UserSettings = session.getUserSettings();
            serviceURL = UserSettings.get("ServiceURL");

            actioname = itemView.findViewById(R.id.actioname);
            incidenttitle = itemView.findViewById(R.id.incidenttitle);
            actioncomment = itemView.findViewById(R.id.actioncomment);
            date = itemView.findViewById(R.id.date);
            actionstatus = itemView.findViewById(R.id.actionstatus);
            progressbar = itemView.findViewById(R.id.progressbar);
            // A max of 100 lets the percent value be passed to setProgress unchanged.
            progressbar.setMax(100);
            actionprogress = itemView.findViewById(R.id.actionprogress);
        }

    }


}
