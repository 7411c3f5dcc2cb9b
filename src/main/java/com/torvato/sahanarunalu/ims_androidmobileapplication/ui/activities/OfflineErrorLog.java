package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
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

import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters.OfflineErrorLog_RecycleView_Adapter;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Screen listing the logged user's offline error log entries. It also carries the shared
 * navigation drawer and receives connectivity callbacks.
 */
public class OfflineErrorLog extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, IMSBroadcastReceiver.ConnectivityReceiverListener {
    private OfflineErrorLog_RecycleView_Adapter adapter;
    private RecyclerView rv;
    private ArrayList<HashMap<String, String>> incidentList = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager llm;
    private SessionManager session;
    private HashMap<String, String> LoggedUser, UserSettings;
    private String serviceURL = "";
    private CoordinatorLayout coordinatorLayout;
    private DataSource datasource;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getApplicationContext());
        // The login check runs before any user details or settings are read below.
        session.checkLogin();
        setContentView(R.layout.offlineerrorlog_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Error Log");
        //getting the logged user details
        LoggedUser = session.getUserDetails();
        UserSettings = session.getUserSettings();
        // serviceURL is only used when it is handed to incident type selection from the drawer.
        serviceURL = UserSettings.get("ServiceURL");
        datasource = new DataSource(this);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.NavigationDrawerOpen, R.string.NavigationDrawerClose);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);
        ImageView ivUserImage = headerView.findViewById(R.id.ivUserImage);
        String image = LoggedUser.get("ImageString");
        // An empty ImageString means there is no profile picture, so the header keeps the image
        // from its layout. Otherwise the Base64 text is decoded to bytes and then to a bitmap.
        if (!image.equals("")) {
            byte[] decodedString = Base64.decode(image.getBytes(), Base64.DEFAULT);
            Bitmap resizedbitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            ivUserImage.setImageBitmap(resizedbitmap);
        }

        TextView tvPosition = headerView.findViewById(R.id.tvPosition);
        tvPosition.setText(LoggedUser.get("Position"));
        TextView tvSalutation = headerView.findViewById(R.id.tvSalutation);
        tvSalutation.setText(LoggedUser.get("Salutation"));

        //for swipe refresh layout implementation
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh relaunches this activity with its own intent and finishes the current
                // instance. The log is reloaded from the database in a new onCreate rather than
                // updated in place.
                Intent intent = getIntent();
                startActivity(intent);
                finish();
            }
        });

        incidentList.clear();
        //setting the recycler view layout
        llm = new LinearLayoutManager(this.getApplicationContext());
        rv = findViewById(R.id.rv);
        rv.setLayoutManager(llm);
        // Item changes will not resize the RecyclerView itself.
        rv.setHasFixedSize(true);
        // Only log rows stored under the logged user's Uid are read.
        ArrayList<HashMap<String, String>> list = datasource.getLogData(LoggedUser.get("Uid"));
        adapter = new OfflineErrorLog_RecycleView_Adapter(list);
        rv.setAdapter(adapter);
    }

    /**
     * Connectivity changes are ignored on this screen. Unlike the support screens, no snackbar is
     * shown.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
    }

    /**
     * Home, investigations, support and settings open when online or when the user is flagged as
     * an offline user. Register, incidents, actions, approvals and reporting need a live
     * connection. A blocked item does nothing except close the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_home) {
            // Boolean.valueOf gives false for null or for any text other than "true" in any case.
            // A missing IsOfflineUser flag therefore means online-only access.
            if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent i = new Intent(getApplicationContext(), Home_Activity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // if Home_Activity is already created it is brought to front in the hierarchy. If not,a new one is created
                startActivity(i);
            }

        } else if (id == R.id.nav_incidentregister) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent registerActivityIntent = new Intent(getApplicationContext(), MultipleRegisters_Activity.class);
                registerActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // if the activity is already created it is brought to front in the hierarchy. If not,a new one is created
                startActivity(registerActivityIntent);
            }

        } else if (id == R.id.nav_newincident) {
            // New incident is not gated here. The connection check is left to SelectIncidentType,
            // which receives the offline flag.
            CommonUtils.getInstance().SelectIncidentType(this, datasource, LoggedUser.get("Uid"), serviceURL, LoggedUser.get("Token"), Boolean.valueOf(LoggedUser.get("IsOfflineUser")));


        } else if (id == R.id.nav_myincidents) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent MyIncidents_ActivityIntent = new Intent(getApplicationContext(), MyIncident_Activity.class);
                MyIncidents_ActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // if the activity is already created it is brought to front in the hierarchy. If not,a new one is created
                startActivity(MyIncidents_ActivityIntent);
            }

        } else if (id == R.id.nav_myactions) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent MyActions_ActivityIntent = new Intent(getApplicationContext(), MyAction_Activity.class);
                MyActions_ActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // if the activity is already created it is brought to front in the hierarchy. If not,a new one is created
                startActivity(MyActions_ActivityIntent);
            }

        } else if (id == R.id.nav_myapprovals) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent MyApprovals_ActivityIntent = new Intent(getApplicationContext(), MyPendingApproval_Activity.class);
                MyApprovals_ActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // if the activity is already created it is brought to front in the hierarchy. If not,a new one is created
                startActivity(MyApprovals_ActivityIntent);
            }
        } else if (id == R.id.nav_myinvestigations) {
            if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent MyInvestigations_ActivityIntent = new Intent(getApplicationContext(), MyInvestigation_Activity.class);
                MyInvestigations_ActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // if the activity is already created it is brought to front in the hierarchy. If not,a new one is created
                startActivity(MyInvestigations_ActivityIntent);
            }

        } else if (id == R.id.nav_reporting) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent Report_ActivityIntent = new Intent(getApplicationContext(), Report_Activity.class);
                Report_ActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // if the activity is already created it is brought to front in the hierarchy. If not,a new one is created
                startActivity(Report_ActivityIntent);
            }

        }
        else if (id == R.id.nav_support) {
            if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent Support_ActivityIntent = new Intent(getApplicationContext(), Support_Activity.class);
                Support_ActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // if the activity is already created it is brought to front in the hierarchy. If not,a new one is created
                startActivity(Support_ActivityIntent);
            }

        } else if (id == R.id.nav_settings) {
            if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent Settings_ActivityIntent = new Intent(getApplicationContext(), Settings_Activity.class);
                Settings_ActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // if the activity is already created it is brought to front in the hierarchy. If not,a new one is created
                startActivity(Settings_ActivityIntent);
            }

        } else if (id == R.id.nav_logout) {
            // After logout the method still falls through and closes the drawer.
            session.logoutUser();
        }

        // The drawer closes for every item, including those blocked by the connectivity checks.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // register connection status listener
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // This runs on every resume. The activity passes itself as the listener, so
        // onNetworkConnectionChanged above receives the updates.
        CommonUtils.getInstance().onActivityResume(this, drawer, this);
    }
}
