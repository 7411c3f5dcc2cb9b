/*
 * Shows the linkages of one incident in a list loaded from the web service, as one screen in a
 * series of incident screens. onCreate reads the session and the "DataSet" bundle (incident id,
 * menu item list, current index), sets up the toolbar, drawer, pull-to-refresh and list, then
 * calls getDocuments when a connection is up. getDocuments posts to the service, turns each
 * returned JSON object into a map of strings and hands the list to the adapter. The Previous/Next
 * buttons and the options menu change the static dataId and then call openActivity. openActivity
 * starts the screen matching the chosen item's element type with a rebuilt bundle and finishes
 * this one.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.android.volley.toolbox.JsonArrayRequest;
import com.torvato.sahanarunalu.ims_androidmobileapplication.AppController;
import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters.IncidentLinkages_RecycleView_Adapter;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that shows the linkage rows, handles drawer navigation and reports connectivity changes
 * through the receiver callback.
 */
public class IncidentLinkages_Activity extends BaseActivity implements
        NavigationView.OnNavigationItemSelectedListener, IMSBroadcastReceiver.ConnectivityReceiverListener {

    final String TAG = getClass().getSimpleName();

    //region Variables
    private DataSource datasource;
    private CoordinatorLayout coordinatorLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private IncidentLinkages_RecycleView_Adapter adapter;
    private RecyclerView rv;
    private ProgressDialog pDialog;
    private SessionManager session;
    private LinearLayoutManager llm;
    /**
     * Rows handed to the adapter; the same list object is kept and is cleared on an empty response
     * or on a pull-to-refresh before new rows are added.
     */
    private ArrayList<HashMap<String, String>> incidentList = new ArrayList<HashMap<String, String>>();
    /**
     * Set when at least one row was added during a response, so a new adapter is attached; reset
     * right after.
     */
    private boolean checkItems = false;
    private HashMap<String, String> LoggedUser;
    private HashMap<String, String> UserSettings;
    private HashMap<String, String> urlDetails;
    /**
     * Menu items from the bundle; each map supplies "text" for titles and menu labels,
     * "WorkflowElementTypeName" for choosing the next screen and "WorkflowElementDataId" for the
     * request URL.
     */
    private ArrayList<HashMap<String, String>> getAlMenuItems = new ArrayList<HashMap<String, String>>();
    private String Token;
    private String url = "";
    private String serviceURL = "";
    private boolean isGuestMode = true;
    private boolean bIsSubmitButtonEnable = false;
    /**
     * Index into getAlMenuItems of the item this screen shows; static, so every instance of this
     * class shares it, and it must be set before openActivity writes it into the next bundle.
     */
    private static int dataId;
    private Bundle extras;
    private String incidentId;
    private LinearLayout llOtherObjects;
    private Button btnPreviousObject, btnNextObject;
    /**
     * Carried unchanged from the incoming bundle to the next screen's bundle, where it is stored
     * as a string.
     */
    private int SaveDataCount = 0;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getApplicationContext());
        setContentView(R.layout.incidentlinkages_activity_layout);
        Log.d(TAG, "onCreate");

        LoggedUser = session.getUserDetails();
        UserSettings = session.getUserSettings();

        //region User session
        if (LoggedUser.get("GuestMode").equals("true")) {
            isGuestMode = true;
            session.checkLogin();
        } else {
            isGuestMode = false;
            Token = LoggedUser.get("Token");
        }
        // Read once here and again on each pull-to-refresh, so a changed service address is picked
        // up by the next refresh.
        serviceURL = UserSettings.get("ServiceURL");
        //endregion

        //region Screen setup
        Toolbar toolbar = findViewById(R.id.toolbar);
        datasource = new DataSource(this);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        // The incoming intent must carry a "DataSet" bundle with IncidentId, MenuItems and DataId;
        // the menu list and index together pick urlDetails.
        extras = getIntent().getBundleExtra("DataSet");
        incidentId = extras.getString("IncidentId");
        urlDetails = new HashMap<String, String>();
        getAlMenuItems = (ArrayList<HashMap<String, String>>) extras.getSerializable("MenuItems");
        dataId = extras.getInt("DataId");
        // The current item's map: its "text" becomes the toolbar title and its
        // "WorkflowElementDataId" goes into the request URL.
        urlDetails = getAlMenuItems.get(dataId);

        String toolbarTitle = urlDetails.get("text").toString();
        toolbar.setTitle(toolbarTitle);
        setSupportActionBar(toolbar);
        // The count travels as a string, so it is parsed here; for example "3" gives 3, and a
        // missing key gives 0.
        SaveDataCount = extras.containsKey("SaveDataCount") ?
                Integer.valueOf(extras.getString("SaveDataCount")) : 0;
        if (isGuestMode) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.NavigationDrawerOpen, R.string.NavigationDrawerClose);
            drawer.setDrawerListener(toggle);
            toggle.syncState();
            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            View navHeader = navigationView.getHeaderView(0);
            ImageView iv = navHeader.findViewById(R.id.ivUserImage);
            String ImageBase64 = LoggedUser.get("ImageString");
            // An empty image string leaves the default image; otherwise it is Base64-decoded with
            // flag 0 (default) and shown as a bitmap in the drawer header.
            if (!ImageBase64.equals("")) {
                byte[] decodedUserImage = Base64.decode(ImageBase64.getBytes(), 0);
                iv.setImageBitmap(BitmapFactory.decodeByteArray(decodedUserImage, 0, decodedUserImage.length));
            }
            TextView tvPosition = navHeader.findViewById(R.id.tvPosition);
            tvPosition.setText(LoggedUser.get("Position"));
            TextView tvSalutation = navHeader.findViewById(R.id.tvSalutation);
            tvSalutation.setText(LoggedUser.get("Salutation"));
        } else {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        //endregion

        //region Swipe refresh
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh re-reads the settings before loading; when offline the spinner is
                // stopped at once so it does not keep spinning.
                if (IMSBroadcastReceiver.isConnected()) {
                    showPDialog();
                    UserSettings = session.getUserSettings();
                    serviceURL = UserSettings.get("ServiceURL");
                    getDocuments();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                    showSnackBar(coordinatorLayout, "No offline data available.");
                }
            }
        });
        //endregion

        //region Recycler view
        rv = findViewById(R.id.rv);
        llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        rv.setHasFixedSize(true);
        // First load happens only when connected; the progress dialog stays up until a response or
        // error hides it.
        if (IMSBroadcastReceiver.isConnected()) {
            showPDialog();
            getDocuments();
        } else {
            showSnackBar(coordinatorLayout, "No offline data available.");
        }
        //endregion

        //region Other objects buttons
        llOtherObjects = findViewById(R.id.llOtherObjects);
        btnPreviousObject = findViewById(R.id.btnPObject);
        btnPreviousObject.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Previous moves the shared index back by one and opens the screen for that item;
                // the button is hidden at index 0 by the visibility rules below.
                dataId = dataId - 1;
                HashMap<String, String> hashMap = getAlMenuItems.get(dataId);
                String direct = hashMap.get("WorkflowElementTypeName");
                openActivity(direct);
            }
        });
        btnNextObject = findViewById(R.id.btnNObject);
        btnNextObject.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When not in guest mode and the button reads "Submit", the guest URL (if not
                // empty) is opened in a browser and then System.exit(0) ends the process. When the
                // button reads "Submit" in guest mode, neither branch runs and the click does
                // nothing.
                if (!isGuestMode && btnNextObject.getText().equals("Submit")) {
                    String guestURL = LoggedUser.get("GuestURL");
                    if (!guestURL.equals("")) {
                        Uri uri = Uri.parse(guestURL);
                        Intent guestLogin = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(guestLogin);
                    }
                    System.exit(0);
                } else if (!btnNextObject.getText().equals("Submit")) {
                    // Next moves the shared index forward by one and opens the screen for that
                    // item; the button is hidden on the last item.
                    dataId = dataId + 1;
                    HashMap<String, String> hashMap = getAlMenuItems.get(dataId);
                    String direct = hashMap.get("WorkflowElementTypeName");
                    openActivity(direct);
                }
            }
        });

        // Button row by position: with one item the row is hidden; with three items, index 0 shows
        // only Next, index 2 shows only Previous, and index 1 shows both.
        if (getAlMenuItems.size() <= 1) {
            llOtherObjects.setVisibility(View.GONE);
        } else if (dataId == 0 && getAlMenuItems.size() > 1) {
            llOtherObjects.setVisibility(View.VISIBLE);
            btnNextObject.setVisibility(View.VISIBLE);
            btnNextObject.setText("Next");
            btnPreviousObject.setVisibility(View.GONE);
        } else if (dataId == getAlMenuItems.size() - 1) {
            llOtherObjects.setVisibility(View.VISIBLE);
            btnNextObject.setVisibility(View.GONE);
            btnPreviousObject.setVisibility(View.VISIBLE);
        } else if (dataId >= 0) {
            llOtherObjects.setVisibility(View.VISIBLE);
            btnPreviousObject.setVisibility(View.VISIBLE);
            btnNextObject.setVisibility(View.VISIBLE);
            btnNextObject.setText("Next");
        }
        //endregion
    }

    //region Data
    private void getDocuments() {
        // Parameters go in the query string: the incident id, an empty entityId, the current
        // item's WorkflowElementDataId and the session token, appended without encoding.
        url = serviceURL + "/Home/GetEntityLinks?id=" + incidentId + "&entityId=" + "&WorkflowElementDataId=" + urlDetails.get("WorkflowElementDataId") + "&Token=" + LoggedUser.get("Token");

        // POST with a null body; Volley delivers both callbacks on the main thread, so the views
        // can be updated directly.
        JsonArrayRequest linkagesRequest = new JsonArrayRequest(Request.Method.POST, url
                , null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("CheckURL", response.toString());
                        try {
                            // An empty array empties the list shown, then returns.
                            if (response.toString().equals("[]")) {
                                incidentList.clear();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                hidePDialog();
                                swipeRefreshLayout.setRefreshing(false);
                                showSnackBar(coordinatorLayout, "There are no linkages for this incident.");
                                return;
                            }
                            // The list is only cleared here during a pull-to-refresh; on the first
                            // load it starts empty, and new rows are appended to it.
                            if (swipeRefreshLayout.isRefreshing()) {
                                incidentList.clear();
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject data = response.getJSONObject(i);
                                HashMap<String, String> listData = new HashMap<String, String>();

                                // getString throws JSONException when a key is absent, which ends
                                // the loop and shows the error snackbar; a JSON null comes back as
                                // the text "null", so each field maps it to an empty string.
                                String linkageId = data.getString("LinkageId");
                                if (linkageId.equals("null"))
                                    linkageId = "";

                                String entityId = data.getString("EntityId");
                                if (entityId.equals("null"))
                                    entityId = "";

                                String linkageName = data.getString("LinkageName");
                                if (linkageName.equals("null"))
                                    linkageName = "";

                                String description = data.getString("Description");
                                if (description.equals("null"))
                                    description = "";
                                // Long descriptions are cut for the list; for example a
                                // 150-character text becomes its first 100 characters plus "...".
                                description = limitString(description, 100);

                                String LinkId = data.getString("LinkId");
                                if (LinkId.equals("null"))
                                    LinkId = "";
                                String LinkName = data.getString("LinkName");
                                if (LinkName.equals("null"))
                                    LinkName = "";
                                String ObjectId = data.getString("ObjectId");
                                if (ObjectId.equals("null"))
                                    ObjectId = "";
                                String ObjectName = data.getString("ObjectName");
                                if (ObjectName.equals("null"))
                                    ObjectName = "";
                                String LinkageTypes = data.getString("LinkageTypes");
                                if (LinkageTypes.equals("null"))
                                    LinkageTypes = "";
                                String ObjectNames = data.getString("ObjectNames");
                                if (ObjectNames.equals("null"))
                                    ObjectNames = "";
                                String GridToolBarModel = data.getString("GridToolBarModel");
                                if (GridToolBarModel.equals("null"))
                                    GridToolBarModel = "";
                                listData.put("LinkageId", linkageId);
                                listData.put("EntityId", entityId);
                                listData.put("Description", description);
                                listData.put("LinkageName", linkageName);
                                listData.put("Description", description);
                                listData.put("LinkId", LinkId);
                                listData.put("LinkName", LinkName);
                                listData.put("ObjectId", ObjectId);
                                listData.put("ObjectName", ObjectName);
                                listData.put("LinkageTypes", LinkageTypes);
                                listData.put("ObjectNames", ObjectNames);
                                listData.put("GridToolBarModel", GridToolBarModel);

                                if (!listData.isEmpty()) {
                                    incidentList.add(listData);
                                    checkItems = true;
                                }
                            }
                            // A new adapter is built over the same list and the bundle extras each
                            // time rows were added, rather than notifying the old one.
                            if (checkItems) {
                                adapter = new IncidentLinkages_RecycleView_Adapter(incidentList, extras);
                                rv.setAdapter(adapter);
                                checkItems = false;
                            }
                            hidePDialog();
                            swipeRefreshLayout.setRefreshing(false);
                        } catch (JSONException e) {
                            hidePDialog();
                            swipeRefreshLayout.setRefreshing(false);
                            showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hidePDialog();
                swipeRefreshLayout.setRefreshing(false);
                // Timeouts get a retry hint; every other Volley error gets the generic message.
                if (error instanceof TimeoutError) {
                    showSnackBar(coordinatorLayout, "Timeout error, please try again later.");
                } else
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
            }
        });
        // The first timeout comes from the InitialTimeOut integer resource; retries and backoff
        // use Volley's defaults.
        linkagesRequest.setRetryPolicy(new DefaultRetryPolicy(
                getResources().getInteger(R.integer.InitialTimeOut),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued on the application-wide request queue held by AppController.
        AppController.getInstance().addToRequestQueue(linkagesRequest);
    }

    /**
     * Texts of length count or more are cut to count characters plus "..."; for example, with
     * count 100, a 100-character text also gets "..." while a 99-character text is unchanged. Null
     * or empty input is returned as is.
     */
    public String limitString(String s, int count) {
        if (!TextUtils.isEmpty(s)) {
            if (s.length() >= count)
                return s.substring(0, count) + "...";
        }
        return s;
    }
    //endregion

    //region Progress dialog
    private void showPDialog() {
        // Each call builds a new non-cancelable dialog, so the user cannot dismiss it while a load
        // runs.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading, Please wait...");
        pDialog.show();
    }

    /**
     * Does nothing when no dialog is showing; clearing the field makes a second call do nothing.
     */
    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }
    //endregion

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onRestart() {
        // Returning to this screen relaunches it with the same intent and finishes this instance,
        // so onCreate runs again and the linkages reload.
        startActivity(getIntent());
        finish();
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
        // Passes the drawer and this activity, as the connectivity listener, to the shared resume
        // handling.
        CommonUtils.getInstance().onActivityResume(this, drawer, this);
    }

    // region Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Entries for all other menu items are added with the item's index as its menu id, so
        // onOptionsItemSelected can use the id as an index. They are added only when the incident
        // id is not "0" or when offline; the incident_details menu is inflated after them.
        menu.clear();
        if (!incidentId.equals("0") || (!IMSBroadcastReceiver.isConnected())) {
            for (int i = 0; i < getAlMenuItems.size(); i++) {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap = getAlMenuItems.get(i);
                String text = hashMap.get("text");
                if (i != dataId) {
                    menu.add(0, i, i, text);
                }
            }
        }
        getMenuInflater().inflate(R.menu.incident_details, menu);
        MenuItem action_add_visible = menu.findItem(R.id.action_add);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The selected item's id is taken as the new shared index before opening that item's
        // screen.
        dataId = item.getItemId();
        HashMap<String, String> hashMap = getAlMenuItems.get(dataId);
        String direct = hashMap.get("WorkflowElementTypeName");
        openActivity(direct);
        return super.onOptionsItemSelected(item);
    }

    private void openActivity(String direct) {
        Bundle dataSet;
        Intent intent = null;
        // Element types map to screens: "ActionObject" to actions, "DocumentObject" to documents,
        // "LinkageObject" to this screen, and any other value to the details screen.
        if (direct.equals("ActionObject")) {
            intent = new Intent(getApplicationContext(), IncidentActions_Activity.class);
        } else if (direct.equals("DocumentObject")) {
            intent = new Intent(getApplicationContext(), IncidentDocuments_Activity.class);
        } else if (direct.equals("LinkageObject")) {
            intent = new Intent(getApplicationContext(), IncidentLinkages_Activity.class);
        } else {
            intent = new Intent(getApplicationContext(), IncidentDetails_Activity.class);
        }
        // The bundle carries the same keys onCreate reads, with IncidentActionId fixed at "-1" and
        // the count written back as a string; this screen finishes so the series does not stack
        // up.
        dataSet = new Bundle();
        dataSet.putString("IncidentId", incidentId);
        dataSet.putSerializable("MenuItems", getAlMenuItems);
        dataSet.putInt("DataId", dataId);
        dataSet.putString("IncidentActionId", "-1");
        dataSet.putString("SaveDataCount", SaveDataCount + "");
        intent.putExtra("DataSet", dataSet);
        startActivity(intent);
        finish();
    }
    // endregion

    //region Drawer Navigation Bar
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        Intent intent;
        int id = item.getItemId();

        // Each destination is started with CLEAR_TOP; the drawer is closed after any choice.
        if (id == R.id.nav_home) {
            intent = new Intent(getApplicationContext(), Home_Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (id == R.id.nav_incidentregister) {
            intent = new Intent(getApplicationContext(), MultipleRegisters_Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (id == R.id.nav_newincident) {
            // Starting a new incident is handed to CommonUtils with the data source, user id,
            // service URL, token and offline flag from the session.
            CommonUtils.getInstance().SelectIncidentType(this, datasource, LoggedUser.get("Uid"), serviceURL, LoggedUser.get("Token"), Boolean.valueOf(LoggedUser.get("IsOfflineUser")));
        } else if (id == R.id.nav_myincidents) {
            // My incidents, actions, approvals and reporting open only when connected; offline,
            // the tap just closes the drawer.
            if (IMSBroadcastReceiver.isConnected()) {
                intent = new Intent(getApplicationContext(), MyIncident_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_myactions) {
            if (IMSBroadcastReceiver.isConnected()) {
                intent = new Intent(getApplicationContext(), MyAction_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_myapprovals) {
            if (IMSBroadcastReceiver.isConnected()) {
                intent = new Intent(getApplicationContext(), MyPendingApproval_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_myinvestigations) {
            intent = new Intent(getApplicationContext(), MyInvestigation_Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (id == R.id.nav_reporting) {
            if (IMSBroadcastReceiver.isConnected()) {
                intent = new Intent(getApplicationContext(), Report_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_support) {
            intent = new Intent(getApplicationContext(), Support_Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (id == R.id.nav_settings) {
            intent = new Intent(getApplicationContext(), Settings_Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (id == R.id.nav_logout) {
            // Logout is left to the session manager.
            session.logoutUser();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    //endregion

    //region Internet connection update
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Each connectivity change from the receiver shows an online or offline snackbar.
        showSnack(isConnected);
    }

    private void showSnack(boolean isConnected) {
        String message;
        if (isConnected) {
            message = "Connected to internet, you are working online.";
        } else
            message = "No internet connection, you are working offline.";
        showSnackBar(coordinatorLayout, message);
    }
    //endregion
}
