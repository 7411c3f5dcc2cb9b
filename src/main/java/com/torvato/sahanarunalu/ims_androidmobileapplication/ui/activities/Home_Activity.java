/*
 * Runs the home screen: it checks the session, lays out a grid of feature tiles and a navigation
 * drawer, and opens a separate activity for each feature. Most features open only while
 * IMSBroadcastReceiver.isConnected() is true, and Support and Settings also open for offline
 * users. When online at creation, four Volley POST requests fetch record counts and show them as
 * badges, capped at 99. Connectivity changes come through onNetworkConnectionChanged, which
 * recolours the tiles and swaps the action-bar indicator menu. Swipe-to-refresh and onRestart
 * relaunch the activity so everything is rebuilt, and a static instance reference plus
 * performOfflineProgress lets other code show and dismiss a blocking download dialog.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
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
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Home_Activity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, IMSBroadcastReceiver.ConnectivityReceiverListener {

    private final String TAG = getClass().getSimpleName();
    /**
     * Shared by the four count methods. Each one overwrites it with its own URL just before
     * building its request, so it holds whichever URL was built last.
     */
    private String url = "";
    private SwipeRefreshLayout swipeRefreshLayout;
    private SessionManager session;
    /**
     * Logged-in user's details read from the session: Uid, Token, IsOfflineUser, image strings,
     * Position and Salutation are the keys read here.
     */
    private HashMap<String, String> LoggedUser;
    private HashMap<String, String> UserSettings;
    private TextView tvMyIncidentsCount;
    private TextView tvMyActionsCount;
    private TextView tvMyApprovalsCount;
    private TextView tvMyInvestigationsCount;
    /**
     * Set by the count response handlers: true only when the returned count is neither "0" nor
     * "null".
     */
    private boolean hasMyApprovals = false;
    private boolean hasMyIncidents = false;
    private boolean hasMyActions = false;
    private boolean hasMyInvestigations = false;
    /**
     * Badge texts as last received, already capped to "99" for counts of 100 or more.
     */
    private String myIncidentsCount;
    private String myActionsCount;
    private String myApprovalsCount;
    private String myInvestigationCount;
    /**
     * Base address from the user settings. Every count URL is built on it, and it is passed on
     * when a new incident is started.
     */
    private String serviceURL = "";
    private CoordinatorLayout coordinatorLayout;
    /**
     * Points at the most recently created instance, assigned in onCreate, so code holding no
     * reference to this activity can reach performOfflineProgress.
     */
    public static Home_Activity home_activity;
    /**
     * Created when performOfflineProgress gets state 0. It is dismissed by state 3 or when the
     * activity is destroyed.
     */
    private ProgressDialog offlineProgressDialog;
    private DataSource datasource;
    private ImageButton ivMyIncidents;
    private ImageButton ivMyActions;
    private ImageButton ivIncidentRegister;
    private ImageButton ivNewIncident;
    private ImageButton ivMyApprovals;
    private ImageButton ivMyInvestigations;
    private ImageButton ivReports;
    private ImageButton ivSupport;
    private ImageButton ivSettings;
    private TextView tvMyIncidents;
    private TextView tvMyActions;
    private TextView tvIncidentRegister;
    private TextView tvNewIncident;
    private TextView tvMyApprovals;
    private TextView tvMyInvestigations;
    private TextView tvReports;
    private TextView tvSupport;
    private TextView tvSettings;
    /**
     * Kept from onCreateOptionsMenu so showSnack can clear it and inflate the other indicator
     * later without invalidating the options menu.
     */
    private Menu menuitems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Manage Session
        session = new SessionManager(getApplicationContext());
        // The session check runs before any layout or user data is touched.
        session.checkLogin();

        setContentView(R.layout.home_activity_layout);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        //Get Logged User Details and service url
        LoggedUser = session.getUserDetails();
        UserSettings = session.getUserSettings();
        // serviceURL is the base for every request URL built below. If the setting is absent, the
        // URLs start with the text "null".
        serviceURL = UserSettings.get("ServiceURL");

        datasource = new DataSource(this);
        // Each new instance replaces the static reference, including the fresh instance that
        // restartActivity starts.
        home_activity = this;

        ivMyIncidents = findViewById(R.id.ivMyIncidents);
        ivMyActions = findViewById(R.id.ivMyActions);
        ivIncidentRegister = findViewById(R.id.ivIncidentRegister);
        ivNewIncident = findViewById(R.id.ivNewIncident);
        ivMyApprovals = findViewById(R.id.ivMyApprovals);
        ivMyInvestigations = findViewById(R.id.ivMyInvestigations);
        ivReports = findViewById(R.id.ivReports);
        ivSupport = findViewById(R.id.ivSupport);
        ivSettings = findViewById(R.id.ivSettings);
        tvMyIncidents = findViewById(R.id.tvMyIncidents);
        tvMyActions = findViewById(R.id.tvMyActions);
        tvIncidentRegister = findViewById(R.id.tvIncidentRegister);
        tvNewIncident = findViewById(R.id.tvNewIncident);
        tvMyApprovals = findViewById(R.id.tvMyApprovals);
        tvMyInvestigations = findViewById(R.id.tvMyInvestigations);
        tvReports = findViewById(R.id.tvReports);
        tvSupport = findViewById(R.id.tvSupport);
        tvSettings = findViewById(R.id.tvSettings);
        tvMyIncidentsCount = findViewById(R.id.tvMyIncidentsCount);
        tvMyActionsCount = findViewById(R.id.tvMyActionsCount);
        tvMyApprovalsCount = findViewById(R.id.tvMyApprovalsCount);
        tvMyInvestigationsCount = findViewById(R.id.tvMyInvestigationsCount);

        // Must come after the findViewById calls above, because it recolours those views according
        // to current connectivity.
        setControls();

        // Counts are requested only when online at creation time. Offline, the badges keep
        // whatever text the layout gives them until a restart happens while connected.
        if (IMSBroadcastReceiver.isConnected()){
            callMyApprovals();
            callMyInvestigation();
            callMyAction();
            callMyIncident();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar has to be the action bar before the drawer toggle below is built on it.
        setSupportActionBar(toolbar);

        // Each tile's colour is only visual. Every click handler repeats its own connectivity
        // check, so a greyed tile still receives taps but does nothing.
        ivIncidentRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (IMSBroadcastReceiver.isConnected()){
                    Intent irIntent = new Intent(getApplicationContext(), MultipleRegisters_Activity.class);
                    startActivity(irIntent);
                }
            }
        });

        ivMyIncidents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (IMSBroadcastReceiver.isConnected()){
                    Intent miIntent = new Intent(getApplicationContext(), MyIncident_Activity.class);
                    startActivity(miIntent);
                }
            }
        });

        ivNewIncident.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // New Incident has no connectivity gate here. CommonUtils decides what to do from
                // the user id, service URL, token and offline flag. Boolean.valueOf yields true
                // only for the text "true" in any case, so a missing flag means not offline.
                CommonUtils.getInstance().SelectIncidentType(Home_Activity.this, datasource, LoggedUser.get("Uid"), serviceURL,
                        LoggedUser.get("Token"), Boolean.valueOf(LoggedUser.get("IsOfflineUser")));
            }
        });

        ivReports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (IMSBroadcastReceiver.isConnected()){
                    Intent rIntent = new Intent(getApplicationContext(), Report_Activity.class);
                    startActivity(rIntent);
                }
            }
        });

        ivMyApprovals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (IMSBroadcastReceiver.isConnected()){
                    // Unlike the other tiles, this one builds its intent from the activity itself
                    // instead of the application context.
                    Intent apIntent = new Intent(Home_Activity.this, MyPendingApproval_Activity.class);
                    startActivity(apIntent);
                }
            }
        });

        ivMyActions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (IMSBroadcastReceiver.isConnected()){
                    Intent acIntent = new Intent(getApplicationContext(), MyAction_Activity.class);
                    startActivity(acIntent);
                }
            }
        });

        ivMyInvestigations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (IMSBroadcastReceiver.isConnected()){
                    Intent miIntent = new Intent(getApplicationContext(), MyInvestigation_Activity.class);
                    startActivity(miIntent);
                }
            }
        });

        ivSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Support opens when online or, failing that, for offline users. For example,
                // offline with IsOfflineUser "true" it opens, while offline with the flag missing
                // it does nothing.
                if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))){
                    Intent supIntent = new Intent(getApplicationContext(), Support_Activity.class);
                    startActivity(supIntent);
                }
            }
        });

        ivSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))){
                    Intent setIntent = new Intent(getApplicationContext(), Settings_Activity.class);
                    startActivity(setIntent);
                }
            }
        });

        //Navigation Drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer button to the drawer, and syncState sets the button
        // icon to match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.NavigationDrawerOpen, R.string.NavigationDrawerClose);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // User details go into the drawer header view at index 0, not into the activity layout.
        View hView = navigationView.getHeaderView(0);
        String encodedImage;
        byte[] decodedByteArray;

        ImageView iv_UserImage = hView.findViewById(R.id.ivUserImage);
        encodedImage = LoggedUser.get("ImageString");
        // Images arrive as Base64 text decoded with the default flags. A missing or empty string
        // leaves the layout's image in place. If the bytes are not a decodable image,
        // decodeByteArray returns null and the view ends up with no bitmap.
        if (encodedImage != null && !encodedImage.equals("")) {
            decodedByteArray = Base64.decode(encodedImage.getBytes(), Base64.DEFAULT);
            iv_UserImage.setImageBitmap(BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length));
        }

        TextView tv_Position = hView.findViewById(R.id.tvPosition);
        // Position and Salutation come straight from the session map with no empty check.
        tv_Position.setText(LoggedUser.get("Position"));

        TextView tv_Salutation = hView.findViewById(R.id.tvSalutation);
        tv_Salutation.setText(LoggedUser.get("Salutation"));

        // The client logo lives in the activity layout rather than the drawer header, but it is
        // decoded the same way as the user image.
        ImageView iv_ClientLogo = findViewById(R.id.imvClientLogo);
        encodedImage = LoggedUser.get("ClientImageString");
        if (encodedImage != null && !encodedImage.equals("")) {
            decodedByteArray = Base64.decode(encodedImage.getBytes(), Base64.DEFAULT);
            iv_ClientLogo.setImageBitmap(BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.length));
        }

        //Swipe To Refresh
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // Refreshing does not re-query the counts in place. It relaunches the activity, so all of
        // onCreate, including the count requests, runs again.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        restartActivity();
                    }
                }
        );
    }

    /**
     * Applies one of two colour schemes, reading connectivity itself. Online: My Incidents and My
     * Actions use colorPrimaryDark and the other seven use White. Offline: the six online-only
     * tiles turn grey.
     */
    private void setControls(){
        if (IMSBroadcastReceiver.isConnected()){
            ivMyIncidents.setColorFilter(getResources().getColor(R.color.colorPrimaryDark));
            tvMyIncidents.setTextColor(ContextCompat.getColor(this,R.color.colorPrimaryDark));

            ivMyActions.setColorFilter(getResources().getColor(R.color.colorPrimaryDark));
            tvMyActions.setTextColor(ContextCompat.getColor(this,R.color.colorPrimaryDark));

            ivIncidentRegister.setColorFilter(getResources().getColor(R.color.White));
            tvIncidentRegister.setTextColor(ContextCompat.getColor(this,R.color.White));

            ivMyApprovals.setColorFilter(getResources().getColor(R.color.White));
            tvMyApprovals.setTextColor(ContextCompat.getColor(this,R.color.White));

            ivMyInvestigations.setColorFilter(getResources().getColor(R.color.White));
            tvMyInvestigations.setTextColor(ContextCompat.getColor(this,R.color.White));

            ivReports.setColorFilter(getResources().getColor(R.color.White));
            tvReports.setTextColor(ContextCompat.getColor(this,R.color.White));

            ivNewIncident.setColorFilter(getResources().getColor(R.color.White));
            tvNewIncident.setTextColor(ContextCompat.getColor(this,R.color.White));

            ivSupport.setColorFilter(getResources().getColor(R.color.White));
            tvSupport.setTextColor(ContextCompat.getColor(this,R.color.White));

            ivSettings.setColorFilter(getResources().getColor(R.color.White));
            tvSettings.setTextColor(ContextCompat.getColor(this,R.color.White));
        } else {
            ivMyIncidents.setColorFilter(getResources().getColor(R.color.disable));
            tvMyIncidents.setTextColor(ContextCompat.getColor(this,R.color.disable));

            ivMyActions.setColorFilter(getResources().getColor(R.color.disable));
            tvMyActions.setTextColor(ContextCompat.getColor(this,R.color.disable));

            ivIncidentRegister.setColorFilter(getResources().getColor(R.color.disable));
            tvIncidentRegister.setTextColor(ContextCompat.getColor(this,R.color.disable));

            ivMyApprovals.setColorFilter(getResources().getColor(R.color.disable));
            tvMyApprovals.setTextColor(ContextCompat.getColor(this,R.color.disable));

            ivMyInvestigations.setColorFilter(getResources().getColor(R.color.disable));
            tvMyInvestigations.setTextColor(ContextCompat.getColor(this,R.color.disable));

            ivReports.setColorFilter(getResources().getColor(R.color.disable));
            tvReports.setTextColor(ContextCompat.getColor(this,R.color.disable));

            // New Incident, Support and Settings turn grey offline only for users who are not
            // offline users. An offline user keeps these three in whatever colour they had before,
            // White if an earlier online call set it.
            if (!Boolean.valueOf(LoggedUser.get("IsOfflineUser"))){
                ivNewIncident.setColorFilter(getResources().getColor(R.color.disable));
                tvNewIncident.setTextColor(ContextCompat.getColor(this,R.color.disable));

                ivSupport.setColorFilter(getResources().getColor(R.color.disable));
                tvSupport.setTextColor(ContextCompat.getColor(this,R.color.disable));

                ivSettings.setColorFilter(getResources().getColor(R.color.disable));
                tvSettings.setTextColor(ContextCompat.getColor(this,R.color.disable));
            }
        }
    }

    /**
     * Fetches the approvals count. The token travels in the query string and the POST has no body.
     * Tracing RecordCount: 150 gives getInt 150, which is at least 100, so the badge shows "99"; 7
     * gives "7" with the flag set true; 0 gives "0" with the flag false. A missing key throws
     * JSONException and shows the error snackbar.
     */
    private void callMyApprovals() {
        url = serviceURL + "/Home/GetQuickUpdateInfo?Page=1&PageSize=10&RecordCount=0&QuickUpdateType=MyAppvoval&Token="
                + LoggedUser.get("Token");
        JsonObjectRequest countRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject responseObject) {
                try {
                    if (responseObject.getInt("RecordCount") >= 100) {
                        myApprovalsCount = "99";
                    } else {
                        myApprovalsCount = responseObject.getString("RecordCount");
                    }

                    // Compares the string form of the count. The "null" text shows 0 in the badge
                    // and clears the stored count.
                    if (myApprovalsCount.equals("null")) {
                        myApprovalsCount = "";
                        tvMyApprovalsCount.setText("0");
                        hasMyApprovals = false;
                    } else if (myApprovalsCount.equals("0")) {
                        tvMyApprovalsCount.setText(myApprovalsCount);
                        hasMyApprovals = false;
                    } else {
                        tvMyApprovalsCount.setText(myApprovalsCount);
                        hasMyApprovals = true;
                    }
                } catch (JSONException e) {
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts get their own message so the user knows to retry. Every other Volley
                // failure, including HTTP errors, gets the generic one.
                if (error instanceof TimeoutError) {
                    showSnackBar(coordinatorLayout, "Timeout error, please try again later.");
                } else {
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
            }
        });
        // The initial timeout comes from an integer resource, and Volley's default retry count and
        // backoff multiplier apply on top of it.
        countRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request goes onto the app-wide queue held by AppController. Volley delivers the
        // callbacks on the main thread, so they can update the badge views directly.
        AppController.getInstance().addToRequestQueue(countRequest);
    }

    /**
     * Same flow as the approvals count, but with QuickUpdateType MyInvestigation, filling the
     * investigations badge and flag.
     */
    private void callMyInvestigation() {
        url = serviceURL + "/Home/GetQuickUpdateInfo?Page=1&PageSize=10&RecordCount=0&QuickUpdateType=MyInvestigation&Token="
                + LoggedUser.get("Token");
        JsonObjectRequest countRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject responseObject) {
                try {
                    // Caps the count for the badge: 250 becomes "99", while 42 is shown as the
                    // server sent it.
                    if (responseObject.getInt("RecordCount") >= 100) {
                        myInvestigationCount = "99";
                    } else {
                        myInvestigationCount = responseObject.getString("RecordCount");
                    }

                    if (myInvestigationCount.equals("null")) {
                        myInvestigationCount = "";
                        tvMyInvestigationsCount.setText("0");
                        hasMyInvestigations = false;
                    } else if (myInvestigationCount.equals("0")) {
                        tvMyInvestigationsCount.setText(myInvestigationCount);
                        hasMyInvestigations = false;
                    } else {
                        tvMyInvestigationsCount.setText(myInvestigationCount);
                        hasMyInvestigations = true;
                    }
                } catch (JSONException e) {
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof TimeoutError) {
                    showSnackBar(coordinatorLayout, "Timeout error, please try again later.");
                } else {
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
            }
        });
        countRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(countRequest);
    }

    /**
     * Same flow again with QuickUpdateType MyAction, driving the actions badge and hasMyActions.
     */
    private void callMyAction() {
        url = serviceURL + "/Home/GetQuickUpdateInfo?Page=1&PageSize=10&RecordCount=0&QuickUpdateType=MyAction&Token="
                + LoggedUser.get("Token");
        JsonObjectRequest countRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject responseObject) {
                try {
                    if (responseObject.getInt("RecordCount") >= 100) {
                        myActionsCount = "99";
                    } else {
                        myActionsCount = responseObject.getString("RecordCount");
                    }

                    if (myActionsCount.equals("null")) {
                        myActionsCount = "";
                        tvMyActionsCount.setText("0");
                        hasMyActions = false;
                    } else if (myActionsCount.equals("0")) {
                        tvMyActionsCount.setText(myActionsCount);
                        hasMyActions = false;
                    } else {
                        tvMyActionsCount.setText(myActionsCount);
                        hasMyActions = true;
                    }
                } catch (JSONException e) {
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof TimeoutError) {
                    showSnackBar(coordinatorLayout, "Timeout error, please try again later.");
                } else {
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
            }
        });
        // Same timeout and retry settings as the other count requests, so all four wait and retry
        // alike.
        countRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(countRequest);
    }

    /**
     * Last of the four count requests, for QuickUpdateType MyIncident. All four are independent
     * and may finish in any order, each touching only its own badge, count and flag.
     */
    private void callMyIncident() {
        url = serviceURL + "/Home/GetQuickUpdateInfo?Page=1&PageSize=10&RecordCount=0&QuickUpdateType=MyIncident&Token="
                + LoggedUser.get("Token");
        JsonObjectRequest countRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject responseObject) {
                try {
                    if (responseObject.getInt("RecordCount") >= 100) {
                        myIncidentsCount = "99";
                    } else {
                        myIncidentsCount = responseObject.getString("RecordCount");
                    }

                    if (myIncidentsCount.equals("null")) {
                        myIncidentsCount = "";
                        tvMyIncidentsCount.setText("0");
                        hasMyIncidents = false;
                    } else if (myIncidentsCount.equals("0")) {
                        tvMyIncidentsCount.setText(myIncidentsCount);
                        hasMyIncidents = false;
                    } else {
                        tvMyIncidentsCount.setText(myIncidentsCount);
                        hasMyIncidents = true;
                    }
                } catch (JSONException e) {
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof TimeoutError) {
                    showSnackBar(coordinatorLayout, "Timeout error, please try again later.");
                } else {
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
            }
        });
        countRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(countRequest);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer. Only a press with the drawer closed leaves the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onRestart() {
        // Coming back to this screen after it was stopped, for example returning from a child
        // activity, closes the drawer. It then replaces this instance with a new one, so the
        // counts are fetched again.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        restartActivity();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The shared resume handling in CommonUtils receives the drawer along with this activity.
        CommonUtils.getInstance().onActivityResume(this, drawer, Home_Activity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when its activity is destroyed would leak its window, so it is
        // dismissed here.
        if (offlineProgressDialog != null && offlineProgressDialog.isShowing()) {
            offlineProgressDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (IMSBroadcastReceiver.isConnected()) {
            getMenuInflater().inflate(R.menu.home_onlineindicator, menu);
        } else {
            getMenuInflater().inflate(R.menu.home_offlineindicator, menu);
        }
        menuitems = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No indicator item has its own handling, so every selection goes to the base class.
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Drawer entries use the same gating as the matching tiles: online-only features need a
        // connection, and Support and Settings also open for offline users.
        if (id == R.id.nav_incidentregister) {
            //Check Connectivity
            if (IMSBroadcastReceiver.isConnected()) {
                Intent irIntent = new Intent(getApplicationContext(), MultipleRegisters_Activity.class);
                startActivity(irIntent);
            }
        } else if (id == R.id.nav_newincident) {
            CommonUtils.getInstance().SelectIncidentType(Home_Activity.this, datasource, LoggedUser.get("Uid"), serviceURL,
                    LoggedUser.get("Token"), Boolean.valueOf(LoggedUser.get("IsOfflineUser")));
        } else if (id == R.id.nav_myincidents) {
            //Check Connectivity
            if (IMSBroadcastReceiver.isConnected()) {
                Intent miIntent = new Intent(getApplicationContext(), MyIncident_Activity.class);
                startActivity(miIntent);
            }
        } else if (id == R.id.nav_myactions) {
            //Check Connectivity
            if (IMSBroadcastReceiver.isConnected()) {
                Intent acIntent = new Intent(getApplicationContext(), MyAction_Activity.class);
                startActivity(acIntent);
            }
        } else if (id == R.id.nav_myapprovals) {
            //Check Connectivity
            if (IMSBroadcastReceiver.isConnected()) {
                Intent apIntent = new Intent(getApplicationContext(), MyPendingApproval_Activity.class);
                startActivity(apIntent);
            }
        } else if (id == R.id.nav_myinvestigations) {
            //Check Connectivity
            if (IMSBroadcastReceiver.isConnected()) {
                Intent miIntent = new Intent(getApplicationContext(), MyInvestigation_Activity.class);
                startActivity(miIntent);
            }
        } else if (id == R.id.nav_reporting) {
            //Check Connectivity
            if (IMSBroadcastReceiver.isConnected()) {
                Intent rIntent = new Intent(getApplicationContext(), Report_Activity.class);
                startActivity(rIntent);
            }
        } else if (id == R.id.nav_support) {
            //Check Connectivity
            if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent supIntent = new Intent(getApplicationContext(), Support_Activity.class);
                startActivity(supIntent);
            }
        } else if (id == R.id.nav_settings) {
            //Check Connectivity
            if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent setIntent = new Intent(getApplicationContext(), Settings_Activity.class);
                startActivity(setIntent);
            }
        } else if (id == R.id.nav_logout) {
            // Logging out is left to SessionManager, and the drawer is still closed afterwards.
            session.logoutUser();
        }

        // The drawer closes after every selection, including ones that opened nothing because the
        // device was offline.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Called through the connectivity listener interface whenever the receiver reports a
        // change.
        showSnack(isConnected);
    }

    private void restartActivity() {
        //Finish this activity and start it again
        Intent restartActivity = getIntent();
        startActivity(restartActivity);
        finish();
    }

    private void showSnack(boolean isConnected) {
        // setControls checks connectivity again itself rather than using the argument, so tile
        // colours follow the receiver's current state.
        setControls();
        String message;
        // Expects onCreateOptionsMenu to have run, because it clears the stored menu and inflates
        // the indicator matching the reported state into it.
        menuitems.clear();

        if (isConnected) {
            getMenuInflater().inflate(R.menu.home_onlineindicator, menuitems);
            message = "Connected to internet, you are working online.";
        } else {
            getMenuInflater().inflate(R.menu.home_offlineindicator, menuitems);
            message = "No internet connection, you are working offline.";
        }
        showSnackBar(coordinatorLayout, message);
    }

    /**
     * Acts only for the logged-in user: the Uid text is parsed and compared with userId. For
     * example, with Uid "5", the call (0, 5) shows the dialog, (3, 5) dismisses it, (0, 6) is
     * ignored, and any state other than 0 or 3 does nothing.
     */
    public void performOfflineProgress(int progressState, int userId) {
        if (userId == Integer.valueOf(LoggedUser.get("Uid"))) {
            switch (progressState) {
                case 0:
                    try {
                        // The dialog cannot be cancelled by the user, so it stays up until state 3
                        // arrives or the activity is destroyed.
                        offlineProgressDialog = new ProgressDialog(this);
                        offlineProgressDialog.setCancelable(false);
                        offlineProgressDialog.setMessage("Downloading offline data, Please wait...");
                        offlineProgressDialog.show();
                    } catch (Exception e) {
                        Snackbar.make(coordinatorLayout, "Error, please contact administrator.", Snackbar.LENGTH_LONG).show();
                    }
                    break;
                case 3:
                    // The null and isShowing checks make state 3 harmless when no dialog was
                    // created or it is already gone.
                    if (offlineProgressDialog != null && offlineProgressDialog.isShowing()) {
                        offlineProgressDialog.dismiss();
                    }
                    break;
            }
        }
    }
}
