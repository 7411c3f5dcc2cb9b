/*
 * Opens the incident reports web page outside the app and then closes itself, so this activity
 * never shows a screen of its own. onCreate checks the login and builds a login URL from the
 * stored report base and the user's token. It hands that URL to whatever handles ACTION_VIEW, and
 * onResume repeats the connectivity setup used by the other screens.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.drawerlayout.widget.DrawerLayout;

import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;

import java.util.HashMap;

public class Report_Activity extends BaseActivity implements IMSBroadcastReceiver.ConnectivityReceiverListener {

    private SessionManager session;
    private HashMap<String, String> LoggedUser, UserSettings;
    private String reportURL = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(getApplicationContext());
        // The login check runs before the session maps are read, because the URL is built from
        // them.
        session.checkLogin();
        //getting the logged user details
        LoggedUser = session.getUserDetails();
        UserSettings = session.getUserSettings();
        reportURL = UserSettings.get("ReportURL");
        // The base is the ReportURL setting, not ServiceURL. The same Token value is sent both as
        // viewIncident and as token, encoded for the query string.
        Uri uri = Uri.parse(reportURL + "/Security/Login?returnUrl=Report&Application=Mobile&ByPassTokenExpiration=true&section=IncidentReports&viewIncident=" + Uri.encode(LoggedUser.get("Token")) + "&token=" + Uri.encode(LoggedUser.get("Token")));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // finish() only schedules the close, so the startActivity call after it still runs and the
        // viewer opens in place of this screen.
        finish();
        startActivity(intent);

    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // register connection status listener
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        CommonUtils.getInstance().onActivityResume(this, drawer, this);
    }

}
