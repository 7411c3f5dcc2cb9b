/*
 * Shows the signed-in user's investigations as a list that grows one page at a time. onCreate
 * reads the session, sets up the drawer and the list, builds the first request URL and, when
 * online, fetches page 1. callAPI posts whatever is in the url field through the shared Volley
 * queue and hands the JSON reply to getMyInvestigations. That method stores each record locally,
 * appends display rows to incidentList, rebuilds the adapter and advances page. The scroll
 * listener builds the next page's URL when the last row comes into view, and reloadIndex stops
 * each end-of-list position from asking twice. Pull-to-refresh and onRestart relaunch the
 * activity, so paging starts again from page 1.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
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
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvato.sahanarunalu.ims_androidmobileapplication.AppController;
import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters.MyInvestigation_RecycleView_Adapter;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own drawer item listener and connectivity listener; onNetworkConnectionChanged
 * answers connectivity changes with a snackbar.
 */
public class MyInvestigation_Activity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        IMSBroadcastReceiver.ConnectivityReceiverListener {

    //Login Session Manager Class
    private SessionManager session;
    /**
     * User details and settings read from the session once in onCreate; "Token", "Uid",
     * "IsOfflineUser" and "ServiceURL" are read from these maps later for requests, local storage
     * and menu checks.
     */
    private HashMap<String,String> LoggedUser,UserSettings ;
    /**
     * Set only when the session is not in guest mode; request URLs read the token from LoggedUser
     * directly instead.
     */
    private String Token;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Local store into which getMyInvestigations writes each fetched record while online.
     */
    private DataSource datasource;

    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView rv;
    private ProgressDialog pDialog;
    private MyInvestigation_RecycleView_Adapter adapter;
    /**
     * Layout manager whose item count and visible positions drive the paging decisions in the
     * scroll listener.
     */
    private LinearLayoutManager llm;
    /**
     * Toggled by the scroll listener: at the last row it is forced true, then cleared after the
     * fetch check, so it does not by itself stop repeated checks.
     */
    private boolean loading = true;
    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * Next page to request, starting at 1; it is raised only after a reply adds rows, so a failed
     * or empty fetch leaves it on the same page.
     */
    private int page = 1;
    /**
     * Page size sent as PageSize and also used to work out the scroll target after each later page
     * arrives.
     */
    private static  int pItems = 10;
    /**
     * Request URL shared between the builders and callAPI, which reads it at call time, so it must
     * be set before every call.
     */
    private String url;
    //Check for the added items
    private boolean checkItems = false;
    /**
     * Highest last-visible position that has already triggered a fetch; -1 means none, and the
     * error and offline paths reset it so the same end row can ask again.
     */
    private int reloadIndex=-1;
    //To get the number of visible items
    private int itemsPerPage =-1;
    /**
     * Lets itemsPerPage be measured once, on the first scroll after page 1 has loaded; until then
     * itemsPerPage stays -1.
     */
    private boolean checkVisibleItems = true;

    //Tags
    private static final String TAG_INCIDENT_ID = "IncidentId";
    private static final String TAG_INCIDENT = "Incident";
    private static final String TAG_OBJECT_DATAID = "ObjectDataId";
    private static final String TAG_INVESTIGATION_DUE_DATE="InvestigationDueDateString";
    private static final String TAG_INVESTIGATION_STATUS_ID="InvestigationStatusId";
    private static final String TAG_INVESTIGATION_STATUS="InvestigationStatus";
    private static final String TAG_INVESTIGATION_OVERDUE="InvestigationOverdue";

    private static final String TAG_OBJECT_NAME ="ObjectName" ;
    private static final String TAG_OBJECT_TITLE ="ObjectTitle" ;
    private static final String TAG_HAS_SIGN_OFF ="HasSignOff" ;
    private static final String TAG_WORKFLOW_ELEMENT_DATA_ID ="WorkflowElementDataId" ;
    private static final String TAG_WORKFLOW_ELEMENT_TYPE_NAME ="WorkflowElementTypeName" ;

    //Incident data ArrayList
    private ArrayList<HashMap<String, String>> incidentList = new ArrayList<HashMap<String, String>>() ;

