/*
 * Edits the app's connection and login settings, stored through SessionManager. onCreate loads the
 * stored values into the form; picking a region rewrites the service address. Saving writes the
 * settings and then the sign-on values, and for an offline user reschedules the update alarm with
 * CommonUtils.setAlarmTime. The download button starts MetaDataDownloadService; progress comes
 * back through performOfflineProgress on the screen held in settings_activity, which is set only
 * while the screen is resumed.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.DownloadReceiver;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.MetaDataDownloadService;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The user's settings: the region and the service and report addresses the app talks to, the page
 * opened after login and single sign-on. A logged-in offline user also sets how often the offline
 * data is updated, downloads it now and opens the offline error log.
 */
public class Settings_Activity extends BaseActivity {

    /**
     * Set in onResume and cleared in onPause, so it is non-null only while this screen is in the
     * foreground.
     */
    public static Settings_Activity settings_activity;
    private SessionManager session;
    private HashMap<String, String> LoggedUser, UserSettings;
    private DataSource datasource;
    private CoordinatorLayout coordinatorLayout;
    private Spinner spRegion, spMainPage;
    private EditText etServiceUrl, etReportUrl, etPortalUrl, etSSOOrganization, etUpdatePeriod;
    private CheckBox cbSSOEnabled;
    private boolean isOfflineUser;
    /**
     * Index whose address the service field currently reflects; it keeps the spinner's first
     * selection callback from overwriting the stored address.
     */
    private int shownRegion;
    private ProgressDialog offlineProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Settings");
        setSupportActionBar(toolbar);

        session = new SessionManager(getApplicationContext());
        LoggedUser = session.getUserDetails();
        UserSettings = session.getUserSettings();
        datasource = new DataSource(this);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        spRegion = findViewById(R.id.spRegion);
        spMainPage = findViewById(R.id.spMainPage);
        etServiceUrl = findViewById(R.id.etServiceUrl);
        etReportUrl = findViewById(R.id.etReportUrl);
        cbSSOEnabled = findViewById(R.id.cbSSOEnabled);
        etPortalUrl = findViewById(R.id.etPortalUrl);
        etSSOOrganization = findViewById(R.id.etSSOOrganization);
        etUpdatePeriod = findViewById(R.id.etUpdatePeriod);

        final String[] regions = getResources().getStringArray(R.array.regions);
        // regions and region_urls are parallel arrays read by the same index.
        final String[] regionUrls = getResources().getStringArray(R.array.region_urls);
        // indexOf gives -1 for a stored region that is missing or not listed, and max clamps that
        // to the first entry.
        shownRegion = Math.max(0, Arrays.asList(regions).indexOf(UserSettings.get("Region")));
        spRegion.setSelection(shownRegion);
        spMainPage.setSelection(Math.max(0, Arrays.asList(getResources().getStringArray(R.array.main_pages)).indexOf(UserSettings.get("MainPage"))));
        etServiceUrl.setText(UserSettings.get("ServiceURL"));
        etReportUrl.setText(UserSettings.get("ReportURL"));
        cbSSOEnabled.setChecked(session.getBoolean("ISSSOEnabled"));
        etPortalUrl.setText(session.getString("PortalURL"));
        etSSOOrganization.setText(session.getString("SSOOrganization"));

