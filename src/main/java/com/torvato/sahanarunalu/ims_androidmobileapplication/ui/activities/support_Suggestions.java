/*
 * Lets a logged-in user send a suggestion message by email through the configured web service, and
 * also hosts the app's shared navigation drawer. onCreate reads the session's user and settings
 * maps, fills the drawer header, pre-fills the email field and wires the send button. The button
 * calls sendMail only when both message and email are non-empty. sendMail builds a query-string
 * URL and queues a Volley POST, whose listeners report the outcome in a snackbar. Drawer
 * selections open other screens, mostly only while connected, and each connectivity change shows a
 * snackbar whose dismissal restarts this activity.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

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

/**
 * The session maps are loaded once in onCreate and read again by sendMail and by the drawer
 * handler, so changes made to the session later are not seen until the activity is recreated.
 */
public class support_Suggestions extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, IMSBroadcastReceiver.ConnectivityReceiverListener {
    Button sendMail;
    EditText name,email,message;
    private String serviceURL;
    private SessionManager session;
    private HashMap<String, String> LoggedUser;
    private HashMap<String, String> UserSettings;
    private CoordinatorLayout coordinatorLayout;
    private Toolbar toolbar;
    /**
     * Rebuilt on every send, so it holds only the URL of the most recent request.
     */
    private String url="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support__suggestions);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        /** Session Class */
        session = new SessionManager(getApplicationContext());
        // The login check runs before the user and settings maps below are read.
        session.checkLogin();

        /** Get Logged User Details */
        LoggedUser = session.getUserDetails();

        /** Get User Settings */
        UserSettings = session.getUserSettings();
        // The drawer's new-incident item reads serviceURL before any mail is sent.
        serviceURL = UserSettings.get("ServiceURL");

        /** Setting up the Toolbar */
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Suggestions");

        /** Setting the Navigation Drawer */
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's navigation button, and syncState makes the icon match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,drawer,toolbar,R.string.NavigationDrawerOpen,R.string.NavigationDrawerClose);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        /** Get the Navigation View */
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(support_Suggestions.this);

        /** Get Header / Employee Picture from Navigation View */
        View navigationHeaderView = navigationView.getHeaderView(0);
        ImageView employeePicture = navigationHeaderView.findViewById(R.id.ivUserImage);
        // An empty string means no picture, and the header then keeps the image set in its layout.
        String imageString = LoggedUser.get("ImageString");

