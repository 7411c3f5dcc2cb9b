/*
 * Shows a map screen with a navigation drawer and reacts to connectivity changes. onCreateView
 * reads the logged-in user and the settings from SessionManager, then asks the host activity's map
 * fragment for its map, which is delivered to onMapReady. Drawer taps start other activities or
 * log out, and some destinations open only when the device is online. While resumed, the fragment
 * is registered with AppController as the connectivity listener. Each change then shows a
 * Snackbar, and when that Snackbar closes the host activity is restarted.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.torvato.sahanarunalu.ims_androidmobileapplication.AppController;
import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Home_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.IncidentDetails_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.MultipleRegisters_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.MyAction_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.MyIncident_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.MyInvestigation_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.MyPendingApproval_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Report_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Settings_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Support_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;

public class LocationAnalysis_Fragment extends Fragment
        implements NavigationView.OnNavigationItemSelectedListener,
        IMSBroadcastReceiver.ConnectivityReceiverListener, OnMapReadyCallback  {
    /**
     * Created in onCreateView, so it stays null until the view has been inflated;
     * onNavigationItemSelected relies on it for the new-incident and logout items.
     */
    private SessionManager session;
    //Other Variables
    private HashMap<String,String> UserSettings;
    /**
     * Starts as an empty string and is replaced by the "ServiceURL" entry of the user settings;
     * HashMap.get gives null if that key is absent.
     */
    private String serviceURL = "";
    //General Values
    private CoordinatorLayout coordinatorLayout;
    private LatLng location;
    private HashMap<String,String> LoggedUser;
    /**
     * Holds the dialog opened by showPDialog until hidePDialog dismisses it and sets this field
     * back to null.
     */
    private ProgressDialog pDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View locationanalysisFragmentLayout = inflater.inflate(R.layout.locationanalysis_fragment_layout,
                container, false);


        // Session data is read again each time the view is created, through the application
        // context of the inflated layout.
        session = new SessionManager(locationanalysisFragmentLayout.getContext().getApplicationContext());
        LoggedUser = session.getUserDetails();
        UserSettings = session.getUserSettings();
        serviceURL = UserSettings.get("ServiceURL");

        //Initialization of layout elements
        coordinatorLayout = locationanalysisFragmentLayout.findViewById(R.id.coordinatorLayout);

       // Makes the fragment take part in the options menu, so onCreateOptionsMenu and
       // onOptionsItemSelected below are called; both only defer to the superclass.
       setHasOptionsMenu(true);


        location = new LatLng(0,0);
        // The map is looked up in the host activity's fragment manager, not in this fragment's
        // child manager, so R.id.map must be part of the activity's layout. If no fragment with
        // that id is attached, findFragmentById returns null and the next call throws.
        SupportMapFragment supportMapFragment = (SupportMapFragment) getActivity().
                getSupportFragmentManager().findFragmentById(R.id.map);
        supportMapFragment.getMapAsync(this);

        return locationanalysisFragmentLayout;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each drawer id starts one activity; most launches use FLAG_ACTIVITY_CLEAR_TOP, so an
        // instance already on the back stack is brought forward and the activities above it are
        // finished. Every path falls through to closing the drawer.
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            Intent i = new Intent(getContext().getApplicationContext(), Home_Activity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else if (id == R.id.nav_incidentregister) {
            Intent i = new Intent(getContext().getApplicationContext(), MultipleRegisters_Activity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else if (id == R.id.nav_newincident) {
            // A new incident resets the session's incident type id to "0" and sends its starting
            // values inside a nested Bundle under "DataSet"; the receiving activity must read them
            // from that bundle, not from top-level extras.
            session.setIncidentTypeId(String.valueOf(0));

            Intent i = new Intent(getContext().getApplicationContext(), IncidentDetails_Activity.class);
            Bundle b = new Bundle();
            b.putString("IncidentId", "0");
            b.putInt("DataId", 0);
            b.putString("IncidentActionId", "-1");
            i.putExtra("DataSet", b);
            startActivity(i);
        } else if (id == R.id.nav_myincidents) {
            // Offline, this item and the actions, approvals and reporting items start nothing, and
            // the tap only closes the drawer.
            if (IMSBroadcastReceiver.isConnected()) {
                Intent i = new Intent(getContext().getApplicationContext(), MyIncident_Activity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        } else if (id == R.id.nav_myactions) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent i = new Intent(getContext().getApplicationContext(), MyAction_Activity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        } else if (id == R.id.nav_myapprovals) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent i = new Intent(getContext().getApplicationContext(), MyPendingApproval_Activity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        } else if (id == R.id.nav_myinvestigations) {
            Intent i = new Intent(getContext().getApplicationContext(), MyInvestigation_Activity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else if (id == R.id.nav_reporting) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent i = new Intent(getContext().getApplicationContext(), Report_Activity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        } else if (id == R.id.nav_support) {
            Intent i = new Intent(getContext().getApplicationContext(), Support_Activity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else if (id == R.id.nav_settings) {
            Intent i = new Intent(getContext().getApplicationContext(), Settings_Activity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else if (id == R.id.nav_logout) {
            session.logoutUser();
        }

        // The drawer is looked up in this fragment's own view. Returning true marks the item as
        // handled even when no activity was started.
        DrawerLayout drawer = getView().findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The dialog cannot be cancelled by the user, so only hidePDialog closes it.
     */
    private void showPDialog() {
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading, Please wait...");
        pDialog.show();
    }

    private void hidePDialog() {
        // Clearing the field makes a second call a no-op.
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Called for each connectivity change reported while this fragment is the registered
        // listener.
        showSnack(isConnected);
    }

    private void restartActivity() {
        // Relaunches the same intent and then finishes the current instance, so the screen is
        // rebuilt under the new connection state.
        startActivity(getActivity().getIntent());
        getActivity().finish();
    }

    private void showSnack(boolean isConnected) {
        String message;
        if (isConnected) {
            message = "Connected to internet, you are working online.";
        }
        else {
            message = "No internet connection, you are working offline.";
        }

        Snackbar
                .make(coordinatorLayout, message, Snackbar.LENGTH_LONG).setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                restartActivity();
            }
        }).show();
    }

    @Override
    public void onResume() {
        // Registers before super.onResume, so changes reported from this point on reach
        // onNetworkConnectionChanged.
        AppController.getInstance().setConnectivityListener(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        // A screen left behind hears no more of the connection until it resumes.
        if (IMSBroadcastReceiver.connectivityReceiverListener == this) {
            AppController.getInstance().setConnectivityListener(null);
        }
        super.onPause();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

    }
}
