/*
 * Shows the signed-in user's actions as a list that fills page by page from the GetQuickUpdateInfo
 * endpoint with QuickUpdateType=MyAction. onCreate reads the user and settings from the session,
 * sets up the drawer and sends the page 1 request. The scroll listener writes the next page's
 * address into the shared url field and calls callAPI, whose success handler passes the JSON to
 * createRegister. createRegister turns each item into a string map, appends it to incidentList,
 * stores the raw item through DataSource while connected, rebuilds the adapter and advances page.
 * Pull to refresh, and a restart while connected, relaunch the activity, so paging starts again
 * from page 1.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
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
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvato.sahanarunalu.ims_androidmobileapplication.AppController;
import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters.MyAction_RecycleView_Adapter;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drawer clicks arrive through the navigation listener interface, and connectivity changes through
 * the receiver listener interface, which this activity answers with a snackbar.
 */
public class MyAction_Activity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        IMSBroadcastReceiver.ConnectivityReceiverListener {

    /**
     * Source of the user and settings maps read in onCreate, and target of the login check and
     * logout calls.
     */
    private com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager session;

    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView rv;
    private LinearLayoutManager llm;
    /**
     * Request address read by callAPI; it must hold the wanted page's URL before each call.
     */
    private String url;

    /**
     * Starts true, so the first time the last row shows, the next page request goes out; the
     * scroll listener then flips it back and forth.
     */
    private boolean loading        = true;
    private int totalItemCount;
    /**
     * Next page number to ask for. It rises only after a response adds rows, so a page that adds
     * no rows keeps the same number for the next request.
     */
    private int page = 1;
    /**
     * Page size sent for pages after the first, and also used to work out the scroll position once
     * a new page is shown.
     */
    private static int pItems= 10; //page size for registers
    /**
     * Set when a response adds at least one row; it tells createRegister to rebuild the adapter
     * and move to the next page, then is cleared.
     */
    private boolean checkItems = false;
    /**
     * Position of the last row that has already triggered a page request; -1 means none has.
     */
    private int reloadIndex = -1;
    private int lastVisibleItem;
    private MyAction_RecycleView_Adapter adapter;

    /**
     * Number of rows counted as fitting on screen, measured once while page is 2; it stays -1
     * until then.
     */
    private int itemsPerPage = -1;
    private boolean checkVisibleItems = true;

    private HashMap<String, String> LoggedUser;
    private HashMap<String, String> UserSettings;

    /**
     * JSON keys read from each item of the response's Data array, reused as the keys of the row
     * maps given to the adapter.
     */
    private static final String TAG_INCIDENT_ID                      = "IncidentId";
    private static final String TAG_INCIDENT_TITLE                   = "Title";
    private static final String TAG_INCIDENT_ACTION_ID               = "IncidentActionId";
    private static final String TAG_PERCENT_COMPLETED                = "PercentCompleted";
    private static final String TAG_PROGRESS                         = "Progress";
    private static final String TAG_ACTION_NAME                      = "ActionName";
    private static final String TAG_DESCRIPTION                      = "Description";
    private static final String TAG_COMMENT                          = "Comment";
    private static final String TAG_RESPONSIBLE_OFFICER             = "ResponsibleOfficer";
    private static final String TAG_ACTION_STATUS                    = "ActionStatus";
    private static final String TAG_START_DATE                      = "StartDateString";
    private static final String TAG_END_DATE                        = "EndDateString";
    private static final String TAG_REVISED_START_DATE              = "RevisedStartDateString";
    private static final String TAG_REVISED_END_DATE                = "RevisedEndDateString";
    private static final String TAG_ACTION_STATUS_ID                = "ActionStatusId";
    private static final String TAG_WORKFLOW_ELEMENT_DATA_ID        = "WorkflowElementDataId";
    private static final String TAG_HAS_SIGN_OFF                    = "HasSignOff";

    private String Token;

    private CoordinatorLayout coordinatorLayout;