        // Choosing another region fills in that region's service address, which stays editable.
        spRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: the stored region is at index 2 and the user picks 0, so the field
                // becomes regionUrls[0]; choosing 2 again sets regionUrls[2] and replaces any hand
                // edit.
                if (position != shownRegion) {
                    shownRegion = position;
                    etServiceUrl.setText(regionUrls[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Boolean.valueOf ignores case and gives false for null, so only a logged-in user whose
        // flag reads "true" gets the offline section.
        isOfflineUser = session.isLoggedIn() && Boolean.valueOf(LoggedUser.get("IsOfflineUser"));
        if (isOfflineUser) {
            findViewById(R.id.llOfflineUser).setVisibility(View.VISIBLE);
            // Shows this user's stored update period from the database.
            etUpdatePeriod.setText(String.valueOf(datasource.getPeriod(Integer.valueOf(LoggedUser.get("Uid")))));
            findViewById(R.id.btnDownloadNow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    downloadOfflineData();
                }
            });
            findViewById(R.id.btnErrorLog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getApplicationContext(), OfflineErrorLog.class));
                }
            });
        }

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The region name is read from the spinner's position when Save is clicked.
                saveSettings(regions[spRegion.getSelectedItemPosition()]);
            }
        });
    }

    private void saveSettings(String region) {
        String serviceURL = etServiceUrl.getText().toString().trim();
        // Only the service address is required; the report and portal fields may be empty.
        if (serviceURL.equals("")) {
            showSnackBar(coordinatorLayout, "Enter the service address.");
            return;
        }
        // setUserSettings clears the settings file, so the sign-on values are written after it.
        session.setUserSettings(serviceURL, etReportUrl.getText().toString().trim(),
                spMainPage.getSelectedItem().toString(), region);
        session.setValue("ISSSOEnabled", cbSSOEnabled.isChecked());
        session.setValue("PortalURL", etPortalUrl.getText().toString().trim());
        session.setValue("SSOOrganization", etSSOOrganization.getText().toString().trim());
        if (isOfflineUser) {
            String period = etUpdatePeriod.getText().toString().trim();
            // An empty period becomes 0 and a non-numeric one throws NumberFormatException; the
            // alarm gets the newly saved address, not the old one.
            CommonUtils.getInstance().setAlarmTime(getApplicationContext(), period.equals("") ? 0 : Integer.valueOf(period),
                    datasource, Integer.valueOf(LoggedUser.get("Uid")), false, 0L, LoggedUser.get("Token"),
                    serviceURL, LoggedUser.get("UserName"));
        }
        showToast("Settings saved.");
        finish();
    }

    private void downloadOfflineData() {
        Intent intent = new Intent(this, MetaDataDownloadService.class);
        intent.putExtra("receiver", new DownloadReceiver(new Handler()));
        // Names this screen in the request to the service.
        intent.putExtra("className", "Settings_Activity");
        intent.putExtra("uid", Integer.valueOf(LoggedUser.get("Uid")));
        intent.putExtra("token", LoggedUser.get("Token"));
        // Uses the address loaded in onCreate, not an unsaved edit in the form.
        intent.putExtra("serviceurl", UserSettings.get("ServiceURL"));
        intent.putExtra("username", LoggedUser.get("UserName"));
        intent.putExtra("downloadtype", 0); //0 - full download/1 - Update download
        intent.putExtra("progress", 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        settings_activity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        settings_activity = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing so its window does not outlive the activity.
        if (offlineProgressDialog != null && offlineProgressDialog.isShowing()) {
            offlineProgressDialog.dismiss();
        }
    }

    public void performOfflineProgress(int iResultCode, int iDownloadUid, int iProgress) {
        // Ignores results for another user's download; the stored Uid is parsed and compared by
        // value.
        if (iDownloadUid != Integer.valueOf(LoggedUser.get("Uid"))) {
            return;
        }
        switch (iResultCode) {
            case 0: // download started
                // A new blocking dialog is made for each start, showing the starting percentage.
                offlineProgressDialog = new ProgressDialog(this);
                offlineProgressDialog.setCancelable(false);
                offlineProgressDialog.setMessage("Downloading offline data, Please wait... " + iProgress + "%");
                offlineProgressDialog.show();
                break;
            case 3: // progress update
                // A progress update changes the text only while a dialog is showing.
                if (offlineProgressDialog != null && offlineProgressDialog.isShowing()) {
                    offlineProgressDialog.setMessage("Downloading offline data, Please wait... " + iProgress + "%");
                }
                break;
            case 1: // download finished
            case 2: // download failed
                if (offlineProgressDialog != null && offlineProgressDialog.isShowing()) {
                    offlineProgressDialog.dismiss();
                }
                // The dialog is closed first, then the result is shown as a snack bar.
                showSnackBar(coordinatorLayout, iResultCode == 1 ? "Offline data downloaded." : "Download failed.");
                break;
            default:
                break;
        }
    }
}
