/*
 * Shows a paged list of the signed-in user's incidents, fetched from the configured service and
 * loaded further as the user scrolls. Fetching happens in two places, onCreate for the first page
 * and a scroll listener for later pages; both set the shared obj and url fields and then call
 * callAPI. callAPI posts that request through Volley and passes any JSON reply to
 * getIncidentRegister, which turns each row into a map for the adapter and advances page. page,
 * recordCount and loadedPages together decide whether another page may be requested, and a failed
 * or empty reply removes the page from loadedPages so it can be fetched again. Navigation-drawer
 * choices, pull-to-refresh and onRestart leave or relaunch this screen.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvato.sahanarunalu.ims_androidmobileapplication.AppController;
import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters.MyIncident_RecycleView_Adapter;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that lists the user's incidents, and also receives drawer item selections and network
 * change callbacks from IMSBroadcastReceiver.
 */
public class MyIncident_Activity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,IMSBroadcastReceiver.ConnectivityReceiverListener{

    private SessionManager session;
    /**
     * LoggedUser supplies Token, Uid, ImageString, Position, Salutation and IsOfflineUser;
     * UserSettings supplies ServiceURL. Both are read from the session.
     */
    private HashMap<String, String> LoggedUser,UserSettings;

    private CoordinatorLayout coordinatorLayout;

    /**
     * JSON keys read from each row of the reply's Data array; most of them are also reused as keys
     * in the map built for each incident.
     */
    private String TAG_INCIDENT_ID = "IncidentId";
    private String TAG_INCIDENT_CODE = "IncidentCode";
    private String TAG_INCIDENT_TITLE = "IncidentTitle";
    private final String TAG_INCIDENT_DESCRIPTION = "IncidentDescription";
    private final String TAG_INCIDENT_DUEDATE = "InvestigationDueDate";
    private final String TAG_INCIDENT_LOCATION_ID = "IncidentLocationId";
    private final String TAG_INCIDENT_LOCATION_NAME = "IncidentLocationName";
    private final String TAG_INCIDENT_PRIORITY_ID = "IncidentPriorityId";
    private final String TAG_INCIDENT_PRIORITY_NAME = "IncidentPriorityName";
    private final String TAG_INCIDENT_COLOR_CODE = "IncidentPriorityColour";
    private final String TAG_INCIDENT_SEVERITY_ID = "IncidentSeverityId";
    private final String TAG_INCIDENT_SEVERITY_NAME = "IncidentSeverityName";
    private final String TAG_INCIDENT_SEVERITY_COLOR_CODE = "IncidentSeverityColour";
    private final String TAG_INCIDENT_TYPE_ID = "IncidentTypeId";
    private final String TAG_INCIDENT_TYPE_NAME = "IncidentTypeName";
    private final String TAG_REPORTED_DATE = "ReportDateString";
    private final String TAG_STATUS = "Status";
    private final String TAG_CURRENT_PHASE_ID = "CurrentPhaseId";

    private RecyclerView rv;
    private LinearLayoutManager llm;
    private ProgressDialog pDialog;
    /**
     * Backing list for the adapter. Each page appends to it, so the adapter made for page 1 sees
     * every later row.
     */
    private ArrayList<HashMap<String, String>> incidentList = new ArrayList<HashMap<String, String>>();
    private MyIncident_RecycleView_Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DataSource datasource;
    /**
     * Request body and target address for the next callAPI call. Callers must set both first,
     * because callAPI reads these fields rather than taking parameters.
     */
    private JSONObject obj;
    private String url = "";
    private int totalItemCount;
    /**
     * Filled in on each scroll, then compared with totalItemCount to tell whether the last row is
     * on screen.
     */
    private int lastVisibleItem = -1 ;
    /**
     * page is the next page to request; it starts at 1 and only moves on when a reply has rows.
     * recordCount is the total reported by the service and bounds how far scrolling can page.
     */
    private int page = 1,recordCount;
    /**
     * Page size used by the scroll requests and by the recordCount bound. Page size 10 gives rows
     * 1 to 10 on page 1 and rows 11 to 20 on page 2.
     */
    private static int pItems = 10;
    private String serviceURL = "";
    /**
     * Pages already requested, so repeated scroll events for the same position do not send
     * duplicate requests. A page is removed again on error or on an empty reply.
     */
    private ArrayList<Integer> loadedPages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // checkLogin runs before the layout is set, so the session check happens before any user
        // data is read below.
        super.onCreate(savedInstanceState);
        session = new SessionManager(getApplicationContext());
        session.checkLogin();
        setContentView(R.layout.incidentregister_activity_layout);

