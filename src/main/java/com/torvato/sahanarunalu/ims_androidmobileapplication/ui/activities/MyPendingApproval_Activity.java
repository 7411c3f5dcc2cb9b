/*
 * Shows the logged-in user's pending approvals as a paged list, fetched from the service URL in
 * the user settings and shown in a RecyclerView. onCreate builds the drawer, header and list, then
 * requests page 1. The scroll listener requests later pages, and the pull-to-refresh handler
 * restarts from page 1. All of them go through callAPI, which posts whatever is in the shared url
 * field. The fields page, recordCount, loadedPages, firstPage and checkItems are shared between
 * those callers and the response handlers, so url must be set and the page marked in loadedPages
 * before each callAPI call.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters.MyPendingApproval_RecycleView_Adapter;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPendingApproval_Activity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        IMSBroadcastReceiver.ConnectivityReceiverListener {
    /**
     * Page size sent as PageSize and used with recordCount to decide whether another page exists.
     */
    private static int pItems = 10;
    private ArrayList<HashMap<String, String>> incidentList = new ArrayList<>();
    private MyPendingApproval_RecycleView_Adapter adapter;
    private LinearLayoutManager llm;
    private int lastVisibleItem, totalItemCount;
    private CoordinatorLayout coordinatorLayout;
    private DataSource datasource;
    private RecyclerView rv;
    private String url = "";
    private SessionManager session;
    private HashMap<String, String> LoggedUser, UserSettings;
    private ProgressDialog pDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * recordCount is the total reported by the server in the last response; page is the next page
     * to request, starting at 1 and moved on only after a page comes back with rows.
     */
    private int recordCount, page = 1;
    /**
     * checkItems is set when a response adds at least one row, and firstPage tells the response
     * handler to build a new adapter instead of notifying the existing one.
     */
    private boolean checkItems = false, firstPage = true;
    private String serviceURL = "";
    /**
     * Pages already requested or loaded; the scroll listener skips any page in here, so a page is
     * asked for once until a failure or an empty reply removes it.
     */
    private ArrayList<Integer> loadedPages = new ArrayList<>();
    /** Tags this screen's list requests, so that a refresh or a relaunch can cancel them. */
    private static final String REQUEST_TAG = "MyPendingApproval";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(getApplicationContext());
        // Called before the layout is set, so the session check runs before the rest of the screen
        // is built.
        session.checkLogin();

        setContentView(R.layout.mypendingapproval_activity_layout);

        //get the user details
        LoggedUser = session.getUserDetails();

        UserSettings = session.getUserSettings();
        // Base of every request URL; the refresh and scroll handlers read it again from the
        // settings before building their URL, so a changed setting takes effect on the next
        // request.
        serviceURL = UserSettings.get("ServiceURL");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("My Approvals");
        setSupportActionBar(toolbar);

        // Coordinator Layout
        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        datasource = new DataSource(MyPendingApproval_Activity.this);

        // Navigation Drawer
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.NavigationDrawerOpen, R.string.NavigationDrawerClose);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Navigation View
        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(MyPendingApproval_Activity.this);
        View headerView = navigationView.getHeaderView(0);
        ImageView ivUserImage = headerView.findViewById(R.id.ivUserImage);
        String imageString = LoggedUser.get("ImageString");
        // The header image is replaced only when a Base64 image string is stored; otherwise the
        // layout's own image stays.
        if (!imageString.equals("")) {
            byte[] imageAsBytes = Base64.decode(imageString.getBytes(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
            ivUserImage.setImageBitmap(bitmap); //setting the image strting it as bitmap
        }

        TextView tvPosition = headerView.findViewById(R.id.tvPosition);
        tvPosition.setText(LoggedUser.get("Position"));
        TextView tvSalutation = headerView.findViewById(R.id.tvSalutation);
        tvSalutation.setText(LoggedUser.get("Salutation"));

        // Swipe Refresh layout
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline, the spinner is simply stopped and the current rows stay.
                if (IMSBroadcastReceiver.isConnected()) {
                    UserSettings = session.getUserSettings();
                    serviceURL = UserSettings.get("ServiceURL");
                    // Resetting page, firstPage and loadedPages makes the reload behave like a
                    // first load: page 1 is marked as requested and the response builds a fresh
                    // adapter.
                    page = 1;
                    url = serviceURL + "/Home/GetQuickUpdateInfo?Page=" + page + "&PageSize=" + pItems
                            + "&RecordCount=0&QuickUpdateType=MyAppvoval&Token=" + LoggedUser.get("Token");
                    firstPage = true;
                    checkItems = false;
                    loadedPages.clear();
                    loadedPages.add(page);
                    // A page still on its way belongs to the list being replaced.
                    AppController.getInstance().cancelPendingRequests(REQUEST_TAG);
                    showPDialog();
                    callAPI();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        rv = findViewById(R.id.rv);
        llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        rv.setHasFixedSize(true);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scroll events are ignored during a refresh, so no later page is requested while
                // page 1 is being reloaded.
                if (!swipeRefreshLayout.isRefreshing()) {
                    totalItemCount = llm.getItemCount();
                    lastVisibleItem = llm.findLastVisibleItemPosition();

                    // A page is fetched when it is not yet requested, the server count shows rows
                    // beyond the pages already loaded, and the last row is visible. With
                    // recordCount 25 and pItems 10, page 2 needs 25 > 10 and page 3 needs 25 > 20,
                    // both true, but page 4 needs 25 > 30, so scrolling stops asking after three
                    // pages.
                    if (!loadedPages.contains(page) && recordCount > ((page - 1) * pItems) && (lastVisibleItem == totalItemCount - 1)) {
                        UserSettings = session.getUserSettings();
                        serviceURL = UserSettings.get("ServiceURL");
                        url = serviceURL + "/Home/GetQuickUpdateInfo?Page=" + page + "&PageSize=" + pItems
                                + "&RecordCount=0&QuickUpdateType=MyAppvoval&Token=" + LoggedUser.get("Token");
                        // The logged URL is cut just before the token parameter, so the token is
                        // not written to the log.
                        Log.d("URL2", url.substring(0, url.indexOf("&Token=")));

                        loadedPages.add(page);//adding the page no to the loadedpages to find wheather the url is already loaaded
                        callAPI();
                    }
                }
            }
        });

        // Initial load of page 1; unlike the handlers, it uses the serviceURL read at the start of
        // onCreate.
        url = serviceURL + "/Home/GetQuickUpdateInfo?Page=" + page + "&PageSize=" + pItems
                + "&RecordCount=0&QuickUpdateType=MyAppvoval&Token=" + LoggedUser.get("Token");
        Log.d("URL1", url.substring(0, url.indexOf("&Token=")));

        loadedPages.clear();
        loadedPages.add(page);

        // Without a connection no request is made, and the list stays empty until a refresh
        // succeeds.
        if (IMSBroadcastReceiver.isConnected()) {
            showPDialog();
            callAPI();
        }
    }

    /**
     * Posts the request in the url field and turns the response's Data array into rows of
     * incidentList. A non-empty reply appends its rows and moves page on by one. An empty reply, a
     * JSON error or a network error leaves page as it is and drops it from loadedPages, so the
     * next scroll can ask for the same page again.
     */
    private void callAPI() {
        // Keys of the fields read from each item of the response
        String[] tags = new String[]{"IncidentId", "ObjectDataId", "IncidentName", "ObjectName", "ObjectDescription", "WorkflowElementDataId"};

        // POST with no body; every parameter, including RecordCount=0 and the token, travels in
        // the URL query.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray arr;
                        // RecordCount is read only when its text is neither "null" nor empty;
                        // otherwise the count from the previous response is kept.
                        try {
                            //check for RecordCount
                            if (!response.getString("RecordCount").equals("null") && !response.getString("RecordCount").equals(""))
                                recordCount = response.getInt("RecordCount");

                            //check for Incident List
                            arr = response.getJSONArray("Data");
                            if (arr.length() != 0) {
                                HashMap<String, String> datamap = new HashMap<>();
                                // A pull-to-refresh reloads from page 1, so the old rows are
                                // dropped here, just before the new ones are added, or below when
                                // the refresh returns no rows.
                                if (swipeRefreshLayout.isRefreshing()) {
                                    // Clearing here rather than when the refresh starts keeps the
                                    // old rows visible until the new ones arrive.
                                    incidentList.clear();
                                    swipeRefreshLayout.setRefreshing(false);
                                }

                                for (int n = 0; n < arr.length(); n++) {
                                    JSONObject object = arr.getJSONObject(n);

                                    String IncidentId = object.getString("IncidentId");
                                    // Each field that comes back as the text "null" is stored as
                                    // an empty string, so the rows never hold the word null.
                                    IncidentId = IncidentId.equals("null") ? "" : IncidentId;
                                    // store the raw item locally while online
                                    if (IMSBroadcastReceiver.isConnected()) {
                                        // Stored against the user's Uid with the whole raw item as
                                        // JSON text, and only while connected.
                                        datasource.addRegisters(LoggedUser.get("Uid"), IncidentId, "MyApprovalRegister", object.toString());
                                    }

                                    //incident datalist
                                    String ObjectDataId = object.getString("ObjectDataId");
                                    ObjectDataId = ObjectDataId.equals("null") ? "" : ObjectDataId;
                                    String IncidentName = object.getString("IncidentName");
                                    IncidentName = IncidentName.equals("null") ? "" : IncidentName;
                                    // Only the incident name is shortened, to 100 characters plus
                                    // an ellipsis.
                                    IncidentName = limitString(IncidentName, 100);
                                    String ObjectName = object.getString("ObjectName");
                                    ObjectName = ObjectName.equals("null") ? "" : ObjectName;
                                    String ObjectDescription = object.getString("ObjectDescription");
                                    ObjectDescription = ObjectDescription.equals("null") ? "" : ObjectDescription;
                                    String WorkflowElementDataId = object.getString("WorkflowElementDataId");
                                    WorkflowElementDataId = WorkflowElementDataId.equals("null") ? "" : WorkflowElementDataId;

                                    //incident datalist
                                    datamap = new HashMap<>();

                                    datamap.put(tags[0], IncidentId);
                                    datamap.put(tags[1], ObjectDataId);
                                    datamap.put(tags[2], IncidentName);
                                    datamap.put(tags[3], ObjectName);
                                    datamap.put(tags[4], ObjectDescription);
                                    datamap.put(tags[5], WorkflowElementDataId);

                                    // The map always holds six entries at this point, so every
                                    // item in Data adds a row and sets checkItems.
                                    if (!datamap.isEmpty()) {
                                        incidentList.add(datamap);
                                        checkItems = true;
                                    }
                                }//Incident Array end here

                                if (checkItems) {
                                    // The adapter is built once per list, on the first page or
                                    // after a refresh; later pages only append to incidentList and
                                    // notify the existing adapter.
                                    if (firstPage) {
                                        adapter = new MyPendingApproval_RecycleView_Adapter(incidentList);
                                        rv.setAdapter(adapter);
                                        firstPage = false;
                                    }
                                    adapter.notifyDataSetChanged();
                                    // page now names the next page to fetch; with three pages of
                                    // 10 loaded, it is 4.
                                    page++;
                                    checkItems = false;
                                }
                                hidePDialog();
                                swipeRefreshLayout.setRefreshing(false);
                            } else {
                                // A refresh that returns no rows still empties the list, but only
                                // once an adapter exists to be notified.
                                if (swipeRefreshLayout.isRefreshing() && adapter != null) {
                                    incidentList.clear();
                                    adapter.notifyDataSetChanged();
                                }
                                if (loadedPages.contains(page)) {
                                    // Removed by value. Taking it out lets the next scroll
                                    // request this page again.
                                    loadedPages.remove(Integer.valueOf(page));
                                }
                                hidePDialog();
                                swipeRefreshLayout.setRefreshing(false);

                                // The message is shown only when page 1 is empty; an empty later
                                // page just ends the paging without a message.
                                if (page == 1) {
                                    showSnackBar(coordinatorLayout, "There are no approvals.");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A parse failure frees the page the same way as an empty reply, so it
                            // can be retried.
                            if (loadedPages.contains(page)) {
                                loadedPages.remove(Integer.valueOf(page));
                            }
                            hidePDialog();
                            swipeRefreshLayout.setRefreshing(false);
                            showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loadedPages.contains(page)) {
                    loadedPages.remove(Integer.valueOf(page));
                }
                hidePDialog();
                swipeRefreshLayout.setRefreshing(false);

                // Timeouts get their own message; every other Volley error shows the general one.
                if (error instanceof TimeoutError) {
                    showSnackBar(coordinatorLayout, "Timeout error, please try again later.");
                } else {
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
            }
        });

        // The timeout comes from the InitialTimeOut integer resource; the retry count and backoff
        // are Volley's defaults.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, REQUEST_TAG);
    }

    /**
     * Returns input unchanged when it is null, empty or shorter than limit; otherwise it keeps the
     * first limit characters and appends "...". A length equal to limit is also cut, so with limit
     * 100 a 100-character name becomes 103 characters.
     */
    public String limitString(String input, int limit) {
        if (!TextUtils.isEmpty(input)) {
            if (input.length() >= limit) {
                input = input.substring(0, limit) + "...";
            }
        }

        return input;
    }

    /**
     * Not cancelable, so back presses and outside touches do not close it; it stays up until a
     * response or error handler calls hidePDialog.
     */
    private void showPDialog() {
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading, Please wait...");
        pDialog.show();
    }

    /**
     * Setting pDialog to null makes a repeated call do nothing, since several paths may call this
     * for the same load.
     */
    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * The back key first closes an open drawer and only leaves the screen when the drawer is
     * already closed.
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
        // Coming back to this screen relaunches it with the same intent and finishes this
        // instance, so the list is always loaded afresh. Pending list requests are cancelled and
        // the dialog closed so the finishing instance gets no further callbacks.
        startActivity(getIntent());
        AppController.getInstance().cancelPendingRequests(REQUEST_TAG);
        hidePDialog();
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
        // Resume handling for the drawer is handed to CommonUtils together with this screen.
        CommonUtils.getInstance().onActivityResume(MyPendingApproval_Activity.this, drawer, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar gets no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            // Home, Support and Settings also open offline when the user's IsOfflineUser value
            // parses as true. The other screens need a connection, and tapping them offline does
            // nothing apart from closing the drawer.
            if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent intent = new Intent(getApplicationContext(), Home_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_incidentregister) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent intent = new Intent(getApplicationContext(), MultipleRegisters_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_newincident) {
            // Choosing a new incident is passed to CommonUtils with the user's Uid, token, service
            // URL and offline flag instead of opening a screen here.
            CommonUtils.getInstance().SelectIncidentType(MyPendingApproval_Activity.this, datasource,
                    LoggedUser.get("Uid"), serviceURL, LoggedUser.get("Token"), Boolean.valueOf(LoggedUser.get("IsOfflineUser")));
        } else if (id == R.id.nav_myincidents) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent intent = new Intent(getApplicationContext(), MyIncident_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_myactions) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent intent = new Intent(getApplicationContext(), MyAction_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_myinvestigations) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent intent = new Intent(getApplicationContext(), MyInvestigation_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_reporting) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent intent = new Intent(getApplicationContext(), Report_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_support) {
            if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent intent = new Intent(getApplicationContext(), Support_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_settings) {
            if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent intent = new Intent(getApplicationContext(), Settings_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_logout) {
            session.logoutUser();
        }

        // The drawer is closed after every item, whether or not a screen was opened.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Called on connectivity changes; it only reports the new state and does not reload the
        // list.
        showSnack(isConnected);
    }

    /**
     * Picks the online or offline message and shows it in the coordinator layout.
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
