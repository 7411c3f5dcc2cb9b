/*
 * Downloads one user's reference data and permissions into the local database from a started
 * Android foreground service. onStartCommand takes the uid, token, service URL, username, caller
 * class name and download type from the start intent's extras, shows a foreground notification
 * and, when connected, queues its Volley requests all at once. Each request's callback stores rows
 * through DataSource and passes a fixed progress share to SendData, whether it succeeded, hit a
 * caught parse error or got a network error. SendData keeps the running total in intProgress,
 * forwards it to an optional ResultReceiver and calls endDownload at exactly 100. Without a
 * connection the service stops after possibly setting an alarm.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvato.sahanarunalu.ims_androidmobileapplication.AppController;
import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.UserPermissionResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result codes sent to the receiver: 0 once at start, 3 after every progress share, then one final
 * code from endDownload. That final code is 1 on success, 2 when the offline data request fails,
 * and also 1 when the user permission request fails in a user data download. Every message carries
 * the same bundle, whose "progress" key holds the running total.
 */
public class MetaDataDownloadService extends Service {
    /**
     * Stays null when no "receiver" extra was passed or when the device is offline; each send
     * checks for null first.
     */
    private ResultReceiver receiver = null;
    /**
     * The start intent's extras; SendData writes the running total into its "progress" key before
     * each progress message.
     */
    private Bundle bundle = null;
    private Intent intent;
    /**
     * Running sum of progress shares for the current start; reset to 0 in onStartCommand and
     * compared with 100 in SendData.
     */
    private int intProgress;
    /**
     * Kept in fields, along with username and downloadtype, because SendData receives only a share
     * and needs them to call endDownload with the right message and notice id.
     */
    private int uid;
    private String username;
    private int downloadtype;
    /** Set once the download's end is reported, so that a later end does not overwrite it. */
    private boolean ended;

    /**
     * Reads the start extras, resets the per-start state, posts the foreground notification and
     * chooses the work. Download type 0 queues fourteen requests for the full offline data set,
     * and type 1 queues the staff list and user permissions. The requests are asynchronous, so
     * this method returns before any data arrives; completion is signalled later through SendData
     * or endDownload.
     */
    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        receiver = null;
        bundle = null;
        this.intent = intent;
        final DataSource datasource = new DataSource(this);
        // bundle is assigned only when the "className" extra is present; the reads below all take
        // their values from it.
        if (intent.hasExtra("className")) {
            bundle = intent.getExtras();
        }
        String classname = bundle.getString("className");
        // Missing extras fall back to defaults: uid 0, empty URL, token and username, and download
        // type 0, the full download.
        uid = bundle.getInt("uid", 0);
        String serviceURL = bundle.getString("serviceurl", "");
        String Token = bundle.getString("token", "");
        username = bundle.getString("username", "");
        downloadtype = bundle.getInt("downloadtype", 0);

        // Progress and the ended flag are reset on each start, so the start message sent below
        // carries progress 0 and a new download can be ended again.
        intProgress = 0;
        ended = false;
        bundle.putInt("progress", intProgress);

        // The notification is posted before the connection check, so the offline branch has to
        // remove it again with stopForeground.
        startForegroundNotification(intent, uid, username, downloadtype);

