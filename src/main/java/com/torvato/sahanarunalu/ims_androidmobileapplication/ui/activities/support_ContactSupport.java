/*
 * A contact-support screen. On creation it loads the signed-in user's details and settings from
 * the session, fills the navigation drawer header, and pre-fills the email box. Tapping send
 * checks that the message and email are non-empty. sendMail then builds a POST URL to the
 * service's email-notification endpoint and queues it on the app-wide Volley queue, and the
 * callbacks report success, timeout or error in a snackbar. The drawer listener routes to other
 * screens according to connectivity and session flags, and a connectivity change shows a snackbar
 * that restarts the screen once it is dismissed.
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a free-text message to a fixed support mailbox through the user's configured service. It
 * acts both as the drawer's item listener and as the connectivity listener.
 */
@SuppressWarnings("RedundantIfStatement")
public class support_ContactSupport extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, IMSBroadcastReceiver.ConnectivityReceiverListener
{
    /**
     * Created in onCreate and kept for the logout item in the drawer.
     */
    private SessionManager sessionManager;
    /**
     * User record from the session. The keys read here are ImageString, Position, Salutation,
     * GuestMode, Email, Token, Uid and IsOfflineUser, and each is handled as a string.
     */
    private HashMap<String, String> LoggedUser;
    /**
     * Session settings; only "ServiceURL" is read, as the base of every request URL.
     */
    private HashMap<String, String> UserSettings;
    private String serviceURL;
    private CoordinatorLayout coordinatorLayout;
    private Toolbar toolbar;
    private EditText name;
    private EditText email;
    private EditText message;
    private EditText conNum;
    private Button sendMail;
    /**
     * Message text of the most recent send, taken again from the message box on each sendMail
     * call.
     */
    private String body;
    private String contactNumber;
    /**
     * Full request URL of the last send. It is rebuilt from scratch each time, so it never carries
     * parameters from an earlier message.
     */
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getApplicationContext());
        // The login check runs before the maps are read, so the rest of onCreate works on the
        // session's user record.
        sessionManager.checkLogin();
        LoggedUser = sessionManager.getUserDetails();
        UserSettings = sessionManager.getUserSettings();
        // The drawer's new-incident item reads serviceURL before any mail is sent.
        serviceURL = UserSettings.get("ServiceURL");

        setContentView(R.layout.support__contact_support);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Contact Support");

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.NavigationDrawerOpen, R.string.NavigationDrawerClose);
        // Registering the toggle and calling syncState makes the toolbar's drawer icon match the
        // drawer's current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //Setting Navigation Header
        View header = navigationView.getHeaderView(0);
        ImageView ivUserImage = header.findViewById(R.id.ivUserImage);

        // ImageString must be present in the map, because equals is called on it. An empty string
        // leaves the layout's default picture in place.
        String strImage = LoggedUser.get("ImageString");
        if(!strImage.equals(""))
        {
            // Text that is not valid Base64 makes decode throw IllegalArgumentException. Bytes
            // that decode but are not an image make decodeByteArray return null, which clears the
            // image view.
            byte[] decodedString = Base64.decode(strImage.getBytes(), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            ivUserImage.setImageBitmap(decodedByte);
        }

        TextView tvPosition = header.findViewById(R.id.tvPosition);
        tvPosition.setText(LoggedUser.get("Position"));

        TextView tvSalutation = header.findViewById(R.id.tvSalutation);
        tvSalutation.setText(LoggedUser.get("Salutation"));

        //Switch off Navigation menu items
        if(LoggedUser.get("GuestMode").equals("false"))
        {
            Menu nav_Menu = navigationView.getMenu();
            nav_Menu.findItem(R.id.nav_home).setEnabled(false);
            nav_Menu.findItem(R.id.nav_incidentregister).setEnabled(false);
            nav_Menu.findItem(R.id.nav_myincidents).setEnabled(false);
            nav_Menu.findItem(R.id.nav_myactions).setEnabled(false);
            nav_Menu.findItem(R.id.nav_myapprovals).setEnabled(false);
            nav_Menu.findItem(R.id.nav_myinvestigations).setEnabled(false);
            nav_Menu.findItem(R.id.nav_reporting).setEnabled(false);
        }

        name = findViewById(R.id.csName);
        email = findViewById(R.id.csEmail);
        message = findViewById(R.id.csMessage);
        conNum = findViewById(R.id.rIssueContact);
        sendMail = findViewById(R.id.csSendMaIL);
        // The sender address is pre-filled from the session, but the user may overwrite it before
        // sending.
        email.setText(LoggedUser.get("Email"));

        sendMail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only exactly empty strings are rejected. A message made only of spaces passes
                // and is sent as encoded "+" signs.
                if(!message.getText().toString().equals("") && !email.getText().toString().equals(""))
                {
                    sendMail();
                }
                else
                {
                    showSnackBar(coordinatorLayout, "Please enter message and email address.");
                }
            }
        });
    }

    // Encodes a value for use as a URL query parameter
    private static String encode(String value)
    {
        // URLEncoder applies form encoding, so "a b&c" becomes "a+b%26c". The catch returns the
        // text unchanged, but Java always supports UTF-8, so that branch is not reached in
        // practice.
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return value;
        }
    }

    /**
     * Builds the request from the stored settings and the current form, then hands it to the
     * shared queue. The listeners run later on the main thread and report only through snackbars.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private void sendMail()
    {
        // Reads the same settings map loaded in onCreate, so the base matches the one the drawer's
        // new-incident item uses.
        serviceURL = UserSettings.get("ServiceURL");
        String token = LoggedUser.get("Token");
        body = message.getText().toString();

        url = serviceURL + "/Home/SendEmailNotification?Token=" + token +
                "&sendImmediate=true&body=" + encode(body) +
                "&subject=Contact Support&toEmail=support@mailhost.example&fromEmail=" + encode(email.getText().toString());

        try
        {
            // The JSON body is null, so the POST carries no payload and every value travels in the
            // query string. The reply must parse as a JSON object; otherwise Volley routes a parse
            // error to the error listener.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            try
                            {
                                String success = response.getString("Success");
                                // Only "true" shows a confirmation; any other value, or a missing
                                // "Success" key (JSONException), shows the generic error.
                                if(success.equals("true"))
                                {
                                    showSnackBar(coordinatorLayout, "Message sent successfully.");
                                }
                                else
                                {
                                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                                }
                            }
                            catch (JSONException e)
                            {
                                showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            // Timeouts get a try-again-later message. Every other failure,
                            // including HTTP error statuses and unparseable replies, gets the
                            // generic error text.
                            if(error instanceof TimeoutError)
                            {
                                error.printStackTrace();
                                showSnackBar(coordinatorLayout, "Timeout error, please try again later.");
                            }
                            else
                            {
                                showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                                error.printStackTrace();
                            }
                        }
                    });
            // The timeout in milliseconds comes from the InitialTimeOut integer resource; the
            // retry count and backoff multiplier stay at Volley's defaults.
            request.setRetryPolicy(new DefaultRetryPolicy(getResources()
                    .getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Queued on the app-wide singleton queue, so the network call runs off the main
            // thread.
            AppController.getInstance().addToRequestQueue(request);
        }
        catch (Exception ex)
        {
            // Reached only if building or queuing the request throws at once; network failures
            // arrive through the error listener instead.
            showSnackBar(coordinatorLayout, "Error, please contact administrator.");
        }
    }

    /**
     * Opens the screen for the chosen drawer item, subject to connectivity. Home, support and
     * settings open when online or when IsOfflineUser reads as true; registers, incidents,
     * actions, approvals, investigations and reporting need a live connection. An item that fails
     * its check does nothing, and the drawer is closed and true returned in every case.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.nav_home)
        {
            boolean isConnected = IMSBroadcastReceiver.isConnected();
            // Boolean.valueOf yields true only for "true" in any letter case, so a missing or
            // other value means the user can go home only while online.
            if (isConnected || Boolean.valueOf(LoggedUser.get("IsOfflineUser")))
            {
                Intent toHomeActivity = new Intent(getApplicationContext(), Home_Activity.class);
                // CLEAR_TOP reuses a home screen already in the back stack and drops the screens
                // above it, including this one.
                toHomeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(toHomeActivity);
            }

        } else if (id == R.id.nav_incidentregister)
        {
            boolean isConnected = IMSBroadcastReceiver.isConnected();
            if (isConnected)
            {
                Intent toMultipleRegisters = new Intent(getApplicationContext(), MultipleRegisters_Activity.class);
                startActivity(toMultipleRegisters);
            }
        } else if (id == R.id.nav_newincident)
        {
            if (LoggedUser.get("GuestMode").equals("false"))
            {
                Intent toIncidentDetails = new Intent(getApplicationContext(), IncidentDetails_Activity.class);
                // These flags start the incident form in a fresh task and clear the old one, and
                // finish() also ends this screen, so Back cannot return here.
                toIncidentDetails.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Bundle dataSet = new Bundle();
                dataSet.putString("IncidentId", "0");
                dataSet.putString("workflowElementTypeName", "IncidentObject");
                dataSet.putBoolean("LoginCheck", false);
                dataSet.putString("IncidentActionId", "-1");
                toIncidentDetails.putExtra("DataSet", dataSet);
                startActivity(toIncidentDetails);
                finish();
            }
            else
            {
                boolean isConnected = IMSBroadcastReceiver.isConnected();
                if (isConnected || Boolean.valueOf(LoggedUser.get("IsOfflineUser")))
                {
                    CommonUtils commonUtils = CommonUtils.getInstance();
                    // A new DataSource is created on this activity and passed with the session's
                    // Uid, Token and offline flag, plus the service URL read in onCreate.
                    commonUtils.SelectIncidentType(this, new DataSource(this), LoggedUser.get("Uid"),
                            serviceURL, LoggedUser.get("Token"), Boolean.valueOf(LoggedUser.get("IsOfflineUser")));
                }
            }

        } else if (id == R.id.nav_myincidents)
        {
            boolean isConnected = IMSBroadcastReceiver.isConnected();
            if (isConnected)
            {
                Intent toMyIncidents = new Intent(getApplicationContext(), MyIncident_Activity.class);
                startActivity(toMyIncidents);
            }
        } else if (id == R.id.nav_myactions)
        {
            boolean isConnected = IMSBroadcastReceiver.isConnected();
            if (isConnected)
            {
                Intent toMyActions = new Intent(getApplicationContext(), MyAction_Activity.class);
                startActivity(toMyActions);
            }

        } else if (id == R.id.nav_myapprovals)
        {
            boolean isConnected = IMSBroadcastReceiver.isConnected();
            if (isConnected)
            {
                Intent toMyPendingApprovals = new Intent(getApplicationContext(), MyPendingApproval_Activity.class);
                startActivity(toMyPendingApprovals);
            }

        } else if (id == R.id.nav_myinvestigations)
        {
            boolean isConnected = IMSBroadcastReceiver.isConnected();
            if (isConnected)
            {
                Intent toMyInvestigations = new Intent(getApplicationContext(), MyInvestigation_Activity.class);
                startActivity(toMyInvestigations);
            }

        } else if (id == R.id.nav_reporting)
        {
            boolean isConnected = IMSBroadcastReceiver.isConnected();
            if (isConnected)
            {
                Intent toReporting = new Intent(getApplicationContext(), Report_Activity.class);
                startActivity(toReporting);
            }

        } else if (id == R.id.nav_support)
        {
            boolean isConnected = IMSBroadcastReceiver.isConnected();
            if (isConnected || Boolean.valueOf(LoggedUser.get("IsOfflineUser")))
            {
                Intent toMySupport = new Intent(getApplicationContext(), Support_Activity.class);
                startActivity(toMySupport);
            }

        } else if (id == R.id.nav_settings)
        {
            boolean isConnected = IMSBroadcastReceiver.isConnected();
            if (isConnected || Boolean.valueOf(LoggedUser.get("IsOfflineUser")))
            {
                Intent toSettings = new Intent(getApplicationContext(), Settings_Activity.class);
                startActivity(toSettings);
            }

        } else if (id == R.id.nav_logout)
        {
            // Logout goes through the session manager; the drawer is still closed below
            // afterwards.
            sessionManager.logoutUser();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected)
    {
        // Every change, whether to online or offline, shows a snackbar that ends in a restart.
        showSnack(isConnected);
    }

    /**
     * Relaunches with the same intent and finishes this instance. onCreate then runs again,
     * re-reading the session and rebuilding the drawer, and any typed message is lost.
     */
    private void restartActivity() {
        startActivity(getIntent());
        finish();
    }

    /**
     * Chooses the text by the new state. The callback fires on any dismissal of the snackbar, such
     * as timeout, swipe or replacement by another snackbar, and each of these restarts the screen.
     */
    private void showSnack(boolean isConnected)
    {
        String message;
        if (isConnected)
        {
            message = "Connected to internet, you are working online.";
        }
        else
        {
            message = "No internet connection, you are working offline.";
        }

        Snackbar.Callback mySnackBarCallback = new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                restartActivity();

            }
        };

        showSnackBar(coordinatorLayout, message, mySnackBarCallback);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        CommonUtils commonUtils = CommonUtils.getInstance();
        // Passes this activity, its drawer and the activity again to the shared helper on every
        // resume, including the first one after a restart.
        commonUtils.onActivityResume(this, drawer, this);
    }
}
