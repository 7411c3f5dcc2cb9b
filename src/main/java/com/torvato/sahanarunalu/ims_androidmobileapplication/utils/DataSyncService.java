/*
 * Uploads records saved while offline to the server and refreshes each incident's stored tab list,
 * running as a foreground service. onStartCommand loads the saved records and starts one chain per
 * incident item. In a chain, callObject posts a record, then GetMenuItems fetches the incident's
 * tabs, stores them and posts the item's next record. Records of one item therefore go out one at
 * a time in saveData order, and a chain follows only adjacent records of that item. The sent and
 * refused counters, and two lists whose sizes count finished posts and menu refreshes, are shared
 * by all chains. They decide when checkSuccess shows its notice and when reportEnd reports to the
 * starting screen and stops the service.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import androidx.core.app.NotificationCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvato.sahanarunalu.ims_androidmobileapplication.AppController;
import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncService extends Service {
    /**
     * Result target of the starting screen. It keeps its value from an earlier start when a new
     * intent lacks the extra. reportEnd sets it to null, so no further result is sent until a
     * start supplies a new one.
     */
    private ResultReceiver receiver;
    private SessionManager session;
    private HashMap<String, String> UserSettings;
    private DataSource datasource;
    private String serviceURL;
    /**
     * Records the server accepted and records counted as not sent in the current run; checkSuccess
     * acts when their sum reaches saveData.size().
     */
    private int success = 0, unsuccess = 0;
    /**
     * saveData holds the stored records in the order the data source returns them, and recordIndex
     * always indexes into it. getAlMenuItems is cleared and refilled by each menu response and
     * read within that same response.
     */
    private ArrayList<HashMap<String, String>> saveData = new ArrayList<>(), getAlMenuItems = new ArrayList<>();
    /**
     * Only the sizes of these lists matter. alSaveObject gains one entry per finished record POST
     * and alMenuItems one per counted menu refresh; success is reported when both equal
     * saveData.size().
     */
    private ArrayList<Integer> alSaveObject = new ArrayList<>(), alMenuItems = new ArrayList<>();

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent.hasExtra("receiver")) {
            receiver = intent.getParcelableExtra("receiver");
        }
        // With no connection nothing is read or sent; the service only shows its foreground
        // notification, which a start with startForegroundService requires, and stops.
        if (IMSBroadcastReceiver.isConnected()) {
            session = new SessionManager(getApplicationContext());
            datasource = new DataSource(this);
            UserSettings = session.getUserSettings();
            // Base of every menu and custom-table request URL built below.
            serviceURL = UserSettings.get("ServiceURL");
            // Re-read on each start, so records saved since the last run are included.
            saveData = datasource.getSaveData();
            // The service keeps running between syncs, so each start counts afresh.
            success = 0;
            unsuccess = 0;
            // Cleared here as well, since their sizes feed the end check.
            alSaveObject.clear();
            alMenuItems.clear();
            String uid = session.getUserDetails().get("Uid");
            // Shown before any request, with an id derived from the user's Uid; a Uid that is not
            // a number makes parseInt throw.
            startForegroundNotification(intent, uid);
            if (saveData.size() > 0){
                if (receiver != null) {
                    // Result code 0 reports that a sync started, 1 that it finished or had nothing
                    // to send, and 2 that a record or a menu refresh failed (see reportEnd).
                    receiver.send(0, new Bundle());
                }
                // Only the first saved record of each incident item is sent here; the rest are chained from GetMenuItems
                ArrayList<Integer> alIncidentItemId = new ArrayList<>();
                for (int i = 0; i < saveData.size(); i++) {
                    HashMap<String, String> hmDetails = saveData.get(i);
                    // Example: item ids 5, 5, 7 at indexes 0, 1, 2 start chains at 0 and 2, and
                    // index 1 is posted by the chain of index 0. A new record (isnew true) is
                    // posted at once.
                    if (Boolean.parseBoolean(hmDetails.get("isnew")) && !alIncidentItemId.contains(Integer.valueOf(hmDetails.get("incidentitemid")))) {
                        alIncidentItemId.add(Integer.valueOf(hmDetails.get("incidentitemid")));
                        try {
                            callObject(Integer.valueOf(hmDetails.get("uid")), new JSONObject(hmDetails.get("json")),
                                    hmDetails.get("url"), hmDetails.get("id"), hmDetails.get("iid"),
                                    hmDetails.get("incidentitemid"), hmDetails.get("actionitemid"), hmDetails.get("documentitemid"),
                                    hmDetails.get("objectname"), Integer.parseInt(hmDetails.get("workflowelementid")), Boolean.parseBoolean(hmDetails.get("isnew")), i);
                        } catch (JSONException e) {
                            // A record whose json cannot be parsed starts no chain; its item is
                            // already marked, so later records of that item are not posted in this
                            // run.
                            e.printStackTrace();
                        }
                    } else if (!alIncidentItemId.contains(Integer.valueOf(hmDetails.get("incidentitemid")))) {
                        alIncidentItemId.add(Integer.valueOf(hmDetails.get("incidentitemid")));
                        try {
                            // A record that is not new is posted only after the tabs of its saved
                            // incident iid are fetched. top 1 leaves this refresh uncounted, and
                            // pass false makes GetMenuItems post record i itself.
                            GetMenuItems(Integer.valueOf(hmDetails.get("uid")), hmDetails.get("iid"), hmDetails.get("incidentitemid"),
                                    new JSONObject(hmDetails.get("json")).getString("Token"), i, hmDetails.get("objectname"), Boolean.parseBoolean(hmDetails.get("isnew")), 1, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else {
                if (receiver != null) {
                    receiver.send(1, new Bundle());
                }
                // stopForeground(true) removes the notification, and the service stops.
                stopForeground(true);
                stopSelf();
            }
        } else {
            // No result is sent to the receiver in this case.
            startForegroundNotification(intent, new SessionManager(getApplicationContext()).getUserDetails().get("Uid"));
            stopForeground(true);
            stopSelf();
        }
        // With START_NOT_STICKY the system does not restart the service after its process is
        // killed; records still saved wait for the next start.
        return START_NOT_STICKY;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by start intents.
        return null;
    }
    /**
     * Posts one saved record; recordIndex is its index in saveData. On success the local record is
     * deleted and local ids are replaced with the server's before the chain continues.
     */
    private void callObject(final int uid, final JSONObject obj, final String url, final String id, final String incidentid,
                            final String incidentitemid, final String actionitemid, final String documentitemid,
                            final String objectname, final int workflowelementid, final boolean isnew, final int recordIndex) {
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, obj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Marks that Success was true before a later JSON read failed, so the catch block
                // does not count the record a second time.
                boolean accepted = false;
                try {
                    if (response.getBoolean("Success")) {
                        // The saved row is deleted at once, so a failure in the later steps does
                        // not resend it.
                        datasource.deleteSavedData(id);
                        success++;
                        accepted = true;
                        // Runs before the id updates and the next post; once every record is
                        // counted it shows a notice and may end the sync.
                        checkSuccess(String.valueOf(uid));
                        if (objectname.equals("IncidentObject")) {
                            // The server's IncidentId is written to the stored saved records and
                            // to this item's incident row. The menu fetch below and the item's
                            // later posts take it from the response.
                            datasource.updateIncidentId_Save(uid, incidentitemid, response.getString("IncidentId"));
                            datasource.updateIncidentId_Incident(uid, incidentitemid, response.getString("IncidentId"));
                            // Detail rows get the new id only when the record's incidentid is "0".
                            if (incidentid.equals("0")) {
                                datasource.updateIncidentIds_Details(uid, incidentitemid, response.getString("IncidentId"));
                            }
                            GetMenuItems(uid, response.getString("IncidentId"), incidentitemid, obj.getString("Token"), recordIndex, objectname, isnew, 0, true);
                        } else if (objectname.equals("ActionObject")) {
                            // Action, document and custom-table records store the server's id
                            // against the local item ids, and the incident id stays the one passed
                            // in. customtable takes ObjectId from the posted JSON rather than from
                            // the response.
                            datasource.updateActionIds_Details(uid, response.getString("IncidentActionId"), incidentid,
                                    Integer.valueOf(incidentitemid), Integer.valueOf(actionitemid));
                            GetMenuItems(uid, incidentid, incidentitemid, obj.getString("Token"), recordIndex, objectname, isnew, 0, true);
                        } else if (objectname.equals("DocumentObject")) {
                            datasource.updateDocumentIds_Details(uid, response.getString("DocumentId"), incidentid,
                                    Integer.valueOf(incidentitemid), Integer.valueOf(documentitemid));
                            GetMenuItems(uid, incidentid, incidentitemid, obj.getString("Token"), recordIndex, objectname, isnew, 0, true);
                        } else if (objectname.equals("customtable")) {
                            datasource.updateCustomTableIds_Details(uid, obj.getString("ObjectId"), Integer.valueOf(incidentitemid), workflowelementid);
                            GetMenuItems(uid, incidentid, incidentitemid, obj.getString("Token"), recordIndex, objectname, isnew, 0, true);
                        } else {
                            // Any other object name only continues the chain.
                            GetMenuItems(uid, incidentid, incidentitemid, obj.getString("Token"), recordIndex, objectname, isnew, 0, true);
                        }
                    } else {
                        // Example: a refused IncidentObject at index 2, with two more records of
                        // its item at 3 and 4, adds 3 to unsuccess.
                        unsuccess += 1 + unsentAfter(objectname, recordIndex, incidentitemid);
                        checkSuccess(String.valueOf(uid));
                        // After a failed IncidentObject the chain stops, and the remaining records
                        // of that item stay saved for a later run, counted as not sent.
                        if (!objectname.equals("IncidentObject")) {
                            GetMenuItems(uid, incidentid, incidentitemid, obj.getString("Token"), recordIndex, objectname, isnew, 0, true);
                        }
                    }
                } catch (JSONException e) {
                    // A record the server accepted stays counted once, as sent; the records
                    // that a stopped IncidentObject chain leaves are counted as not sent.
                    int unsent = (accepted ? 0 : 1) + unsentAfter(objectname, recordIndex, incidentitemid);
                    if (unsent > 0) {
                        unsuccess += unsent;
                        checkSuccess(String.valueOf(uid));
                    }
                    try {
                        if (!objectname.equals("IncidentObject")) {
                            GetMenuItems(uid, incidentid, incidentitemid, obj.getString("Token"), recordIndex, objectname, isnew, 0, true);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                // Counted on every response, whether accepted, refused or unreadable; error
                // responses are counted below.
                alSaveObject.add(0);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error responses are counted like refusals, including the records that a stopped
                // IncidentObject chain leaves.
                unsuccess += 1 + unsentAfter(objectname, recordIndex, incidentitemid);
                checkSuccess(String.valueOf(uid));
                try {
                    if (!objectname.equals("IncidentObject")) {
                        GetMenuItems(uid, incidentid, incidentitemid, obj.getString("Token"), recordIndex, objectname, isnew, 0, true);
                    }
                    // Every error is written to the log table with its kind as prefix. A
                    // NetworkError also ends the sync as failed.
                    if (error instanceof NetworkError) {
                        // reportEnd asks the service to stop, yet the log row is still written on
                        // the next line.
                        reportEnd(2);
                        datasource.addLogData(id, error.toString(), String.valueOf(uid), incidentid, obj.toString(), "Network Error, " + error.toString(), objectname, url);
                    } else if (error instanceof TimeoutError) {
                        datasource.addLogData(id, error.toString(), String.valueOf(uid), incidentid, obj.toString(), "Timeout Error, " + error.toString(), objectname, url);
                    } else {
                        datasource.addLogData(id, error.toString(), String.valueOf(uid), incidentid, obj.toString(), "Error, " + error.toString(), objectname, url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                alSaveObject.add(0);
            }
        });
        // The timeout in milliseconds comes from the InitialTimeOut integer resource; retries and
        // backoff use Volley's defaults.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                getResources().getInteger(R.integer.InitialTimeOut),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the application's shared request queue; the listeners above run when the
        // request completes.
        AppController.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * How many records of the item follow record recordIndex in its chain, which a refused
     * IncidentObject leaves unsent; none for other objects, whose chain goes on.
     */
    private int unsentAfter(String objectname, int recordIndex, String incidentitemid) {
        // Walks forward from recordIndex + 1 while records share the item id; for any other object
        // name the loop never runs and 0 is returned. Example: ids 5, 5, 5, 7 with recordIndex 0
        // give k = 3 and a result of 2.
        int k = recordIndex + 1;
        while (objectname.equals("IncidentObject") && k < saveData.size() && saveData.get(k).get("incidentitemid").equals(incidentitemid)) {
            k++;
        }
        return k - recordIndex - 1;
    }

    /**
     * Fetches the incident's tab list, stores it with addMenuItemsToRegister, then posts the next
     * record of the same item. top 0 counts this response in alMenuItems; top 1 marks the
     * uncounted first call from onStartCommand. pass true means record recordIndex was just posted;
     * false means it is still to be posted.
     */
    private void GetMenuItems(final int uid, final String incidentId, final String incidentitemid, final String token, final int recordIndex, final String objectname, final boolean isnew, final int top, final boolean pass) {
        // Requests the tab list of incident incidentId with the item's token; the POST has no
        // body.
        String url = serviceURL + "/Home/GetEntityDetailViewModelForMobile?entityType=IncidentObject&entityDataId=" + incidentId + "&subEntityDataId=0&Token=" + token;
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The uncounted first refresh from onStartCommand is not added, so alMenuItems
                // counts only refreshes that follow a post.
                if (top == 0)
                    alMenuItems.add(0);
                try {
                    JSONArray jsonArray = response.getJSONArray("EntityDetailTabItems");
                    // The shared list is reset so it holds only this response's tabs.
                    getAlMenuItems.clear();
                    if (!jsonArray.equals("")) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject menuitems = jsonArray.getJSONObject(i);
                            HashMap<String, String> hmMenuItems = new HashMap<>();
                            // Disabled tabs and LinkageObject tabs are left out of both the stored
                            // list and the name lookups below.
                            if (menuitems.getBoolean("Enabled") && !menuitems.getString("Name").equals("LinkageObject")) {
                                String name = menuitems.getString("Name");
                                // org.json getString turns a JSON null into the text "null". Such
                                // values get defaults: "IncidentObject" for the name, "0" for both
                                // workflow ids and "" for the rest.
                                if (name.equals("null"))
                                    name = "IncidentObject";
                                hmMenuItems.put("name", name);
                                String value = menuitems.getString("Text");
                                if (value.equals("null"))
                                    value = "";
                                hmMenuItems.put("text", value);
                                value = menuitems.getString("EntityDataId");
                                if (value.equals("null"))
                                    value = "";
                                hmMenuItems.put("EntityDataId", value);
                                value = menuitems.getString("WorkflowElementTypeName");
                                if (value.equals("null"))
                                    value = "";
                                hmMenuItems.put("WorkflowElementTypeName", value);
                                value = menuitems.getString("HasSignOff");
                                if (value.equals("null"))
                                    value = "";
                                hmMenuItems.put("HasSignOff", value);
                                value = menuitems.getString("WorkflowElementId");
                                if (value.equals("null"))
                                    value = "0";
                                hmMenuItems.put("WorkflowElementId", value);
                                value = menuitems.getString("WorkflowElementDataId");
                                if (value.equals("null"))
                                    value = "0";
                                hmMenuItems.put("WorkflowElementDataId", value);
                                value = menuitems.getString("IsSubmitButtonEnable");
                                if (value.equals("null"))
                                    value = "";
                                hmMenuItems.put("IsSubmitButtonEnable", value);
                                getAlMenuItems.add(hmMenuItems);
                            }
                        }
                        // Stored as a Gson JSON array of the string maps, under the user, incident
                        // and item.
                        String menuItemsJson = new Gson().toJson(getAlMenuItems);
                        datasource.addMenuItemsToRegister(String.valueOf(uid), incidentId, incidentitemid, menuItemsJson);

                        // After a custom-table record is posted, its table and row are refreshed
                        // from the server. They use the EntityDataId and WorkflowElementId of the
                        // tab whose name matches the record's name; with no match, both values are
                        // null.
                        if (pass && objectname.equals("customtable")) {
                            HashMap<String, String> hmData = saveData.get(recordIndex);
                            HashMap<String, String> hmMenuItems = new HashMap<>();
                            for (int i = 0; i < getAlMenuItems.size(); i++) {
                                if (getAlMenuItems.get(i).get("name").equals(hmData.get("name"))) {
                                    hmMenuItems = getAlMenuItems.get(i);
                                    break;
                                }
                            }
                            getCustomTable(hmMenuItems.get("EntityDataId"), hmData.get("customtablename"), token, String.valueOf(uid), incidentitemid, hmData.get("name"), hmMenuItems.get("WorkflowElementId"), hmData.get("customtableitemid"), hmData.get("customtablerowid"));
                        }

                        // Continue with the next saved record of the same incident item
                        int nextIndex;
                        if (pass)
                            nextIndex = recordIndex + 1;
                        else
                            nextIndex = recordIndex;
                        // Example: pass true at recordIndex 3 posts record 4 next; pass false at 3
                        // posts record 3.
                        if (saveData.size() > nextIndex) {
                            HashMap<String, String> hm = saveData.get(nextIndex);
                            // The chain ends when the next record belongs to another item.
                            if (hm != null && hm.get("incidentitemid").equals(incidentitemid)) {
                                HashMap<String, String> hmMenuItems = new HashMap<>();
                                // The next record's tab is found by name; it supplies the
                                // EntityDataId used below.
                                for (int i = 0; i < getAlMenuItems.size(); i++) {
                                    if (getAlMenuItems.get(i).get("name").equals(hm.get("name"))) {
                                        hmMenuItems = getAlMenuItems.get(i);
                                        break;
                                    }
                                }
                                JSONObject obj = new JSONObject(hm.get("json"));
                                // Records named "delete" are sent unchanged. Others get server ids
                                // filled in: the incident id for documents and actions, the tab's
                                // EntityDataId for custom tables, and both for other objects.
                                if (!hm.get("objectname").equals("delete")) {
                                    if (hm.get("objectname").equals("DocumentObject"))
                                        obj.put("ObjectDataId", incidentId);
                                    else if (hm.get("objectname").equals("ActionObject"))
                                        obj.put("IncidentId", incidentId);
                                    else if (hm.get("objectname").equals("customtable"))
                                        obj.put("ObjectId", hmMenuItems.get("EntityDataId"));
                                    else {
                                        obj.put("ObjectDataId", hmMenuItems.get("EntityDataId"));
                                        obj.put("IncidentId", incidentId);
                                    }
                                }
                                // The next post uses this call's incidentId and isnew, not the
                                // values stored with that record.
                                callObject(uid, obj, hm.get("url"), hm.get("id"), incidentId
                                        , hm.get("incidentitemid"), hm.get("actionitemid"), hm.get("documentitemid"),
                                        hm.get("objectname"), Integer.parseInt(hm.get("workflowelementid")), isnew, nextIndex);
                            } else {
                                // When a chain ends, success is reported only once every record
                                // has had its POST and a counted menu refresh; 3 records need 3
                                // entries in both lists. Otherwise nothing is reported here.
                                if (alMenuItems.size() == alSaveObject.size() && saveData.size() == alMenuItems.size()) {
                                    reportEnd(1);
                                }
                            }
                        } else {
                            // Same end check, for a chain that has reached the last saved record.
                            if (alMenuItems.size() == alSaveObject.size() && saveData.size() == alMenuItems.size()) {
                                reportEnd(1);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A menu response that cannot be read ends this chain without any report.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed refresh is still counted, although its chain stops here; only a
                // NetworkError ends the sync at this point.
                alMenuItems.add(0);
                if (error instanceof NetworkError) {
                    reportEnd(2);
                }
            }
        });
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                getResources().getInteger(R.integer.InitialTimeOut),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Fetches the named custom table of the incident, stores the response under the menu name and
     * workflow element, then fetches the record's row. Failures are ignored, and savedatacount
     * receives the incident item id from GetMenuItems.
     */
    private void getCustomTable(final String incidentid, final String tablename, final String token, final String userid, final String savedatacount, final String menuname, final String workflowelementid, final String itemid, final String rowid) {
        // The table name and token are URI-encoded; the incident id is appended as given.
        String url = serviceURL + "/Home/GetCustomTableForIncident?CustomTableName=" + Uri.encode(tablename) + "&Incidentid=" + incidentid + "&Token=" + Uri.encode(token);
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                datasource.addCustomTableDetails(userid, incidentid, savedatacount, workflowelementid, menuname, tablename, response.toString());
                getCustomTableRow(incidentid, tablename, token, rowid, itemid, userid, savedatacount, workflowelementid, menuname);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                getResources().getInteger(R.integer.InitialTimeOut),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Fetches one row by rowid and stores the raw response under itemid. Errors are ignored and
     * nothing is counted, so these fetches never affect when the sync ends.
     */
    private void getCustomTableRow(final String incidentid, final String tablename, final String token, final String rowid, final String itemid, final String userid, final String savedatacount, final String workflowelementid, final String menuname) {
        String url = serviceURL + "/Home/GetCustomTableRow?IncidentId=" + incidentid + "&CustomTableName=" + Uri.encode(tablename) + "&RowId=" + rowid + "&Token=" + Uri.encode(token);
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                datasource.addCustomTableRowDetails(userid, itemid, incidentid, savedatacount, workflowelementid, menuname, tablename, response.toString());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                getResources().getInteger(R.integer.InitialTimeOut),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Runs after each finished POST. Once all saveData.size() records are counted, one
     * notification is shown: failure if any failed, which also ends the sync as failed, success
     * otherwise. Its id Uid + 1000 keeps it apart from the foreground one at Uid + 2000.
     */
    private void checkSuccess(String uid) {
        // Example: 4 records with 3 sent and 1 refused reach the sum 4 and show the failure
        // notice.
        if (success + unsuccess == saveData.size()){
            if (unsuccess > 0) {
                CommonUtils.getInstance().createNotification("Offline data sync failed",this,Integer.valueOf(uid) + 1000, getResources().getString(R.string.ChannelIdNotification),"All Users");
                reportEnd(2);
            } else if (success == saveData.size()) {
                CommonUtils.getInstance().createNotification("Offline data synced successfully",this,Integer.valueOf(uid) + 1000, getResources().getString(R.string.ChannelIdNotification),"All Users");
            }
            // Removes the foreground notice but does not stop the service; stopping is left to
            // reportEnd.
            stopForeground(true);
        }
    }

    /**
     * Tells the screen that started this sync of its end, once: a refused record is reported
     * by checkSuccess, before the menu refreshes end, so the success report that follows is
     * dropped.
     */
    private void reportEnd(int result) {
        // The receiver is dropped after one send, so a later reportEnd in the same sync still
        // stops the service but sends nothing.
        if (receiver != null) {
            receiver.send(result, new Bundle());
            receiver = null;
        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void startForegroundNotification(Intent intent, String uid){
        // The start intent, which names this service, is reused as the notification's content
        // intent.
        PendingIntent pendingIntent = PendingIntent.getService(this,0,intent,PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(),getResources().getString(R.string.ChannelIdForground))
                .setContentTitle("Syncing offline data...")
                .setContentText("All Users")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent).build();
        // Example: Uid 7 gives foreground id 2007, while the result notice from checkSuccess uses
        // 1007.
        startForeground(Integer.parseInt(uid) + 2000,notification);
    }
}