        if (IMSBroadcastReceiver.isConnected()) {
            // The receiver is read only when connected, so the offline branch never reports back
            // to the caller.
            if (intent.hasExtra("receiver")) {
                receiver = intent.getParcelableExtra("receiver");
            }
            if (receiver != null) {
                // Code 0 tells the caller the download has started, with progress 0 in the bundle.
                receiver.send(0, bundle);
            }

            if (downloadtype == 0) {
                // Stored metadata for this uid is deleted before any request is queued; the
                // callbacks run later, so their writes land after the delete.
                datasource.deleteMetaData(String.valueOf(uid));
                // Shares for type 0 add up to 100: staff list 20, offline data 10, user
                // permissions 10, standard permissions 10, and 5 each for the ten remaining
                // requests. The requests run in parallel and can finish in any order; only the
                // total matters.
                getStaffList(uid, Token, 0, serviceURL, datasource, downloadtype);
                GetOfflineData(uid, Token, serviceURL, datasource, classname, username, receiver, bundle);
                getUserPermission(uid, Token, serviceURL, datasource, username, receiver, bundle, downloadtype);
                getStandardPermission(uid, Token, serviceURL, datasource, username, receiver, bundle, downloadtype);
                getAllPrePopulateDefaultFieldData(uid, Token, serviceURL, datasource);
                getIncidentTypes(uid, Token, serviceURL, datasource);
                getNewIncident(uid, Token, serviceURL, datasource);
                getAllListItems(uid, Token, serviceURL, datasource);
                getCustomObjectDetails(uid, Token, serviceURL, datasource);
                getDecisionObjectDetails(uid, Token, serviceURL, datasource);
                getLocations(uid, Token, serviceURL, datasource);
                getCategories(uid, Token, serviceURL, datasource);
                getOrgStructure(uid, Token, serviceURL, datasource);
                getRiskAnalysis(uid, Token, serviceURL, datasource);
            } else if (downloadtype == 1) {
                // Type 1 clears only permissions. Its shares are staff list 40, user permissions
                // 30 and standard permissions 30. The standard permission request is queued by
                // getUserPermission's success callback, so 100 is reached only after both
                // permission requests have reported.
                datasource.deletePermissions(String.valueOf(uid));
                getStaffList(uid, Token, 0, serviceURL, datasource, downloadtype);
                getUserPermission(uid, Token, serviceURL, datasource, username, receiver, bundle, downloadtype);
            } else {
                // Unknown download types fetch nothing. The foreground notification is removed,
                // and the service stops.
                stopForeground(true);
                stopSelf();
            }
        } else {
            // Offline: the notification goes away, and if the stored period for this uid is
            // positive, CommonUtils.setAlarmTimeInMinutes is called with it, the token, URL and
            // username before the service stops; a period of zero or less skips the call.
            stopForeground(true);
            if (datasource.getPeriod(uid) > 0) {
                CommonUtils.getInstance().setAlarmTimeInMinutes(getApplicationContext(), datasource.getPeriod(uid), uid, Token, serviceURL, username);
            }
            stopSelf();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service; a
        // new download needs a new start command with its extras.
        return START_NOT_STICKY;
    }