    // Server URL
    private String serviceURL = "";
    /**
     * Starts true and is settled in onCreate from the session's "GuestMode" value.
     */
    private boolean isGuestMode = true;
    @Override

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getApplicationContext()) ;
        setContentView(R.layout.myinvestigation_activity_layout);

        final Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle("My Investigations");

        // Session class instance
        LoggedUser = session.getUserDetails();
        UserSettings = session.getUserSettings();
        // The session keeps flags as strings, so guest mode holds only when "GuestMode" is exactly
        // "true"; that path also has the session run checkLogin.
        if(LoggedUser.get("GuestMode").equals("true")) {
            isGuestMode = true;
            session.checkLogin();
        }else { isGuestMode=false; Token = LoggedUser.get("Token");}
        // Base server address prefixed to every request URL built in this activity.
        serviceURL = UserSettings.get("ServiceURL");
        coordinatorLayout   = findViewById(R.id.coordinatorLayout);
        //Database Source
        datasource = new DataSource(this);
        // In guest mode the drawer gets a toggle, this activity as item listener, and a header
        // filled from the session; otherwise it is locked closed and only a navigation icon is
        // shown.
        if(isGuestMode)
        {
            final DrawerLayout drawer = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.NavigationDrawerOpen, R.string.NavigationDrawerClose);
            drawer.setDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            View headerView = navigationView.getHeaderView(0);
            ImageView userImage = headerView.findViewById(R.id.ivUserImage);

            String EncodedImageString = LoggedUser.get("ImageString");
            // An empty stored image keeps the header's default picture; otherwise the Base64 text
            // is decoded to bytes and then to a bitmap.
            if(!EncodedImageString.equals("")) {
                byte[] decodedString = Base64.decode(EncodedImageString.getBytes(), Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                userImage.setImageBitmap(decodedByte);
            }
            TextView tvPosition = headerView.findViewById(R.id.tvPosition);
            tvPosition.setText(LoggedUser.get("Position"));

            TextView tvSalutation = headerView.findViewById(R.id.tvSalutation);
            tvSalutation.setText(LoggedUser.get("Salutation"));
        }else {
            final DrawerLayout drawer = findViewById(R.id.drawer_layout);
            // Locking closed stops swipes from opening the drawer.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            toolbar.setNavigationIcon(R.drawable.naviation_drawable_icon);
        }
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        // listener to refresh
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // Starting the activity's own intent and finishing this instance discards incidentList
            // and all paging state, so the list reloads from page 1; offline, only the spinner is
            // stopped.
            @Override public void onRefresh() {
                //Reload the activity when online
                if (IMSBroadcastReceiver.isConnected()) {
                    Intent intent = getIntent();
                    startActivity(intent);
                    finish();
                }else swipeRefreshLayout.setRefreshing(false);
            }
        });

        incidentList.clear();
        // The list starts empty here, so the first reply fills it from position 0.
        llm = new LinearLayoutManager(getApplicationContext());
        rv = findViewById(R.id.rv);
        rv.setLayoutManager(llm);
        rv.setHasFixedSize(true);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // After page 1 has loaded, page is 2, so the first scroll measures how many rows
                // fit: last completely visible position plus 2. For example, positions 0 to 4
                // fully shown gives 6.
                if(page==2)
                {
                    if(checkVisibleItems== true)
                    {
                        itemsPerPage = llm.findLastCompletelyVisibleItemPosition()+2;
                        checkVisibleItems=false;
                    }
                }
                // Called when the list is scrolled
                totalItemCount = llm.getItemCount();
                lastVisibleItem = llm.findLastVisibleItemPosition();

                // Together with the next check, reaching the last row always runs the fetch block,
                // since loading is forced true here and cleared after it.
                if(lastVisibleItem ==(totalItemCount-1)  && loading == false){
                    loading=true;
                }
                if (lastVisibleItem == (totalItemCount-1) && loading == true) {
                    // call API
                    if(reloadIndex<llm.findLastVisibleItemPosition()) {
                        reloadIndex= llm.findLastVisibleItemPosition();
                        // Uses the current page, which getMyInvestigations has already advanced
                        // past the last page that loaded.
                        url = serviceURL + "/Home/GetQuickUpdateInfo?Page=" +page+"&PageSize="+pItems+ "&RecordCount=0&QuickUpdateType=MyInvestigation&Token=" + LoggedUser.get("Token");
                        // Logs the URL only up to the token parameter, so the token text is left
                        // out of the log.
                        Log.d("URL2",url.substring(0, url.indexOf("&Token=")));
                        if (IMSBroadcastReceiver.isConnected()) {
                            callAPI();
                        } else {
                            // Nothing was asked, so this row asks again once back online.
                            reloadIndex = -1;
                        }
                    }
                    loading = false;
                }
            }
        });

        // service URL
        url = serviceURL + "/Home/GetQuickUpdateInfo?Page=" +page+"&PageSize="+pItems+ "&RecordCount=0&QuickUpdateType=MyInvestigation&Token=" + LoggedUser.get("Token");

        // The first page is fetched only when online, behind a blocking progress dialog; offline,
        // the list stays empty.
        if (IMSBroadcastReceiver.isConnected())
        {
            showPDialog();
            callAPI();
        }
    }

    private void callAPI()
    {
        // A POST with no body: every parameter travels in the query string of url.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                hidePDialog();
                Log.d("JSONString", response.toString());
                // Parsing, local storage and list rebuilding all happen in getMyInvestigations on
                // the reply.
                getMyInvestigations(response);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidePDialog();
                // The page was not had, so the last row asks for it again.
                reloadIndex = -1;
                // Volley reports a timeout as TimeoutError, which gets its own message; every
                // other failure shows the generic one.
                if (error instanceof TimeoutError) {
                    showSnackBar(coordinatorLayout, "Timeout error, please try again later.");
                } else {
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
            }
        });

        // The timeout comes from the InitialTimeOut integer resource, with Volley's default retry
        // count and backoff multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    //Get My Investigations
    private void getMyInvestigations(JSONObject response){

        // A null reply gets an offline-specific message when there is no connection, and the
        // generic error otherwise.
        if(response!= null) {
            try
            {
                // A missing "Data" key throws JSONException and lands in the catch below, which
                // shows the generic error.
                JSONArray dataArray = response.getJSONArray("Data");
                 // Check for Json array
                if(!dataArray.toString().equals("[]"))
                {
                    for(int i =0; i<dataArray.length(); i++)
                    {
                        JSONObject c = dataArray.getJSONObject(i);
                        // Get strings
                        String incidentId = c.getString(TAG_INCIDENT_ID);
                        // getString returns the text "null" for a JSON null, so each field maps
                        // that back to an empty string. The status field instead becomes "Not
                        // Assigned".
                        if(incidentId.equals("null"))
                            incidentId="";
                        //Store registers in db
                        if (IMSBroadcastReceiver.isConnected()) {
                            // Each raw record is saved as JSON text under the user's Uid and
                            // incident id, but only while a connection is reported.
                            datasource.addRegisters(LoggedUser.get("Uid"), incidentId, "MyInvestigationRegister", c.toString());
                        }

                        String incident = c.getString(TAG_INCIDENT);
                        if(incident.equals("null"))
                            incident="";
                        String objectDataId = c.getString(TAG_OBJECT_DATAID);
                        if(objectDataId.equals("null"))
                            objectDataId="";
                        String investigationDuedate = c.getString(TAG_INVESTIGATION_DUE_DATE);
                        if(investigationDuedate.equals("null"))
                            investigationDuedate="";
                        String investigationStatusId = c.getString(TAG_INVESTIGATION_STATUS_ID);
                        if(investigationStatusId.equals("null"))
                            investigationStatusId="";
                        String InvestigationStatus = c.getString(TAG_INVESTIGATION_STATUS);
                        if(InvestigationStatus.equals("null"))
                            InvestigationStatus="Not Assigned";
                        String investigationOverdue = c.getString(TAG_INVESTIGATION_OVERDUE);
                        if(investigationOverdue.equals("null"))
                            investigationOverdue="";

                        // temp map to hold data
                        HashMap<String, String> incidentMap = new HashMap<String, String>();

                        // adding each child node to HashMap key => value
                        incidentMap.put(TAG_INCIDENT_ID, incidentId);
                        incidentMap.put(TAG_INCIDENT, incident);
                        incidentMap.put(TAG_OBJECT_DATAID, objectDataId);
                        incidentMap.put(TAG_INVESTIGATION_DUE_DATE, investigationDuedate);
                        incidentMap.put(TAG_INVESTIGATION_STATUS_ID, investigationStatusId);
                        incidentMap.put(TAG_INVESTIGATION_STATUS, InvestigationStatus);
                        incidentMap.put(TAG_INVESTIGATION_OVERDUE, investigationOverdue);

                        // adding investigation to list
                        if (!incidentMap.isEmpty()) {
                            incidentList.add(incidentMap);
                            // Marks that this reply added rows; that flag is what allows the
                            // adapter to be rebuilt and page to advance below.
                            checkItems = true;
                        }
                    }
                }else {
                    // An empty Data array reports "no investigations" only on the first page; an
                    // empty later page is silent and page is not advanced.
                    if(page==1)
                        showSnackBar(coordinatorLayout, "There are no investigations.");
                }
            }catch (JSONException e) {
                e.printStackTrace();
                showSnackBar(coordinatorLayout, "Error, please contact administrator.");
            }

            // set the adapter and scroll to the previous position
            if(checkItems == true) {
                // A new adapter over the whole accumulated list replaces the old one, which puts
                // the view back at the top.
                adapter = new MyInvestigation_RecycleView_Adapter(incidentList);

                rv.setAdapter(adapter);
                // For later pages, the view jumps back near where the user was, at (page-1)*pItems
                // - itemsPerPage. For example, page 2 with 10 per page and itemsPerPage 6 gives
                // position 4.
                if(page>1)
                    rv.scrollToPosition((page-1)*pItems-itemsPerPage);
                // Advanced only after rows arrived, so the next end-of-list scroll asks for the
                // following page.
                page +=1;
                checkItems = false;
            }
        }else {
            if (!IMSBroadcastReceiver.isConnected()) {
                showSnackBar(coordinatorLayout, "No offline data available.");
            } else showSnackBar(coordinatorLayout, "Error, please contact administrator.");
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Most destinations open only while online; Home, Support and Settings also open when the
        // user's "IsOfflineUser" flag is true. FLAG_ACTIVITY_CLEAR_TOP removes any activities
        // above an existing instance of the target.
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            //Calling Home_Activity Intent
            if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent intent = new Intent(getApplicationContext(), Home_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_incidentregister) {
            //Calling Incident Register Intent
            if(IMSBroadcastReceiver.isConnected()) {
                Intent intent = new Intent(getApplicationContext(), MultipleRegisters_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_newincident) {

            // New incident is handed to CommonUtils with the user id, service URL, token and
            // offline flag; no connection check is made here.
            CommonUtils.getInstance().SelectIncidentType(this, datasource, LoggedUser.get("Uid"), serviceURL, LoggedUser.get("Token")
                    ,Boolean.valueOf(LoggedUser.get("IsOfflineUser")));

        } else if (id == R.id.nav_myincidents) {
            //Calling My Incident Intent
            if(IMSBroadcastReceiver.isConnected()) {
                Intent intent = new Intent(getApplicationContext(), MyIncident_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_myactions) {
            //Calling My Action Intent
            if(IMSBroadcastReceiver.isConnected()) {
                Intent intent = new Intent(getApplicationContext(), MyAction_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_myapprovals) {
            //Calling My Approvals Intent
            if(IMSBroadcastReceiver.isConnected()) {
                Intent intent = new Intent(getApplicationContext(), MyPendingApproval_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_reporting) {
            //Calling Report Intent
            if(IMSBroadcastReceiver.isConnected()) {
                Intent intent = new Intent(getApplicationContext(), Report_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_support) {
            //Calling Support Intent
            if(IMSBroadcastReceiver.isConnected()||Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent intent = new Intent(getApplicationContext(), Support_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_settings) {
            //Calling Settings Intent
            if(IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent intent = new Intent(getApplicationContext(), Settings_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_logout) {
            //Logging out
            session.logoutUser();
        }

        // The drawer is closed after every choice, including ones skipped for being offline;
        // returning true marks the item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //Hardware back button click for drawer button click
    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed does the activity
        // handle back normally.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onRestart()
    {
        //Starting Activity again
        Intent intent = getIntent();
        // Returning to this activity relaunches it from its own intent and finishes this instance,
        // so the list is fetched again from page 1.
        startActivity(intent);
        finish();
        // Close drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Resume handling is passed to CommonUtils together with the drawer and this activity.
        CommonUtils.getInstance().onActivityResume(this,drawer,this);

    }
    //Show Progress Dialog
    private void showPDialog() {
        // Not cancelable, so the user waits until callAPI's reply or error hides it.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading, Please wait...");
        pDialog.show();
    }
    //Hide Progress Dialog
    private void hidePDialog() {
        // Only the first-page load shows a dialog, so later replies find pDialog null; clearing it
        // makes a second call do nothing.
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Runs on each connectivity change and shows a snackbar saying whether the user is now
        // online or offline.
        showSnack(isConnected);
    }

    //Showing the Snack Bar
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