    /**
     * Rows from every loaded page in arrival order, each map keyed by the TAG constants.
     */
    private ArrayList<HashMap<String, String>> incidentList = new ArrayList<HashMap<String, String>>();

    /**
     * Set only while the page 1 loading dialog is showing; null otherwise.
     */
    private ProgressDialog pDialog;

    private String serviceURL = "";

    private DataSource datasource;

    private boolean isGuestMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager(getApplicationContext());
        setContentView(R.layout.myaction_activity_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("My Actions");

        LoggedUser = session.getUserDetails();
        UserSettings = session.getUserSettings();
        serviceURL = UserSettings.get("ServiceURL");

        // The GuestMode text decides this branch and also which drawer set-up runs below. Token is
        // kept only in the non-guest branch, while the request URLs read the token straight from
        // LoggedUser.
        if (LoggedUser.get("GuestMode").equals("true")) {
            isGuestMode = true;
            session.checkLogin();
        } else{
            isGuestMode = false;
            Token = LoggedUser.get("Token");
        }

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        datasource = new DataSource(this);

        // In guest mode the drawer opens with a toggle and its header shows the user's picture,
        // position and salutation; otherwise the drawer stays locked shut and the toolbar only
        // gets an icon.
        if (isGuestMode) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.NavigationDrawerOpen, R.string.NavigationDrawerClose);
            drawer.setDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            View navHeader = navigationView.getHeaderView(0);
            ImageView imgUserImage = navHeader.findViewById(R.id.ivUserImage);
            TextView tvPosition = navHeader.findViewById(R.id.tvPosition);
            TextView tvSalutation = navHeader.findViewById(R.id.tvSalutation);

            String encodedImage = LoggedUser.get("ImageString");

            // An empty image string leaves the header's layout image in place; otherwise the text
            // is Base64 decoded into a bitmap.
            if (!encodedImage.equals("")) {
                byte[] decodedImage = Base64.decode(encodedImage.getBytes(), Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);
                imgUserImage.setImageBitmap(decodedByte);
            }

            tvPosition.setText(LoggedUser.get("Position"));