        /** If imageString is not empty, then incoming image string should be converted to image */
        if(!imageString.equals("")) {
            // BitmapFactory.decodeByteArray returns null for bytes it cannot decode as an image,
            // and setImageBitmap(null) then leaves the header picture empty.
            byte[] decodedString = Base64.decode(imageString.getBytes(), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            employeePicture.setImageBitmap(decodedByte);
        }


        ((TextView) navigationHeaderView.findViewById(R.id.tvPosition)).setText(LoggedUser.get("Position"));
        ((TextView) navigationHeaderView.findViewById(R.id.tvSalutation)).setText(LoggedUser.get("Salutation"));

        /** If GuestMode is "false", disable the online-only menu items. */
        if (LoggedUser.get("GuestMode").equals("false")) {
            // Of the items handled in onNavigationItemSelected, new incident, support, settings
            // and logout stay enabled here.
            Menu menu= navigationView.getMenu();
            menu.findItem(R.id.nav_home).setEnabled(false);
            menu.findItem(R.id.nav_incidentregister).setEnabled(false);
            menu.findItem(R.id.nav_myincidents).setEnabled(false);
            menu.findItem(R.id.nav_myactions).setEnabled(false);
            menu.findItem(R.id.nav_myapprovals).setEnabled(false);
            menu.findItem(R.id.nav_myinvestigations).setEnabled(false);
            menu.findItem(R.id.nav_reporting).setEnabled(false);
        }

        /** initialise views */
        name = findViewById(R.id.suggestionsName);
        email = findViewById(R.id.suggestionsEmail);
        message = findViewById(R.id.suggestionsMessage);
        sendMail = findViewById(R.id.suggestionSendMail);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        /** Setting the LoggedUser Email Address as the default value */
        email.setText(LoggedUser.get("Email"));

        sendMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name field is neither checked nor sent, and a message or email made only of
                // spaces still passes this test.
                if(!message.getText().toString().equals("") && !email.getText().toString().equals("")){
                    sendMail();
                }else {
                    showSnackBar(coordinatorLayout,"Please enter message and email address.");

                }

            }
        });



    }

    /**
     * Re-reads the service URL from the settings map, so each request uses the value stored in the
     * session at the moment of sending.
     */
    private void sendMail() {
        serviceURL = UserSettings.get("ServiceURL");
        String token = LoggedUser.get("Token");
        final String msg=message.getText().toString();

        // The message body and sender address go through Uri.encode so that spaces or ampersands
        // cannot break the query string, for example "a b&c" becomes "a%20b%26c". The token,
        // subject and recipient are inserted unencoded.
        url = serviceURL + "/Home/SendEmailNotification?Token=" + token + "&sendImmediate=true&body=" + Uri.encode(msg) + "&subject=Suggestions&toEmail=support@vendor.example&fromEmail=" + Uri.encode(email.getText().toString());

        try {
            // The JSON body is null, so all data travels in the query string. Volley delivers both
            // listeners on the main thread, where the snackbar can be shown.
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // A confirmation appears only when "Success" is the string "true".
                                // Any other value shows the error message, as a missing key
                                // (JSONException) does.
                                if (response.getString("Success").equals("true")) {
                                    showSnackBar(coordinatorLayout,"Message sent successfully.");
                                } else {
                                    showSnackBar(coordinatorLayout,"Error, please contact administrator.");
                                }
                            } catch (JSONException e) {
                                showSnackBar(coordinatorLayout,"Error, please contact administrator.");
                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Only a timeout gets the try-again message. Every other VolleyError,
                            // including server error responses, gets the generic message.
                            if (error instanceof TimeoutError) {
                                error.printStackTrace();
                                showSnackBar(coordinatorLayout, "Timeout error, please try again later.");
                            }
                            else {
                                showSnackBar(coordinatorLayout,"Error, please contact administrator.");
                                error.printStackTrace();
                            }
                        }
                    }
            );

            // The timeout in milliseconds comes from an integer resource, while the retry count
            // and backoff multiplier are Volley's defaults.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


            // Queues the request on the application-wide Volley queue, and the call returns before
            // any response arrives.
            AppController.getInstance().addToRequestQueue(postRequest);

        } catch(Exception e) {

        }

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each branch opens its screen only if its connectivity test passes, otherwise nothing
        // opens. In either case the drawer is closed and true is returned, so the tap counts as
        // handled.
        int id = item.getItemId();

        if (id == R.id.nav_home) {

            // Boolean.valueOf is true only for "true" in any letter case, and false for null or
            // any other text, so home, support and settings also open for offline users without a
            // connection.
            if(IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent i = new Intent(getApplicationContext(), Home_Activity.class);
                // If Home is already in the back stack, the activities above it are finished
                // instead of a second copy being stacked.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }

        }else if (id == R.id.nav_incidentregister) {

            if(IMSBroadcastReceiver.isConnected()) {
                Intent i = new Intent(getApplicationContext(), MultipleRegisters_Activity.class);
                startActivity(i);
            }

        }else if (id == R.id.nav_newincident) {

            if (LoggedUser.get("GuestMode").equals("false")) {

                /* Open Incident Details for a new incident. */
                Intent intent = new Intent(getApplicationContext(), IncidentDetails_Activity.class);
                // NEW_TASK together with CLEAR_TASK empties the current task so the incident
                // screen becomes its root, and finish() ends this instance as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The four values travel together in one Bundle, stored under the extra key
                // "DataSet".
                Bundle bundle = new Bundle();
                bundle.putString("IncidentId", "0");
                bundle.putString("workflowElementTypeName", "IncidentObject");
                bundle.putBoolean("LoginCheck", false);
                bundle.putString("IncidentActionId", "-1");
                intent.putExtra("DataSet", bundle);
                startActivity(intent);
                finish();

            } else {

                if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                    /** Let the user select an incident type */
                    CommonUtils.getInstance().SelectIncidentType(this, new DataSource(this), LoggedUser.get("Uid"), serviceURL, LoggedUser.get("Token"), Boolean.valueOf(LoggedUser.get("IsOfflineUser")));
                }

            }

        }  else if (id == R.id.nav_myincidents) {

            if(IMSBroadcastReceiver.isConnected()) {
                Intent i = new Intent(getApplicationContext(), MyIncident_Activity.class);
                startActivity(i);
            }

        } else if (id == R.id.nav_myactions) {

            if(IMSBroadcastReceiver.isConnected()) {
                Intent i = new Intent(getApplicationContext(), MyAction_Activity.class);
                startActivity(i);
            }

        } else if (id == R.id.nav_myapprovals) {

            if(IMSBroadcastReceiver.isConnected()) {
                Intent i = new Intent(getApplicationContext(), MyPendingApproval_Activity.class);
                startActivity(i);
            }

        } else if (id == R.id.nav_myinvestigations) {

            if(IMSBroadcastReceiver.isConnected()) {
                Intent i = new Intent(getApplicationContext(), MyInvestigation_Activity.class);
                startActivity(i);
            }

        } else if (id == R.id.nav_reporting) {

            if(IMSBroadcastReceiver.isConnected()) {
                Intent i = new Intent(getApplicationContext(), Report_Activity.class);
                startActivity(i);
            }

        }else if (id == R.id.nav_support) {

            if(IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent i = new Intent(getApplicationContext(), Support_Activity.class);
                startActivity(i);
            }

        }else if (id == R.id.nav_settings) {

            if(IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent i = new Intent(getApplicationContext(), Settings_Activity.class);
                startActivity(i);
            }

        }
        else if(id == R.id.nav_logout) {

            // The drawer is still closed after logout, because the code below runs for every
            // branch.
            session.logoutUser();

        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /** Shows the connectivity status when it changes */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        showSnack(isConnected);
    }

    /**
     * Relaunches with the same intent and finishes this instance, so onCreate runs again and
     * rebuilds the screen from the session.
     */
    private void restartActivity() {

        /** To Restart Current Activity */
        Intent intent = getIntent();
        startActivity(intent);
        finish();

    }

    /**
     * The two messages differ only by the connection state passed in.
     */
    private void showSnack(boolean isConnected) {

        String message;

        if (isConnected) {
            message = "Connected to internet, you are working online.";
        } else {
            message = "No internet connection, you are working offline.";
        }

        /** Showing the Status in Snackbar with Callback */
        Snackbar.Callback mySnackbarCallback = new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                restartActivity();
            }
        };

        showSnackBar(coordinatorLayout,message,mySnackbarCallback);

    }

    @Override
    protected void onResume() {
        super.onResume();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // This activity is passed both as the context and as the last argument, along with the
        // drawer looked up here.
        CommonUtils.getInstance().onActivityResume(this, drawer, this);

    }

}
