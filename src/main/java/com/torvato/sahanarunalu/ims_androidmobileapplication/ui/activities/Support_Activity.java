/*
 * Support hub reached from the navigation drawer: it lists five fixed support entries and lets the
 * user move to other screens. onCreate checks the login, reads the user and settings maps from the
 * session, fills the drawer header and, for users whose GuestMode is "false", disables most drawer
 * entries. onNavigationItemSelected then routes each drawer choice, gating most targets on
 * connectivity or the offline-user flag. onResume sets up connectivity handling again, and each
 * change shows a snackbar.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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

import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters.SupportActivity_RecycleView_Adapter;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.google.android.material.navigation.NavigationView;

import java.util.HashMap;

public class Support_Activity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, IMSBroadcastReceiver.ConnectivityReceiverListener {

    private SessionManager session;
    private HashMap<String, String> LoggedUser, UserSettings;
    private String serviceURL = "";
    private SupportActivity_RecycleView_Adapter adapter;
    private RecyclerView rv;
    private CoordinatorLayout coordinatorLayout;
    private String[] stArrayData;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager llm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getApplicationContext());
        // Runs before any session data is read; LoggedUser and UserSettings are used both while
        // building the header and later in the drawer choices.
        session.checkLogin();
        setContentView(R.layout.support_activity_layout);

        //getting the logged user details
        LoggedUser = session.getUserDetails();
        UserSettings = session.getUserSettings();
        // Kept in a field only for the incident-type picker in onNavigationItemSelected.
        serviceURL = UserSettings.get("ServiceURL");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Support");
        setSupportActionBar(toolbar);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer button to the drawer; syncState sets the icon to
        // match whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.NavigationDrawerOpen, R.string.NavigationDrawerClose);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);
        ImageView ivUserImage = headerView.findViewById(R.id.ivUserImage);
        String image = LoggedUser.get("ImageString");
        // An empty ImageString skips decoding and leaves the layout's default image. Otherwise the
        // Base64 text is decoded into a bitmap; if the bytes are not a valid image, BitmapFactory
        // returns null and the view is cleared.
        if (!image.equals("")) {
            byte[] decodedString = Base64.decode(image.getBytes(), Base64.DEFAULT);
            Bitmap resizedbitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            ivUserImage.setImageBitmap(resizedbitmap);
        }
        TextView tvPosition = headerView.findViewById(R.id.tvPosition);
        tvPosition.setText(LoggedUser.get("Position"));
        TextView tvSalutation = headerView.findViewById(R.id.tvSalutation);
        tvSalutation.setText(LoggedUser.get("Salutation"));

        // The check is an exact, case-sensitive match on the text "false"; any other value, such
        // as "true" or "False", leaves every entry enabled. Disabled entries can't be picked, so
        // their branches below are reached only in that other case. New incident, settings and
        // logout are not touched here.
        if (LoggedUser.get("GuestMode").equals("false")) {
            Menu nav_Menu = navigationView.getMenu();
            nav_Menu.findItem(R.id.nav_home).setEnabled(false);
            nav_Menu.findItem(R.id.nav_incidentregister).setEnabled(false);
            nav_Menu.findItem(R.id.nav_myincidents).setEnabled(false);
            nav_Menu.findItem(R.id.nav_myactions).setEnabled(false);
            nav_Menu.findItem(R.id.nav_myapprovals).setEnabled(false);
            nav_Menu.findItem(R.id.nav_myinvestigations).setEnabled(false);
            nav_Menu.findItem(R.id.nav_reporting).setEnabled(false);
        }

        //for swipe refresh layout implementation
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // The listener does nothing and the layout is disabled just after, so the pull-to-refresh
        // gesture never starts on this screen.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {


            }
        });
        swipeRefreshLayout.setEnabled(false);


        //setting the recycler view layout
        rv = findViewById(R.id.rv);
        llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        rv.setHasFixedSize(true);

        // Five fixed labels; the adapter receives them in this order.
        stArrayData = new String[]{"GET STARTED", "FAQ", "REPORT AN ISSUE", "CONTACT SUPPORT", "SUGGESTIONS"};

        //adapter for the support menu entries
        adapter = new SupportActivity_RecycleView_Adapter(stArrayData);
        rv.setAdapter(adapter);

    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Each change shows one of two fixed snackbar messages.
        showSnack(isConnected);
    }

    /**
     * Method to display snackbar message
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


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_home) {
            // Home and settings open when online or for offline users, and use CLEAR_TOP so the
            // activities above an existing instance are cleared instead of a new copy being
            // stacked on top.
            if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent i = new Intent(getApplicationContext(), Home_Activity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // if Home_Activity is already created it is brought to front in the hierarchy. If not,a new one is created
                startActivity(i);
            }

        } else if (id == R.id.nav_incidentregister) {
            // This branch and the other connection-only branches start their screen without
            // CLEAR_TOP, so repeated picks stack new copies over this one.
            if (IMSBroadcastReceiver.isConnected()) {
                Intent registerActivityIntent = new Intent(getApplicationContext(), MultipleRegisters_Activity.class);
                startActivity(registerActivityIntent);
            }

        } else if (id == R.id.nav_newincident) {
            // Users whose GuestMode is "false" go straight to the incident details screen in a
            // fresh task. The other branch covers everyone else, and only when online or for an
            // offline user.
            if (LoggedUser.get("GuestMode").equals("false")) {
                Intent newIncidentActivityIntent = new Intent(getApplicationContext(), IncidentDetails_Activity.class);
                newIncidentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);   // start the new incident screen in a fresh task
                Bundle bundleIdentity = new Bundle();
                bundleIdentity.putString("IncidentId", "0");
                bundleIdentity.putString("workflowElementTypeName", "IncidentObject");
                bundleIdentity.putBoolean("LoginCheck", false);
                bundleIdentity.putString("IncidentActionId", "-1");
                // The values travel as one nested Bundle under the key DataSet rather than as
                // separate extras.
                newIncidentActivityIntent.putExtra("DataSet", bundleIdentity);
                startActivity(newIncidentActivityIntent);
                // This screen is finished as well once the new incident screen starts.
                finish();
            } else if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                // A new DataSource is built for each call, because this activity keeps none of its
                // own.
                CommonUtils.getInstance().SelectIncidentType(this, new DataSource(this), LoggedUser.get("Uid"), serviceURL, LoggedUser.get("Token"), Boolean.valueOf(LoggedUser.get("IsOfflineUser")));
            }

        } else if (id == R.id.nav_myincidents) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent MyIncidents_ActivityIntent = new Intent(getApplicationContext(), MyIncident_Activity.class);
                startActivity(MyIncidents_ActivityIntent);
            }

        } else if (id == R.id.nav_myactions) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent MyActions_ActivityIntent = new Intent(getApplicationContext(), MyAction_Activity.class);
                startActivity(MyActions_ActivityIntent);

            }

        } else if (id == R.id.nav_myapprovals) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent MyApprovals_ActivityIntent = new Intent(getApplicationContext(), MyPendingApproval_Activity.class);
                startActivity(MyApprovals_ActivityIntent);
            }
        } else if (id == R.id.nav_myinvestigations) {
            // Unlike home and settings, investigations here need a live connection even for
            // offline users.
            if (IMSBroadcastReceiver.isConnected()) {
                Intent MyInvestigations_ActivityIntent = new Intent(getApplicationContext(), MyInvestigation_Activity.class);
                startActivity(MyInvestigations_ActivityIntent);
            }

        } else if (id == R.id.nav_reporting) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent Report_ActivityIntent = new Intent(getApplicationContext(), Report_Activity.class);
                startActivity(Report_ActivityIntent);
            }

        } else if (id == R.id.nav_settings) {
            if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent Settings_ActivityIntent = new Intent(getApplicationContext(), Settings_Activity.class);
                Settings_ActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // if the activity is already created it is brought to front in the hierarchy. If not,a new one is created
                startActivity(Settings_ActivityIntent);
            }

        } else if (id == R.id.nav_logout) {
            // Logout is left to the session manager; the drawer still closes below.
            session.logoutUser();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Returning true tells the NavigationView to show the item as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // register connection status listener
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Runs each time the screen comes back to the foreground, so this call is repeated on
        // every return.
        CommonUtils.getInstance().onActivityResume(this, drawer, this);
    }
}