    /**
     * Fetches the workflow elements with their form controls, worth 10 in a type 0 download. On
     * success it stamps the last update time, may re-arm the periodic alarm, and stores one
     * workflow row per element plus an action row for each action object.
     */
    private void GetOfflineData(final int uid, final String Token, String serviceURL, final DataSource datasource, final String classname, final String username, final ResultReceiver receiver, final Bundle bundle) {

        String url = serviceURL + "/Home/GetOffLineDetails?Token=" + Token;

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray array) {
                        try {
                            // The last update time is stored as Date.toString() of the current
                            // device time.
                            Date d = Calendar.getInstance().getTime();
                            datasource.setLastUpdate(uid, d.toString());
                            // Only a start whose className extra is "PeriodicUpdateReceiver"
                            // re-arms the alarm, using the period stored for this uid.
                            if (classname.equals("PeriodicUpdateReceiver")) {
                                int period = datasource.getPeriod(uid);
                                CommonUtils.getInstance().setAlarmTime(getApplicationContext(), period, datasource, uid, false, 0L, Token, serviceURL, username);
                            }

                            // A JSONException on any element stops the loop; elements already
                            // written stay stored, and the catch below still reports the share.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                JSONArray formFields = object.getJSONArray("ControlViewModels");
                                // The controls are copied into a fresh array and wrapped as
                                // {"FormControls": [...]}, which is the form JSON stored for the
                                // element.
                                JSONArray fieldsList = new JSONArray();

                                for (int j = 0; j < formFields.length(); j++) {
                                    fieldsList.put(formFields.getJSONObject(j));
                                }

                                // IsVisible is stored twice: as its string form and as 1 or 0 from
                                // getBoolean, which throws a JSONException if the value cannot be
                                // read as a boolean.
                                datasource.addWorkflowData(uid, object.getString("Name"), object.getString("Description"), object.getString("objectId"), object.getString("WorkflowId"), object.getString("WorkflowElementId"), object.getString("WorkflowElemenTypeName"), object.getString("IncidentTypeId"), object.getString("Sequence"), object.getString("HasSignOff"), object.getString("IsVisible"), object.getBoolean("IsVisible") ? 1 : 0, object.getString("IsSubmitButtonEnable"), new JSONObject().put("FormControls", fieldsList).toString());

                               // Elements whose type name is "ActionObject" also get an action
                               // details row under id "0" holding the same form JSON.
                               if(object.getString("WorkflowElemenTypeName").equals("ActionObject")) {
                                   datasource.addActionDetails("0", String.valueOf(uid),
                                           new JSONObject().put("FormControls", fieldsList).toString(), 0, 0, 0,0);
                               }
                            }
                            SendData(10);

                        } catch (JSONException e) {
                            SendData(10);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only this request ends the download on failure, before its progress
                        // can complete the download. Requests already in flight keep running and
                        // keep reporting progress.
                        endDownload("Offline data download failed", uid, receiver, username, bundle, 2);
                        // The share is still added after the failure so the total can reach 100,
                        // but endDownload then returns at once because ended is already set,
                        // keeping the failure as the reported end.
                        SendData(10);

                    }
                });
        // The request uses the InitialTimeOut resource as its timeout with Volley's default retry
        // count and backoff multiplier; every request below uses the same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request joins the shared AppController queue; this method returns before the
        // response arrives.
        AppController.getInstance().addToRequestQueue(request);

    }

    /**
     * Fetches the user's permissions and stores each one that is not deleted, is checked and has
     * no children. Its share is 10 in a type 0 download and 30 in type 1. In type 1 it also chains
     * the standard permission request and, on error, ends the download.
     */
    private void getUserPermission(final int uid, final String Token, String serviceURL, final DataSource datasource, final String username, final ResultReceiver receiver, final Bundle bundle, final int downloadtype) {

        String url = serviceURL + "/Home/GetOffLinePermissions?Token=" + Token;

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray array) {
                        // In type 1 the standard permission request is queued first, before
                        // parsing, because only this callback queues it for that type; in type 0
                        // onStartCommand has already queued it.
                        if (downloadtype == 1) {
                            getStandardPermission(uid, Token, serviceURL, datasource, username, receiver, bundle, downloadtype);
                        }
                        Type listType = new TypeToken<List<UserPermissionResponse>>() {
                        }.getType();
                        // Gson maps the response array to UserPermissionResponse objects through
                        // the generic list type captured by TypeToken.
                        List<UserPermissionResponse> userPermissions = new Gson().fromJson(array.toString(), listType);
                        for (UserPermissionResponse perm : userPermissions) {
                            if (!perm.isIsDeleted()) {
                                if (perm.isChecked()) {
                                    // Only leaf permissions are stored; parent, unchecked and
                                    // deleted entries are skipped.
                                    if (!perm.isHasChildren()) {

                                        // Each text field is stored as "" when it is null or the
                                        // literal string "null", so the table never receives
                                        // either.
                                        datasource.addUserPermissions(String.valueOf(uid), perm.getPermissionId() != null && (!perm.getPermissionId().equals("null")) ? perm.getPermissionId() : "", perm.getCode() != null && (!perm.getCode().equals("null")) ? perm.getCode() : "", perm.getName() != null && (!perm.getName().equals("null")) ? perm.getName() : "", perm.getDescription() != null && (!perm.getDescription().equals("null")) ? perm.getDescription() : "", perm.getWorkflowElementName() != null && (!perm.getWorkflowElementName().equals("null")) ? perm.getWorkflowElementName() : "", perm.getObjectName() != null && (!perm.getObjectName().equals("null")) ? perm.getObjectName() : "", perm.getWorkflowId() != null && (!perm.getWorkflowId().equals("null")) ? perm.getWorkflowId() : "", perm.getWorkflowElementId() != null && (!perm.getWorkflowElementId().equals("null")) ? perm.getWorkflowElementId() : "");
                                    }
                                }
                            }
                        }
                        if (downloadtype == 1) {
                            SendData(30);
                        } else {
                            SendData(10);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // In type 1 the share is added first, then the download ends as failed.
                        // With the staff list's 40 the total is at most 70 here, since standard
                        // permissions are never queued, so SendData cannot reach 100 before this
                        // end call.
                        if (downloadtype == 1) {
                            SendData(30);
                            endDownload("User data download failed", uid, receiver, username, bundle, 1);
                        } else {
                            SendData(10);
                        }
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);

    }

    /**
     * Fetches standard permissions and stores the same kind of leaf entries as getUserPermission,
     * plus the StandardRolePermission value. Its share is 10 in type 0 and 30 in type 1; its error
     * callback reports the share but never ends the download.
     */
    private void getStandardPermission(final int uid, final String Token, String serviceURL, final DataSource datasource, final String username, final ResultReceiver receiver, final Bundle bundle, final int downloadtype) {

        String url = serviceURL + "/Home/GetOffLineStandardPermissions?Token=" + Token;

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray array) {
                        Type listType = new TypeToken<List<UserPermissionResponse>>() {
                        }.getType();
                        List<UserPermissionResponse> userPermissions = new Gson().fromJson(array.toString(), listType);

                        for (UserPermissionResponse perm : userPermissions) {
                            if (!perm.isIsDeleted()) {
                                if (perm.isChecked()) {
                                    if (!perm.isHasChildren()) {
                                        // The same rule, null or "null" becomes "", applies to all
                                        // nine fields, including StandardRolePermission.
                                        datasource.addStandardPermissions(String.valueOf(uid), perm.getPermissionId() != null && (!perm.getPermissionId().equals("null")) ? perm.getPermissionId() : "", perm.getCode() != null && (!perm.getCode().equals("null")) ? perm.getCode() : "", perm.getName() != null && (!perm.getName().equals("null")) ? perm.getName() : "", perm.getDescription() != null && (!perm.getDescription().equals("null")) ? perm.getDescription() : "", perm.getWorkflowElementName() != null && (!perm.getWorkflowElementName().equals("null")) ? perm.getWorkflowElementName() : "", perm.getObjectName() != null && (!perm.getObjectName().equals("null")) ? perm.getObjectName() : "", perm.getWorkflowId() != null && (!perm.getWorkflowId().equals("null")) ? perm.getWorkflowId() : "", perm.getWorkflowElementId() != null && (!perm.getWorkflowElementId().equals("null")) ? perm.getWorkflowElementId() : "", perm.getStandardRolePermission() != null && (!perm.getStandardRolePermission().equals("null")) ? perm.getStandardRolePermission() : "");
                                    }
                                }
                            }
                        }
                        if (downloadtype == 1) {
                            SendData(30);
                        } else {
                            SendData(10);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (downloadtype == 1) {
                            SendData(30);
                        } else {
                            SendData(10);
                        }
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);

    }

    /**
     * Stores one row per custom table, named by CustomTableName, holding the object's JSON; share
     * 5.
     */
    private void getCustomObjectDetails(final int uid, final String Token, String serviceURL, final DataSource datasource) {
        String url = serviceURL + "/Home/GetOfflineCustomTableDetails?Token=" + Token;
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray array) {
                        try {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                // put adds or replaces the object's "Data" key with the string
                                // "[]" before the object is serialized, so the stored JSON never
                                // carries the server's Data value.
                                datasource.addCustomTables(uid, object.getString("CustomTableName"), object.put("Data", "[]").toString());
                            }
                            SendData(5);
                        } catch (JSONException e) {
                            SendData(5);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SendData(5);
                        if (error instanceof TimeoutError) {
                        }
                    }
                });

        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Stores one decision row per element with its list item, object definition, object and
     * workflow element ids; share 5.
     */
    private void getDecisionObjectDetails(final int uid, final String Token, String serviceURL, final DataSource datasource) {
        String url = serviceURL + "/Home/GetWorkflowElementDataDecisions?Token=" + Token;
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray array) {
                        try {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                datasource.addDecisionObjectDetails(uid, object.getString("ListItemId"), object.getString("ObjectDefinitionId"), object.getString("ObjectId"), object.getString("WorkFlowElmentId"));
                            }
                            SendData(5);
                        } catch (JSONException e) {
                            SendData(5);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SendData(5);
                        if (error instanceof TimeoutError) {
                        }
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Reads the Location properties from the response object's "Data" array and stores name,
     * integer id and both coordinates as text; share 5. Any exception, such as a missing key or a
     * non-integer PropertyId, stops the loop with earlier rows kept.
     */
    private void getLocations(final int uid, final String Token, String serviceURL, final DataSource datasource) {
        String url = serviceURL + "/Home/GePropertyListByPropertyType?propertyType=Location&Token=" + Token;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object) {
                        try {
                            // A missing "Data" array throws before any row is written; the catch
                            // still reports the share.
                            JSONArray data = object.getJSONArray("Data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.getJSONObject(i);
                                datasource.addLocations(uid, obj.getString("PropertyName"), obj.getInt("PropertyId"), obj.getString("IncidentLocationLongitude"), obj.getString("IncidentLocationLatitude"));
                            }
                            SendData(5);
                        } catch (Exception e) {
                            SendData(5);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SendData(5);
                        if (error instanceof TimeoutError) {
                        }
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Stores incident categories from a top-level array, each with its name, integer id and
     * incident type id as text; share 5.
     */
    private void getCategories(final int uid, final String Token, String serviceURL, final DataSource datasource) {
        String url = serviceURL + "/Home/GetOffLineCategoryListByPropertyType?propertyType=IncidentOffLineCategory&Token=" + Token;
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray array) {
                        try {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                datasource.addCategories(uid, (object.getString("PropertyName")), (object.getInt("PropertyId")), object.getString("IncidentTypeId"));
                            }
                            SendData(5);
                        } catch (Exception e) {
                            SendData(5);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SendData(5);
                        if (error instanceof TimeoutError) {
                        }
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Stores org structure nodes with parent id, node id and name, all read as strings; share 5.
     * Only a JSONException is caught here.
     */
    private void getOrgStructure(final int uid, final String Token, String serviceURL, final DataSource datasource) {
        String url = serviceURL + "/Home/GePropertyListByPropertyType?propertyType=OrgStructure&Token=" + Token;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object) {
                        try {
                            JSONArray data = object.getJSONArray("Data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.getJSONObject(i);
                                datasource.addOrgStructure(uid, obj.getString("ParentId"), obj.getString("OrgStructureId"), obj.getString("PropertyName"));
                            }
                            SendData(5);
                        } catch (JSONException e) {
                            SendData(5);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SendData(5);
                        if (error instanceof TimeoutError) {
                        }
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Stores the whole risk analysis response as one JSON string; share 5.
     */
    private void getRiskAnalysis(final int uid, final String Token, String serviceURL, final DataSource datasource) {
        // XId, XName, YId and YName are sent as empty query values.
        String url = serviceURL + "/Home/GetRiskAnalysisViewModel?XId=&XName=&YId=&YName=&Token=" + Token;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object) {
                        datasource.addRiskAnalysis(uid, object.toString());
                        SendData(5);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SendData(5);
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Stores incident types from the response's "Data" array; share 5.
     */
    private void getIncidentTypes(final int uid, final String Token, String serviceURL, final DataSource datasource) {
        String url = serviceURL + "/Home/GetIncidentTypesBasedOnPermission?Token=" + Token;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object) {
                        try {
                            JSONArray data = object.getJSONArray("Data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.getJSONObject(i);
                                // Only entries with VisibleInAddButton true are stored; a missing
                                // or non-boolean value throws and ends the loop, with earlier rows
                                // kept.
                                if (obj.getBoolean("VisibleInAddButton")) {
                                    datasource.addIncidentTypes(uid, obj.getInt("PropertyId"), obj.getString("PropertyName"));
                                }
                            }
                            SendData(5);
                        } catch (Exception e) {
                            SendData(5);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SendData(5);
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Stores the whole incident details response as one row with incident id "0", matching
     * incidentId=0 in the query, and type "IncidentObject"; share 5.
     */
    private void getNewIncident(final int uid, final String Token, String serviceURL, final DataSource datasource) {
        String url = serviceURL + "/Home/GetIncidentDetails?hasSignOff=True&incidentId=0&IsIncidentAccessible=True&StaffId=&WorkflowElementDataId=0&Token=" + Token;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        datasource.addIncidentDetails("0", String.valueOf(uid),
                                response.toString(), "IncidentObject", 0, 0, "");

                        SendData(5);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SendData(5);
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Fetches one page of staff entries and recurses for the next, so the staff list is a chain of
     * sequential requests. The chain reports its share, 20 in type 0 and 40 otherwise, only once:
     * after the last page or at the first failure.
     */
    private void getStaffList(final int uid, final String Token, int PageIndex, String serviceURL, final DataSource datasource, final int downloadtype) {
        // PageIndex starts at 0 from onStartCommand; the page size comes from the dropdown_pagsize
        // resource.
        String url = serviceURL + "/Home/GePropertyListByPropertyType?propertyType=Staff&SearchString=&PageIndex=" + PageIndex + "&PageSize=" + getResources().getInteger(R.integer.dropdown_pagsize) + "&Token=" + Token;
        // A one-element array lets the callback update the page index captured from this call.
        final int[] pageIndex = {PageIndex};
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject object) {
                        try {
                            // Integer division gives the highest page index to request. Example
                            // with page size 100: RecordCount 250 gives count 2, so pages 0, 1 and
                            // 2 are fetched; RecordCount 200 also gives 2, so page 2 is still
                            // requested.
                            int count = object.getInt("RecordCount") / getResources().getInteger(R.integer.dropdown_pagsize);
                            for (int i = 0; i < object.getJSONArray("Data").length(); i++) {
                                JSONObject obj = object.getJSONArray("Data").getJSONObject(i);
                                datasource.addStaffList(uid, obj.getString("StaffId"), obj.getString("PropertyName"));
                            }
                            // Fetch the next page until all records are stored
                            if (count > pageIndex[0]) {
                                // The next page starts a fresh request with its own array; this
                                // callback then returns without reporting, so the share is added
                                // once per chain.
                                pageIndex[0] = pageIndex[0] + 1;
                                getStaffList(uid, Token, pageIndex[0], serviceURL, datasource, downloadtype);
                            } else {
                                if (downloadtype == 1) {
                                    SendData(40);
                                } else {
                                    SendData(20);
                                }
                            }
                        } catch (Exception e) {
                            // A bad page, such as one with a missing key, stops the chain; rows
                            // from earlier pages stay stored and the share is still reported.
                            if (downloadtype == 1) {
                                SendData(40);
                            } else {
                                SendData(20);
                            }
                            Log.d("", "");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error on any page also ends the chain, with the share reported
                        // once.
                        if (downloadtype == 1) {
                            SendData(40);
                        } else {
                            SendData(20);
                        }
                        Log.d("", "");
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Stores every list item with name, integer id, selected flag, parent list item id and type
     * name; share 5.
     */
    private void getAllListItems(final int uid, final String Token, String serviceURL, final DataSource datasource) {
        String url = serviceURL + "/Home/GetAllListItems?Token=" + Token;
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray array) {
                        try {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                // IsSelected defaults to false when absent; the other keys are
                                // required, and a missing one ends the loop with earlier rows
                                // kept.
                                datasource.addListItems(uid, object.getString("PropertyName"), object.getInt("PropertyId"), object.has("IsSelected") ? object.getBoolean("IsSelected") : false, object.getString("ParentListItemId"), object.getString("ListItemTypeName"));
                            }
                            SendData(5);
                        } catch (Exception e) {
                            SendData(5);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SendData(5);
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Stores each prepopulated default field with its name, object definition id and list item id,
     * plus the whole object as JSON; share 5.
     */
    private void getAllPrePopulateDefaultFieldData(final int uid, final String Token, String serviceURL, final DataSource datasource) {
        String url = serviceURL + "/Home/GetAllPrePopulateDefaultFieldData?Token=" + Token;
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray array) {
                        try {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                datasource.addPrePopulatedFields(uid, object.getString("Name"), object.getInt("ObjectDefinitionId"), object.getInt("ListItemId"), object.toString());
                            }
                            SendData(5);

                        } catch (Exception e) {
                            SendData(5);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SendData(5);
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Binding is not supported: the service runs only through start commands and reports back
     * through the ResultReceiver.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Adds to the overall progress; the download is finished once it reaches 100
    private void SendData(int progress) {
        // The check below uses exact equality. Example for type 1: staff list 40, then user
        // permissions 70, then standard permissions 100, which calls endDownload with the success
        // message and code 1. In type 0, the fourteen shares (20, three of 10, ten of 5) reach 100
        // with whichever arrives last.
        intProgress = intProgress + progress;

        // Progress still accumulates when no receiver or bundle is present, but then no progress
        // message is sent; the completion check at 100 takes place either way.
        if (receiver != null) {
            // Code 3 carries the running total in the bundle's "progress" key.
            if (bundle != null) {
                bundle.putInt("progress", intProgress);
                receiver.send(3, bundle);
            }
        }
        // Reaching 100 after a failure still calls endDownload, which returns early, so the
        // failure remains the reported end.
        if (intProgress == 100) {
            endDownload(downloadtype == 1 ? "User data downloaded successfully" : "Offline data downloaded successfully", uid, receiver, username, bundle, 1);
        }
    }

    /**
     * Builds the silent foreground notification, titled by download type with the username as
     * text, then promotes the service to the foreground.
     */
    private void startForegroundNotification(Intent intent, int uid, String username, int downloadtype) {

        String title;
        // Types 0 and 1 have their own titles; any other value gets the third title, though
        // onStartCommand stops such starts right after showing it.
        if (downloadtype == 0) {
            title = "Downloading offline data...";
        } else if (downloadtype == 1) {
            title = "Downloading user data...";
        } else {
            title = "Downloading staff data...";
        }
        // Tapping the notification starts an activity with the same intent that started this
        // service, using request code 0 and no flags.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Notification notification =
                new NotificationCompat.Builder(getApplicationContext(), getResources().getString(R.string.ChannelIdForground))
                        .setContentTitle(title)
                        .setContentText(username)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setNotificationSilent()
                        .setContentIntent(pendingIntent)
                        .build();
        // The id is uid + 3000, so each user has one foreground notification id, distinct from the
        // uid + 4000 id of the final notice.
        startForeground(uid + 3000, notification);
    }

    /**
     * Called from SendData at 100 with code 1, and from the offline data and user permission error
     * callbacks with codes 2 and 1; the message chosen by the caller becomes the text of the final
     * notice.
     */
    private void endDownload(String msg, int uid, ResultReceiver receiver, String username, Bundle bundle, int resultCode) {
        // Only the first end of a download is reported: a failure stays reported when the other
        // requests complete after it.
        if (ended) {
            return;
        }
        ended = true;
        // This removes the foreground notification, posts a separate notice with the message and
        // stops the service.
        stopForeground(true);
        // The channel comes from the ChannelIdNotification resource and the id is uid + 4000,
        // different from the foreground id, so the notice is not the one stopForeground just
        // removed.
        CommonUtils.getInstance().createNotification(msg, this, uid + 4000, getResources().getString(R.string.ChannelIdNotification), username);
        if (receiver != null) {
            // The bundle still holds the last progress total when the end code is sent.
            receiver.send(resultCode, bundle);
        }
        // Nothing here cancels queued requests; their callbacks can still run and call SendData,
        // whose end call then returns early.
        stopSelf();
    }

}