            tvSalutation.setText(LoggedUser.get("Salutation"));
        }
        else{
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            toolbar.setNavigationIcon(R.drawable.naviation_drawable_icon);

        }

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Refresh relaunches this activity with its own intent and finishes the
                        // current one, so the list reloads from page 1 with fresh state; offline,
                        // the spinner is just stopped.
                        if (IMSBroadcastReceiver.isConnected()) {
                            Intent intent = getIntent();
                            startActivity(intent);
                            finish();
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }
        );

        // Starts the list empty so that page 1 rows are the first ones shown.
        incidentList.clear();

        llm = new LinearLayoutManager(getApplicationContext());
        rv = findViewById(R.id.rv);
        rv.setLayoutManager(llm);
        rv.setHasFixedSize(true);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Paging is tried only while connected; offline, scrolling changes no state.
                if (IMSBroadcastReceiver.isConnected()) {
                    if (page == 2 && checkVisibleItems) {
                        // Example: with rows 0 to 5 fully visible, itemsPerPage becomes 7. This
                        // runs while page is 2, that is after page 1 is shown and before page 2
                        // has come back.
                        itemsPerPage = llm.findLastCompletelyVisibleItemPosition() + 2;
                        checkVisibleItems = false;
                    }

                    totalItemCount = llm.getItemCount();
                    lastVisibleItem = llm.findLastVisibleItemPosition();

                    // Together with the next test, this makes the block below run on every scroll
                    // event that shows the last row; the reloadIndex test is what limits requests.
                    if (lastVisibleItem == totalItemCount - 1 && !loading) {
                        loading = true;
                    }

                    if (lastVisibleItem == totalItemCount - 1 && loading) {
                        // load the next page only once per new last item
                        if (reloadIndex < llm.findLastVisibleItemPosition()) {
                            // reloadIndex grows, and falls back only when a request fails, so a
                            // page that comes back empty adds no rows and triggers no further
                            // request from the same last row.
                            reloadIndex = llm.findLastVisibleItemPosition();
                            url = serviceURL + "/Home/GetQuickUpdateInfo?"
                                    + "Page=" + page
                                    + "&PageSize=" + pItems
                                    + "&RecordCount=0&QuickUpdateType=MyAction"
                                    + "&Token=" + (String) LoggedUser.get("Token");
                            // The address is cut off before "&Token=", so the token is left out of
                            // the log.
                            Log.d("URL2", url.substring(0, url.indexOf("&Token=")));

                            callAPI();
                        }
                        loading = false;
                    }
                }
            }
        });

        // Page 1 request address; the literal 10 matches pItems.
        url = serviceURL + "/Home/GetQuickUpdateInfo?"
                + "Page=1"
                + "&PageSize=" + 10
                + "&RecordCount=0&QuickUpdateType=MyAction"
                + "&Token=" + (String) LoggedUser.get("Token");
        // Offline at start, nothing is sent and the list stays empty until a refresh or restart
        // while connected.
        if (IMSBroadcastReceiver.isConnected()) {
            showPDialog();
            callAPI();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes the current url when the request is built, so later changes to url don't alter a
     * request already queued. Volley runs both handlers on the main thread, and each closes the
     * loading dialog if one is showing.
     */
    private void callAPI() {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hidePDialog();
                        createRegister(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidePDialog();
                // The page was not had, so the last row asks for it again.
                reloadIndex = -1;
                // A timeout gets its own message; any other failure, including a server error,
                // gets the generic one.
                if (error instanceof TimeoutError) {
                    showSnackBar(coordinatorLayout, "Timeout error, please try again later.");
                } else {
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
            }
        });

        // The first timeout comes from the InitialTimeOut integer resource; the retry count and
        // backoff use Volley's defaults.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                getResources().getInteger(R.integer.InitialTimeOut),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(jsonRequest);
    }

    /**
     * Reads the response's Data array, maps each item into a row, then shows the whole list and
     * advances page if any row was added. A missing Data array or item key raises JSONException:
     * rows parsed before it stay in incidentList and are still shown, and a snackbar reports the
     * error.
     */
    private void createRegister(JSONObject response) {
        try {
            JSONArray incidents = response.getJSONArray("Data");

            // Compares the array's text with "[]" to spot a page with no items.
            if (!incidents.toString().equals("[]")) {
                for (int index = 0; index < incidents.length(); index++) {
                    JSONObject incident = incidents.getJSONObject(index);

                    String incidentId = incident.getString(TAG_INCIDENT_ID);
                    // On Android, getString gives a JSON null as the text "null"; each field here
                    // maps that text to an empty string.
                    if (incidentId.equals("null")) {
                        incidentId = "";
                    }

                    if(IMSBroadcastReceiver.isConnected()) {
                        // The raw item JSON is stored before the other fields are read, so it is
                        // saved even when a later field is missing and the parse stops.
                        datasource.addRegisters(LoggedUser.get("Uid"), incidentId, "MyActionRegister", incident.toString());
                    }

                    String incidentTitle = incident.getString(TAG_INCIDENT_TITLE);
                    if (incidentTitle.equals("null")) {
                        incidentTitle = "";
                    }

                    String incidentActionId = incident.getString(TAG_INCIDENT_ACTION_ID);
                    if (incidentActionId.equals("null")) {
                        incidentActionId = "";
                    }

                    String percentCompleted = incident.getString(TAG_PERCENT_COMPLETED);
                    if (percentCompleted.equals("null")) {
                        percentCompleted = "";
                    }

                    String progress = incident.getString(TAG_PROGRESS);
                    if (progress.equals("null")) {
                        progress = "";
                    }

                    String actionName = incident.getString(TAG_ACTION_NAME);
                    if (actionName.equals("null")) {
                        actionName = "";
                    }

                    String description = incident.getString(TAG_DESCRIPTION);
                    if (description.equals("null")) {
                        description = "";
                    }

                    String comment = incident.getString(TAG_COMMENT);
                    if (comment.equals("null")) {
                        comment = "";
                    }

                    String responsibleOfficer = incident.getString(TAG_RESPONSIBLE_OFFICER);
                    if (responsibleOfficer.equals("null")) {
                        responsibleOfficer = "";
                    }

                    String actionStatus = incident.getString(TAG_ACTION_STATUS);
                    if (actionStatus.equals("null")) {
                        // Unlike the other fields, a null status is shown as "N/A".
                        actionStatus = "N/A";
                    }

                    String startDate = incident.getString(TAG_START_DATE);
                    if (startDate.equals("null")) {
                        startDate = "";
                    }

                    String endDate = incident.getString(TAG_END_DATE);
                    if (endDate.equals("null")) {
                        endDate = "";
                    }

                    String revisedStartDate = incident.getString(TAG_REVISED_START_DATE);
                    if (revisedStartDate.equals("null")) {
                        revisedStartDate = "";
                    }

                    String revisedEndDate = incident.getString(TAG_REVISED_END_DATE);
                    if (revisedEndDate.equals("null")) {
                        revisedEndDate = "";
                    }

                    String actionStatusId = incident.getString(TAG_ACTION_STATUS_ID);
                    if (actionStatusId.equals("null")) {
                        actionStatusId = "";
                    }

                    String workflowElementId = incident.getString(TAG_WORKFLOW_ELEMENT_DATA_ID);
                    if (workflowElementId.equals("null")) {
                        workflowElementId = "";
                    }

                    String hasSignOff = incident.getString(TAG_HAS_SIGN_OFF);
                    if (hasSignOff.equals("null")) {
                        hasSignOff = "";
                    }


                    HashMap<String, String> recordValues = new HashMap<String, String>();

                    recordValues.put(TAG_INCIDENT_ID, incidentId);
                    recordValues.put(TAG_INCIDENT_TITLE, incidentTitle);
                    recordValues.put(TAG_INCIDENT_ACTION_ID, incidentActionId);
                    recordValues.put(TAG_PERCENT_COMPLETED, percentCompleted);

                    recordValues.put(TAG_PROGRESS, progress);
                    recordValues.put(TAG_ACTION_NAME, actionName);
                    recordValues.put(TAG_DESCRIPTION, description);
                    recordValues.put(TAG_COMMENT, comment);

                    recordValues.put(TAG_RESPONSIBLE_OFFICER, responsibleOfficer);
                    recordValues.put(TAG_ACTION_STATUS, actionStatus);
                    recordValues.put(TAG_START_DATE, startDate);
                    recordValues.put(TAG_END_DATE, endDate);

                    recordValues.put(TAG_REVISED_START_DATE, revisedStartDate);
                    recordValues.put(TAG_REVISED_END_DATE, revisedEndDate);
                    recordValues.put(TAG_ACTION_STATUS_ID, actionStatusId);
                    recordValues.put(TAG_WORKFLOW_ELEMENT_DATA_ID, workflowElementId);
                    recordValues.put(TAG_HAS_SIGN_OFF, hasSignOff);


                    // With seventeen keys put above, the map is never empty here, so each parsed
                    // item is appended.
                    if (!recordValues.isEmpty()) {
                        incidentList.add(recordValues);
                        checkItems = true;
                    }
                }
            } else {
                // Only an empty first page gets a message; an empty later page leaves page, the
                // list and the adapter as they were.
                if (page == 1) {
                    showSnackBar(coordinatorLayout, "There are no actions.");
                }
            }
        } catch (JSONException e) {
            // The stack trace goes to the log and the user sees the generic error message.
            e.printStackTrace();
            showSnackBar(coordinatorLayout, "Error, please contact administrator.");
        }

        // A new adapter is made over the full list each time, rather than the old one being told
        // about the added rows.
        if (checkItems) {
            adapter = new MyAction_RecycleView_Adapter(incidentList);
            rv.setAdapter(adapter);
            if (page > 1) {
                // (page - 1) * pItems counts the rows loaded before this page when earlier pages
                // were full. Example: on page 2 with pItems 10 and itemsPerPage 7, the view
                // scrolls to position 3; on page 3 it scrolls to 13.
                rv.scrollToPosition((page - 1)*pItems - itemsPerPage);
            }

            // Advanced only here, so the next scroll request asks for the page after the one just
            // shown.
            page++;
            checkItems = false;
        }
    }


    /**
     * Most destinations open only while connected; home, support and settings also open when
     * IsOfflineUser reads "true". Boolean.valueOf treats null, or any text other than "true" in
     * any case, as false.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            if(IMSBroadcastReceiver.isConnected() || Boolean.valueOf((LoggedUser.get("IsOfflineUser")))) {
                Intent intent = new Intent(getApplicationContext(), Home_Activity.class);
                // FLAG_ACTIVITY_CLEAR_TOP closes the activities above the target when it already
                // runs in this task, so screens don't pile up.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_incidentregister) {
            if(IMSBroadcastReceiver.isConnected()) {
                Intent intent = new Intent(getApplicationContext(), MultipleRegisters_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_newincident) {
            // Starting a new incident is handed to CommonUtils with the user's id, service
            // address, token and offline flag, whatever the connection state.
            CommonUtils.getInstance().SelectIncidentType(this, datasource, LoggedUser.get("Uid"), serviceURL, LoggedUser.get("Token"), Boolean.valueOf((LoggedUser.get("IsOfflineUser"))));
        } else if (id == R.id.nav_myincidents) {
            if(IMSBroadcastReceiver.isConnected()) {
                Intent intent = new Intent(getApplicationContext(), MyIncident_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_myapprovals){
            if(IMSBroadcastReceiver.isConnected()) {
                Intent intent = new Intent(getApplicationContext(), MyPendingApproval_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }else if (id == R.id.nav_myinvestigations) {
            if(IMSBroadcastReceiver.isConnected()) {
                Intent intent = new Intent(getApplicationContext(), MyInvestigation_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_reporting) {
            if(IMSBroadcastReceiver.isConnected()) {
                Intent intent = new Intent(getApplicationContext(), Report_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_support) {
            if(IMSBroadcastReceiver.isConnected() || Boolean.valueOf((LoggedUser.get("IsOfflineUser")))) {
                Intent intent = new Intent(getApplicationContext(), Support_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_settings) {
            if(IMSBroadcastReceiver.isConnected() || Boolean.valueOf((LoggedUser.get("IsOfflineUser")))) {
                Intent intent = new Intent(getApplicationContext(), Settings_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_logout) {
            // Logout is handed to the session manager with no connection check.
            session.logoutUser();
        }

        // The drawer closes after any choice, even one skipped for lack of connection, and
        // returning true marks the item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Back first closes an open drawer; only a second press leaves the screen.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onRestart() {
        // While connected, coming back to this screen relaunches it, so the list is fetched again
        // from page 1.
        if (IMSBroadcastReceiver.isConnected()) {
            startActivity(getIntent());
            finish();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // On each resume the shared helper gets this activity and its drawer.
        CommonUtils.getInstance().onActivityResume(this, drawer, this);
    }

    /**
     * Used only for the page 1 request; later pages load with no dialog. It can't be cancelled, so
     * it stays until a response or an error arrives.
     */
    private void showPDialog() {
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading, Please wait...");
        pDialog.show();
    }

    /**
     * Clearing the field makes repeat calls do nothing, which matters because every response
     * handler calls this, including those for later pages that never showed a dialog.
     */
    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Listener callback for connectivity changes; it only shows a message and starts no reload.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        showSnack(isConnected);
    }

    /**
     * Picks the online or offline message from the new state and shows it in the coordinator
     * layout's snackbar.
     */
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