        LoggedUser = session.getUserDetails();
        UserSettings = session.getUserSettings();
        // Base address of the service; "/Home/GetQuickUpdateInfo" is appended to it for each
        // request.
        serviceURL = UserSettings.get("ServiceURL");

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        datasource = new DataSource(MyIncident_Activity.this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("My Incidents");
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.NavigationDrawerOpen, R.string.NavigationDrawerClose);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);

        ImageView ivUserImage = headerView.findViewById(R.id.ivUserImage);
        // The profile picture is stored as Base64 text. An empty string leaves the header's
        // default image in place; otherwise the bytes are decoded into a bitmap.
        String imageString = LoggedUser.get("ImageString");
        if (!imageString.equals("")){
            byte[] decodedString = Base64.decode(imageString.getBytes(), Base64.DEFAULT);
            ivUserImage.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
        }

        TextView headerLabel = headerView.findViewById(R.id.tvPosition);
        headerLabel.setText(LoggedUser.get("Position"));

        headerLabel = headerView.findViewById(R.id.tvSalutation);
        headerLabel.setText(LoggedUser.get("Salutation"));

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        // Pull-to-refresh reloads by relaunching this activity with its own intent and finishing
        // the current one, so the list and paging state start again from page 1.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh() {
                if (IMSBroadcastReceiver.isConnected()){
                    Intent intent = getIntent();
                    startActivity(intent);
                    finish();
                }else{
                    // With no connection, nothing is reloaded, so the spinner is stopped here or
                    // it would keep spinning.
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        rv= findViewById(R.id.rv);
        llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        rv.setHasFixedSize(true);
        // Infinite scroll: a request for the next page goes out only when connected, not
        // refreshing, the page has not been requested yet, more records remain, and the last row
        // is visible.
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (IMSBroadcastReceiver.isConnected()){
                    if (!swipeRefreshLayout.isRefreshing()){
                        totalItemCount = llm.getItemCount();
                        lastVisibleItem = llm.findLastVisibleItemPosition();

                        if (!loadedPages.contains(page)) {

                            // More records remain while recordCount exceeds the rows already
                            // covered. With recordCount 25 and pItems 10: page 2 gives 25 > 10 and
                            // page 3 gives 25 > 20, so both load; page 4 gives 25 > 30, so paging
                            // stops.
                            if (recordCount > ((page-1) * pItems)) {

                                // llm.getItemCount() counts the adapter's rows. The request fires
                                // only when the last visible position is the final index, for
                                // example position 9 of 10 rows.
                                if (lastVisibleItem == (totalItemCount - 1)) {

                                    // The settings are read again here, so a service address
                                    // changed since onCreate is used for later pages.
                                    UserSettings = session.getUserSettings();
                                    serviceURL = UserSettings.get("ServiceURL");

                                    try {
                                        obj = new JSONObject();
                                        url = serviceURL+"/Home/GetQuickUpdateInfo";
                                        obj.put("QuickUpdateType", "MyIncident");
                                        // Unlike the first request, page number and page size are
                                        // sent as numbers here, and no progress dialog is shown;
                                        // the rows simply append below.
                                        obj.put("Page",page);
                                        obj.put("PageSize",pItems);
                                        obj.put("RecordCount","0");
                                        obj.put("Token", LoggedUser.get("Token"));

                                        // The page is marked before the request goes out. Further
                                        // scroll events therefore skip it while the reply is still
                                        // pending.
                                        loadedPages.add(page);

                                        callAPI();

                                    } catch (JSONException e) {
                                        showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                                    }
                                }

                            }

                        }

                    }
                }
            }
        });

        // Offline, no first request is sent and the list stays empty. Nothing else here loads rows
        // from local storage.
        if (IMSBroadcastReceiver.isConnected()){
            try {
                obj = new JSONObject();
                url = serviceURL+"/Home/GetQuickUpdateInfo";
                obj.put("QuickUpdateType", "MyIncident");
                // Page 1 with size 10, matching the initial values of page and pItems.
                obj.put("Page","1");
                obj.put("PageSize","10");
                obj.put("RecordCount","0");
                obj.put("Token", LoggedUser.get("Token"));

                // Clears any marks left from earlier, then marks page 1, so the scroll listener
                // cannot request it a second time.
                loadedPages.clear();
                loadedPages.add(page);
                showPDialog();
                callAPI();

            } catch (JSONException e) {
                showSnackBar(coordinatorLayout, "Error, please contact administrator.");
            }
        }
    }

    /**
     * Sends obj to url as a POST on the shared Volley queue from AppController. The listener
     * callbacks handle both outcomes, and the page field still holds the page that was requested.
     */
    private void callAPI(){
        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, obj,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        getIncidentRegister(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // A failed page is un-marked so the next qualifying scroll event can retry it.
                // page was not advanced, so it still names the failed page.
                if (loadedPages.contains(page)){
                    loadedPages.remove(Integer.valueOf(page));
                }

                hidePDialog();
                swipeRefreshLayout.setRefreshing(false);

                // Error messages are shown only while connected; offline, the connectivity
                // snackbar from showSnack covers it.
                if (IMSBroadcastReceiver.isConnected()) {
                    if (error instanceof TimeoutError) {
                        showSnackBar(coordinatorLayout, "Timeout error, please try again later.");
                    } else {
                        showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                    }
                }
            }
        });

        // Timeout comes from the InitialTimeOut resource, and Volley's default retry count and
        // backoff multiplier are kept.
        int socketTimeout = getResources().getInteger(R.integer.InitialTimeOut);
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        jsonObjReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Parses one page of results. It updates recordCount, stores each raw row locally, normalises
     * the fields into maps for the list, then either advances page or un-marks it. A JSONException
     * un-marks the page and reports an error.
     */
    private void getIncidentRegister(JSONObject response) {
        if (response != null) {
            try {
                // org.json returns the text "null" for a JSON null, so recordCount is updated only
                // when the service sent a real value. Otherwise it keeps its previous value, which
                // starts at 0.
                if (!response.getString("RecordCount").equals("null") && !response.getString("RecordCount").equals("")){
                    recordCount = response.getInt("RecordCount");
                }

                JSONArray dataarray = response.getJSONArray("Data");
                // An empty Data array ends paging for now: the page is un-marked and, on page 1,
                // the user is told there are no incidents.
                if (dataarray.length() != 0) {

                    // If the spinner is still showing when rows arrive, the old rows are dropped
                    // first, so this reply replaces the list instead of adding to it.
                    if (swipeRefreshLayout.isRefreshing()){
                        incidentList.clear();
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    boolean hasRows = false;
                    for (int i = 0; i < dataarray.length(); i++) {
                        JSONObject c = dataarray.getJSONObject(i);

                        // Each field read with getString turns a JSON null into "null", which is
                        // replaced by an empty string. A missing key throws JSONException and
                        // aborts the whole page.
                        String SIncidentId = c.getString(TAG_INCIDENT_ID);
                        if (SIncidentId.equals("null")) {
                            SIncidentId = "";
                        }

                        // save data to local database
                        if (IMSBroadcastReceiver.isConnected()){
                            // The raw row JSON is passed to datasource.addRegisters, tagged with
                            // the user's Uid, the incident id and the "MyIncidentRegister" kind,
                            // and only while connected.
                            datasource.addRegisters(LoggedUser.get("Uid"),SIncidentId,"MyIncidentRegister",c.toString());
                        }

                        String SIncidentCode = c.getString(TAG_INCIDENT_CODE);
                        if (SIncidentCode.equals("null")) {
                            SIncidentCode = "";
                        }

                        String SIncidentTitle = c.getString(TAG_INCIDENT_TITLE);
                        if (SIncidentTitle.equals("null")) {
                            SIncidentTitle = "";
                        }
                        // Title and description are cut to 100 characters for the list row.
                        SIncidentTitle = limitString(SIncidentTitle,100);

                        String SIncidentDescription = c.getString(TAG_INCIDENT_DESCRIPTION);
                        if (SIncidentDescription.equals("null")) {
                            SIncidentDescription = "";
                        }
                        SIncidentDescription = limitString(SIncidentDescription,100);

                        String SIncidentDueDate = c.getString(TAG_INCIDENT_DUEDATE);
                        if (SIncidentDueDate.equals("null")) {
                            SIncidentDueDate = "";
                        }

                        String SIncidentLocationId = c.getString(TAG_INCIDENT_LOCATION_ID);
                        if (SIncidentLocationId.equals("null")) {
                            SIncidentLocationId = "";
                        }

                        String SIncidentLocationName = c.getString(TAG_INCIDENT_LOCATION_NAME);
                        if (SIncidentLocationName.equals("null")) {
                            SIncidentLocationName = "";
                        }

                        String SIncidentPriorityId = c.getString(TAG_INCIDENT_PRIORITY_ID);
                        if (SIncidentPriorityId.equals("null")) {
                            SIncidentPriorityId = "";
                        }

                        String SIncidentPriorityName = c.getString(TAG_INCIDENT_PRIORITY_NAME);
                        if (SIncidentPriorityName.equals("null")) {
                            SIncidentPriorityName = "";
                        }

                        String SIncidentPriorityColourCode = c.getString(TAG_INCIDENT_COLOR_CODE);

                        String SIncidentSeverityId = c.getString(TAG_INCIDENT_SEVERITY_ID);
                        if (SIncidentSeverityId.equals("null")) {
                            SIncidentSeverityId = "";
                        }

                        String SIncidentSeverityName = c.getString(TAG_INCIDENT_SEVERITY_NAME);
                        if (SIncidentSeverityName.equals("null")) {
                            SIncidentSeverityName = "";
                        }

                        String SIncidentSeverityColourCode = c.getString(TAG_INCIDENT_SEVERITY_COLOR_CODE);

                        String SIncidentTypeId = c.getString(TAG_INCIDENT_TYPE_ID);
                        if (SIncidentTypeId.equals("null")) {
                            SIncidentTypeId = "";
                        }

                        String SIncidentTypeName = c.getString(TAG_INCIDENT_TYPE_NAME);
                        if (SIncidentTypeName.equals("null")) {
                            SIncidentTypeName = "";
                        }

                        // the service sends the reported date under a different key than the one stored in the list
                        String SReportedDateString = c.getString("ReportedDateString");
                        if (SReportedDateString.equals("null")) {
                            SReportedDateString = "";
                        }

                        Integer targetDateformat = 6;
                        // The service's date text is reformatted by CommonUtils.getOutDateString
                        // before it is placed in the row map.
                        SReportedDateString = CommonUtils.getInstance().getOutDateString(this,targetDateformat, SReportedDateString);

                        String SStatus = c.getString(TAG_STATUS);
                        if (SStatus.equals("null")) {
                            SStatus = "";
                        }

                        String SCurrentPhaseId = c.getString(TAG_CURRENT_PHASE_ID);
                        if (SCurrentPhaseId.equals("null")) {
                            SCurrentPhaseId = "";
                        }

                        // These keys are the ones the adapter reads. The reported date is stored
                        // under ReportDateString, the value of TAG_REPORTED_DATE.
                        HashMap<String, String> incidents = new HashMap<String, String>();
                        incidents.put("IncidentId", SIncidentId);
                        incidents.put("IncidentCode", SIncidentCode);
                        incidents.put("IncidentTitle", SIncidentTitle);
                        incidents.put("IncidentDescription", SIncidentDescription);
                        incidents.put("InvestigationDueDate", SIncidentDueDate);
                        incidents.put("IncidentLocationId", SIncidentLocationId);
                        incidents.put("IncidentLocationName", SIncidentLocationName);
                        incidents.put("IncidentPriorityId", SIncidentPriorityId);
                        incidents.put("IncidentPriorityName", SIncidentPriorityName);
                        incidents.put("IncidentPriorityColour", SIncidentPriorityColourCode);
                        incidents.put("IncidentSeverityId", SIncidentSeverityId);
                        incidents.put("IncidentSeverityName", SIncidentSeverityName);
                        incidents.put("IncidentSeverityColour", SIncidentSeverityColourCode);
                        incidents.put("IncidentTypeId", SIncidentTypeId);
                        incidents.put("IncidentTypeName", SIncidentTypeName);
                        incidents.put("ReportDateString", SReportedDateString);
                        incidents.put("Status", SStatus);
                        incidents.put("CurrentPhaseId", SCurrentPhaseId);

                        // adding incident to incident list
                        if (!incidents.isEmpty()) {
                            incidentList.add(incidents);
                            hasRows = true;
                        }

                    }

                    // hasRows is set only inside the row loop, and page is advanced only when at
                    // least one row was added.
                    if(hasRows){
                        // The adapter is created and attached only for the first page. Later pages
                        // reuse it and rely on notifyDataSetChanged to show the new rows.
                        if (page==1){
                            adapter = new MyIncident_RecycleView_Adapter(incidentList);
                            rv.setAdapter(adapter);
                        }
                        adapter.notifyDataSetChanged();
                        // With page now one higher, the scroll listener's recordCount bound and
                        // loadedPages check apply to the next page.
                        page++;
                    }else{
                        if (loadedPages.contains(page)){
                            loadedPages.remove(Integer.valueOf(page));
                        }
                    }

                    hidePDialog();
                    swipeRefreshLayout.setRefreshing(false);

                } else {
                    if (loadedPages.contains(page)){
                        loadedPages.remove(Integer.valueOf(page));
                    }

                    hidePDialog();
                    swipeRefreshLayout.setRefreshing(false);

                    // The empty message is limited to page 1, because an empty later page just
                    // means the list has run out.
                    if (page==1){
                        showSnackBar(coordinatorLayout, "There are no incidents.");
                    }

                }

            } catch (JSONException e) {
                // Malformed JSON un-marks the page, closes the dialog and spinner, and shows a
                // generic error.
                if (loadedPages.contains(page)){
                    loadedPages.remove(Integer.valueOf(page));
                }

                hidePDialog();
                swipeRefreshLayout.setRefreshing(false);
                showSnackBar(coordinatorLayout, "Error, please contact administrator.");
            }
        }
    }

    /**
     * Shortens text to pLength characters plus "..." once it reaches pLength. A 120-character
     * title becomes its first 100 characters and "..."; a 100-character title stays whole but
     * still gains "..." (103 characters). Empty or null input is returned as is.
     */
    public String limitString(String pString, int pLength){
        if (!TextUtils.isEmpty(pString)){
            if (pString.length()>=pLength){
                pString = pString.substring(0, pLength) + "...";
            }
        }
        return pString;
    }

    /**
     * The dialog is not cancelable, so the user waits until hidePDialog runs from a reply or error
     * callback. Only the first request in onCreate shows it.
     */
    private void showPDialog() {
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading, Please wait...");
        pDialog.show();
    }

    /**
     * The field is nulled after dismissing, so later calls from paging callbacks do nothing.
     */
    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does it leave the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onRestart() {
        // When connected, coming back to this screen relaunches it so the list is fetched fresh.
        // Offline, the existing rows stay.
        if (IMSBroadcastReceiver.isConnected()){
            Intent intent = getIntent();
            startActivity(intent);
            finish();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }

        // The drawer is closed before the activity's normal restart processing runs.
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Resume handling for the drawer and this activity is delegated to
        // CommonUtils.onActivityResume.
        CommonUtils.getInstance().onActivityResume(this,drawer,MyIncident_Activity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Most destinations open only while connected. Home, Support and Settings also open for a
        // user whose IsOfflineUser value is "true"; Boolean.valueOf gives false for any other text
        // or null. FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance further down the back
        // stack.
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))){
            Intent intent = new Intent(getApplicationContext(), Home_Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            }
        } else if (id == R.id.nav_incidentregister) {
            if (IMSBroadcastReceiver.isConnected()){
            Intent intent = new Intent(getApplicationContext(), MultipleRegisters_Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            }
        } else if (id == R.id.nav_newincident) {
            // A new incident is started through CommonUtils.SelectIncidentType with the user's id,
            // service address, token and offline flag, and is not gated on connectivity here.
            String mUid = LoggedUser.get("Uid");
            String mServiceURL = serviceURL;
            String mToken = LoggedUser.get("Token");
            Boolean isofflineuser = Boolean.valueOf(LoggedUser.get("IsOfflineUser"));

            CommonUtils.getInstance().SelectIncidentType(MyIncident_Activity.this, datasource, mUid, mServiceURL, mToken, isofflineuser);

        } else if (id == R.id.nav_myincidents) {
            // Choosing this same screen opens MyIncident_Activity again with
            // FLAG_ACTIVITY_CLEAR_TOP.
            if (IMSBroadcastReceiver.isConnected()){
            Intent intent = new Intent(getApplicationContext(), MyIncident_Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            }
        } else if (id == R.id.nav_myactions) {
            if (IMSBroadcastReceiver.isConnected()){
                Intent intent = new Intent(getApplicationContext(), MyAction_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_myapprovals) {
            if (IMSBroadcastReceiver.isConnected()){
                Intent intent = new Intent(getApplicationContext(), MyPendingApproval_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_myinvestigations) {
            if (IMSBroadcastReceiver.isConnected()){
                Intent intent = new Intent(getApplicationContext(), MyInvestigation_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_reporting) {
            if (IMSBroadcastReceiver.isConnected()){
                Intent intent = new Intent(getApplicationContext(), Report_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_support) {
            if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))){
            Intent intent = new Intent(getApplicationContext(), Support_Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            }
        } else if (id == R.id.nav_settings) {
            if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))){
            Intent intent = new Intent(getApplicationContext(), Settings_Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            }
        }else if (id == R.id.nav_logout) {

            // Logout is handed to SessionManager.
            session.logoutUser();

        }

        // The drawer is closed for every choice, including ones skipped for lack of a connection.
        // Returning true marks the item as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        showSnack(isConnected);
    }

    // Showing the status in Snackbar
    private void showSnack(boolean isConnected) {
        String message;
        if (isConnected) {
            message = "Connected to internet, you are working online.";
        } else {
            message = "No internet connection, you are working offline.";
        }

        showSnackBar(coordinatorLayout, message);
    }

}
