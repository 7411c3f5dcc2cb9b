/*
 * Runs the launch splash screen and decides where the app goes first. A check against a yearly
 * cutoff may first show a blocking update prompt. When online, a Play in-app update check runs; if
 * no update is available or the query fails, appStart runs. After a fixed delay, appStart either
 * sets up a guest login from the parameters of the launch link or reuses the stored session.
 * Online routes first ask the server for its version, which can raise outdated dialogs. The route
 * then opens a target screen or starts MetaDataDownloadService, whose progress codes
 * performOfflineProgress turns into a progress dialog and navigation.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvato.sahanarunalu.ims_androidmobileapplication.AppController;
import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.DownloadReceiver;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.MetaDataDownloadService;
import com.google.android.material.button.MaterialButton;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Intro_Activity extends BaseActivity {
    final String TAG = getClass().getSimpleName();
    /**
     * Delay in milliseconds before the routing runnable in appStart runs, so the splash layout
     * stays visible for three seconds.
     */
    private static int SPLASH_TIME_OUT=3000;
    private SessionManager session;
    /**
     * Snapshots read from the session in appStart. LoggedUser is read again after a guest login
     * because performOfflineProgress compares download results against its "Uid".
     */
    private HashMap<String, String> LoggedUser, UserSettings;
    private DataSource datasource;
    /**
     * Created only by progress code 0 in performOfflineProgress. Codes 1 to 3 act only while it is
     * showing, and onDestroy and onActivityResult dismiss it if it is up.
     */
    private ProgressDialog offlineProgressDialog;
    /**
     * Starts as true and stays true unless a logged-in session says otherwise. The link route sets
     * it to false, which makes setOnlineUser take the guest-setup branch.
     */
    private boolean isGuestMode = true;
    /**
     * Set only on the link route in appStart. It is later read by setOnlineGuestUser when it
     * stores the guest login and the offline-update row.
     */
    private String apiUrl;
    /**
     * Points at the live instance from appStart onward and is cleared in onDestroy, so code
     * outside this class can reach the running splash screen.
     */
    public static Intro_Activity intro_activity;
    /**
     * Request code passed to startUpdateFlowForResult and matched in onActivityResult.
     */
    private int REQUEST_UPDATE = 100;
    /**
     * Chooses which in-app update flow handleUpdate runs. Because it is initialised to FLEXIBLE,
     * the immediate branch is reached only through handleFlexibleUpdate.
     */
    private int APP_UPDATE_TYPE_SUPPORTED = AppUpdateType.FLEXIBLE;
    private AppUpdateManager appUpdateManager;
    private InstallStateUpdatedListener updateListener;
    /**
     * Exact number of '&'-separated parameters expected in the launch link. It is both the parsing
     * loop bound and the map size that appStart requires.
     */
    private int itemCount = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_activity_layout);
        // Both dates come from the current clock. expiryDate then keeps the current year and time
        // of day but moves to day 14 of month index 1, because Date months count from 0. For
        // example, a clock in month index 2 is after it and shows the prompt, while a clock in
        // month index 0 is not.
        Date systemDate = Calendar.getInstance().getTime();
        Date expiryDate = Calendar.getInstance().getTime();
        expiryDate.setMonth(1);
        expiryDate.setDate(14);
        // On day 14 itself the prompt stays hidden, because expiryDate is read a moment after
        // systemDate and so is not earlier.
        if(systemDate.after(expiryDate)){
            // show expire message
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            View layoutView = inflater.inflate(R.layout.update_activity_layout, null);
            LinearLayoutCompat updateLinearLayout = layoutView.findViewById(R.id.lilUpdateLayout);
            MaterialButton btnUpdate = updateLinearLayout.findViewById(R.id.btnUpdate);
            LinearLayoutCompat skipLinearLayout = layoutView.findViewById(R.id.lilSkipLayout);
            MaterialButton btnSkip = skipLinearLayout.findViewById(R.id.btnSkip);
            Date skipExpiryDate = Calendar.getInstance().getTime();
            skipExpiryDate.setMonth(2);
            skipExpiryDate.setDate(14);
            // From day 14 of month index 2 onward the Skip row is hidden, and the non-cancelable
            // dialog then leaves only Update.
            if(systemDate.after(skipExpiryDate)){
                skipLinearLayout.setVisibility(View.GONE);
            }
            builder.setView(layoutView);
            // With cancel disabled, back and outside taps do nothing, so app start-up continues
            // only through Skip.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            btnSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skip is the only way out of the prompt, and it resumes the normal start
                    // sequence.
                    dialog.dismiss();
                    appCreate();
                }
            });

            btnUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String appPackageName = getPackageName();
                    // Opens the store listing through the market scheme. If no installed app
                    // handles that scheme, ActivityNotFoundException falls back to the web
                    // listing. The dialog stays open and start-up does not continue.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });

            dialog.show();

        } else {
            appCreate();
        }

    }

    private void appCreate(){
        // Offline devices skip the update query and go straight to appStart.
        if(IMSBroadcastReceiver.isConnected()) {
            appUpdateManager = AppUpdateManagerFactory.create(this);
            Task<AppUpdateInfo> appUpdateInfo = appUpdateManager.getAppUpdateInfo();
            appUpdateInfo.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(AppUpdateInfo result) {
                    // Only AVAILABLE or DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS pass this test, so
                    // an update flow is only attempted when Play reports one.
                    if (result.updateAvailability() != UpdateAvailability.UPDATE_NOT_AVAILABLE
                            && result.updateAvailability() != UpdateAvailability.UNKNOWN) {
                        // The task is complete at this point, which is why the handlers can call
                        // getResult() on it without throwing.
                        handleUpdate(appUpdateManager, appUpdateInfo);
                    } else {
                        appStart();
                    }
                }
            });
            appUpdateInfo.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    appStart();
                }
            });
        } else {
            appStart();
        }
    }

    private void appStart(){
        // The session and datasource are built here rather than in onCreate, because every path to
        // this point (Skip, update results, no update) needs them and may arrive asynchronously.
        session = new SessionManager(this);
        LoggedUser = session.getUserDetails();
        UserSettings = session.getUserSettings();
        datasource = new DataSource(this);
        // When nobody is logged in, GuestMode is not read and isGuestMode keeps its current value.
        if(session.isLoggedIn()){
            if(LoggedUser.get("GuestMode").equals("true")){
                isGuestMode = true;
            } else {
                isGuestMode = false;
            }
        }
        // Resets the stored staff details to an empty name and id -1 on every launch, before any
        // routing.
        session.setStaffDetails("",-1);
        Intent receivedIntent = getIntent();
        // The intent's data string is non-null only when the app was opened with a link, which
        // selects the guest-link route below.
        final String serverUrl = receivedIntent.getDataString();
        intro_activity = this;
        // The no-argument Handler posts to the calling thread's looper, so the routing below runs
        // on the main thread after SPLASH_TIME_OUT.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any exception in the routing, including link parsing and map lookups, ends in
                // the error toast in the catch below.
                try{
                    if(serverUrl!=null){
                        // Clears the existing session before the link's guest data is applied.
                        // LoggedUser still holds the old snapshot until setOnlineGuestUser reads
                        // it again.
                        session.clearData();
                        HashMap<String, String> hmGuestUserData = getGuestUserData(serverUrl);
                        // A duplicate key in the link makes the map smaller than itemCount, so
                        // such a link is rejected with the error toast.
                        if (hmGuestUserData.size() == itemCount) {
                            isGuestMode = false;
                            // An empty API URL parameter means the server address is looked up
                            // from the region parameter instead.
                            if(hmGuestUserData.get(getResources().getString(R.string.GuestApiUrl)).equals("")){
                                apiUrl = getServiceUrl(hmGuestUserData.get(getResources().getString(R.string.GuestRegion)));
                            } else {
                                apiUrl = hmGuestUserData.get(getResources().getString(R.string.GuestApiUrl));
                            }
                            if(IMSBroadcastReceiver.isConnected()) {
                                getApiVersion(apiUrl, hmGuestUserData);
                            } else {
                                // Offline guest entry needs a stored update record for user id 1.
                                // The session is then built from the stored guest row, combined
                                // with the incident type and public URL taken from the link.
                                if(!datasource.getNextUpdate(1).equals("")){
                                    HashMap<String, String> hmOfflineLoggedUser = datasource.offlineUserLoging("","guest");
                                    session.createLoginSession(Integer.valueOf(hmOfflineLoggedUser.get("id")),"false",
                                            hmOfflineLoggedUser.get("org"),hmOfflineLoggedUser.get("uname"),
                                            hmOfflineLoggedUser.get("staffid"),hmOfflineLoggedUser.get("image"),
                                            hmOfflineLoggedUser.get("clientimage"), hmOfflineLoggedUser.get("position"),
                                            hmOfflineLoggedUser.get("salutation"), "",
                                            "false", hmOfflineLoggedUser.get("token"),
                                            hmGuestUserData.get(getResources().getString(R.string.GuestIncidentTypeID)),
                                            hmGuestUserData.get(getResources().getString(R.string.GuestPublicUrl)),
                                            hmOfflineLoggedUser.get("isofflineuser"));
                                    goToDetailsPage();
                                } else {
                                    noOfflineData();
                                }
                            }
                        }  else {
                            showToast("Error, please contact administrator.");
                        }
                    } else {
                        if(IMSBroadcastReceiver.isConnected()) {
                            getApiVersion(UserSettings.get("ServiceURL"), null);
                        } else {
                            // If no "Uid" is stored, parseInt throws and the catch shows the error
                            // toast instead of the no-offline-data toast.
                            if(datasource.getNextUpdate(Integer.parseInt(LoggedUser.get("Uid"))).equals("")){
                                noOfflineData();
                            } else {
                                // This offline route with stored data picks the screen without any
                                // server contact. Guest mode goes to Home; otherwise the incident
                                // details page opens.
                                if(session.isLoggedIn()){
                                    if(isGuestMode){
                                        goToHomePage();
                                    } else {
                                        goToDetailsPage();
                                    }
                                } else {
                                    goToLoginPage();
                                }
                            }
                        }
                    }
                } catch ( Exception e ) {
                    showToast("Error, please contact administrator.");
                }
            }
        }, SPLASH_TIME_OUT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result of the update flow resumes start-up through appStart, so a declined or
        // failed update does not block the app.
        if (REQUEST_UPDATE == requestCode) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // In flexible mode the download continues in the background, and the listener
                    // registered in setUpdateAction installs it once it reaches DOWNLOADED.
                    if (APP_UPDATE_TYPE_SUPPORTED == AppUpdateType.IMMEDIATE){
                        if (offlineProgressDialog!=null && offlineProgressDialog.isShowing()){
                            offlineProgressDialog.dismiss();
                        }
                    } else {
                        showToast("Downloading application update.");
                    }
                    appStart();
                    break;
                case Activity.RESULT_CANCELED:
                    if (offlineProgressDialog!=null && offlineProgressDialog.isShowing()){
                        offlineProgressDialog.dismiss();
                    }
                    appStart();
                    break;
                case ActivityResult.RESULT_IN_APP_UPDATE_FAILED:
                    if (offlineProgressDialog!=null && offlineProgressDialog.isShowing()){
                        offlineProgressDialog.dismiss();
                    }
                    appStart();
                    break;
            }

        }
    }

    /**
     * Starts the blocking update flow only when an update is available or already in progress and
     * Play allows the IMMEDIATE type. The result returns to onActivityResult under REQUEST_UPDATE.
     */
    private void handleImmediateUpdate(AppUpdateManager appUpdateManager, Task<AppUpdateInfo> appUpdateInfo) {
        if ((appUpdateInfo.getResult().updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                || appUpdateInfo.getResult().updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
                && appUpdateInfo.getResult().isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            try {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo.getResult(), AppUpdateType.IMMEDIATE, this, REQUEST_UPDATE);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    private void handleUpdate(AppUpdateManager appUpdateManager, Task<AppUpdateInfo> appUpdateInfo) {
        // With the field at FLEXIBLE, the second branch is the one taken.
        if (APP_UPDATE_TYPE_SUPPORTED == AppUpdateType.IMMEDIATE){
            handleImmediateUpdate(appUpdateManager, appUpdateInfo);
        } else if (APP_UPDATE_TYPE_SUPPORTED == AppUpdateType.FLEXIBLE){
            handleFlexibleUpdate(appUpdateManager, appUpdateInfo);
        }
    }

    private void handleFlexibleUpdate(AppUpdateManager appUpdateManager, Task<AppUpdateInfo> appUpdateInfo) {
        // An update the developer already triggered that Play allows as IMMEDIATE is resumed as a
        // blocking update. Otherwise a flexible update is started when it is allowed.
        if (appUpdateInfo.getResult().updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                && appUpdateInfo.getResult().isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            handleImmediateUpdate(appUpdateManager, appUpdateInfo);
        } else if ((appUpdateInfo.getResult().updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                || appUpdateInfo.getResult().updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
                && appUpdateInfo.getResult().isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            setUpdateAction(appUpdateManager, appUpdateInfo);
        } else {
            // No update this screen can start: go on as with none.
            appStart();
        }
    }

    private void setUpdateAction(final AppUpdateManager appUpdateManager, Task<AppUpdateInfo> appUpdateInfo) {
        // Installs the update as soon as the download finishes and removes itself once
        // installation is reported.
        updateListener = new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState installState) {
                switch (installState.installStatus()) {
                    // completeUpdate is called right away, without a restart prompt, so the app
                    // restarts into the new version.
                    case InstallStatus.DOWNLOADED:
                        appUpdateManager.completeUpdate();
                        break;
                    // INSTALLED falls through to default, which only breaks, so removing the
                    // listener is its only effect.
                    case InstallStatus.INSTALLED:
                        appUpdateManager.unregisterListener(updateListener);
                    default:
                        break;
                }
            }
        };
        // The listener is registered before the flow starts, so no install state reported during
        // the flow is missed. It is also removed in onDestroy.
        appUpdateManager.registerListener(updateListener);
        try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo.getResult(), AppUpdateType.FLEXIBLE,  this, REQUEST_UPDATE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-cancelable dialog whose single button finishes a downloaded flexible update through
     * completeUpdate.
     */
    private void launchRestartDialog(final AppUpdateManager appUpdateManager) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.update_title))
                .setMessage(getString(R.string.update_message))
                .setPositiveButton(getString(R.string.action_restart), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        appUpdateManager.completeUpdate();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * An empty API URL skips the version check and goes straight to setOnlineUser. A null URL
     * would throw on equals, which the runnable in appStart catches.
     */
    private void getApiVersion(final String sApiUrl, final HashMap<String, String> hmGuestUserData){
        String appVersionUrl = "";
        if(sApiUrl.equals("")){
            setOnlineUser(hmGuestUserData);
        } else {
            appVersionUrl = sApiUrl+"/home/GetFileVersion";
            JsonObjectRequest appVersionRequest = new JsonObjectRequest(Request.Method.GET, appVersionUrl, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Stores the server's version string. getApiSplit then compares it with
                        // the stored "CurrentApiVersion", and displayErrorMsg maps its result: 1
                        // means service outdated, 2 means app outdated, anything else continues.
                        String sCurrentApiVersion = response.getString("version");
                        session.setApiVersion(sCurrentApiVersion);
                        int iVersionStatus = CommonUtils.getInstance().getApiSplit(session.getVersions("CurrentApiVersion"), sCurrentApiVersion, 3);
                        displayErrorMsg(iVersionStatus, hmGuestUserData);
                    } catch (JSONException e) {
                        setOnlineUser(hmGuestUserData);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A 404 and a failure with no HTTP response, such as a timeout or no
                    // connection, both raise the outdated-service dialog. Any other HTTP status
                    // continues normally.
                    if (error != null && error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 404) {
                            displayErrorMsg(1, hmGuestUserData);
                        } else {
                            setOnlineUser(hmGuestUserData);
                        }
                    } else {
                        displayErrorMsg(1, hmGuestUserData);
                    }
                }
            });
            // The initial timeout comes from an integer resource, and Volley's default retry count
            // and backoff multiplier are kept.
            appVersionRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Access the RequestQueue through your singleton class.
            AppController.getInstance().addToRequestQueue(appVersionRequest);
        }
    }

    /**
     * Resumes an existing session after the version check. A guest-mode session opens the
     * configured main page; a full user goes through checkDownload; no session opens login.
     */
    private void setOnlineLogedUser(){
        if(session.isLoggedIn()){
            if(isGuestMode){
                openActivity();
            } else {
                // Uses user id 1 for this check whatever the stored Uid is.
                checkDownload(1, LoggedUser.get("Token"), UserSettings.get("ServiceURL"));
            }
        } else {
            goToLoginPage();
        }
    }

    /**
     * Registers the link's guest as local user 1, both in the datasource and in the session, then
     * runs the download check with the link token and apiUrl.
     */
    private void setOnlineGuestUser(HashMap<String, String> hmGuestUserData){
        HashMap<String, String> localUser = datasource.offlineUserLoging("","guest");
        String localToken = localUser.get("token");
        // When the stored guest token differs from the link token, an update record for user 1 is
        // rewritten with blank dates before the new login is stored.
        if(localToken != null){
            if(!localToken.equals(hmGuestUserData.get(getResources().getString(R.string.GuestToken)))){
                datasource.addOfflineUpdate(1, "0", "", "", apiUrl);
            }
        }
        datasource.onlineUserLoging("","guest","","","guest",
                "guest",hmGuestUserData.get(getResources().getString(R.string.GuestToken)),
                hmGuestUserData.get(getResources().getString(R.string.GuestStaffId)),
                apiUrl, "true");
        session.createLoginSession(1, "false", "","guest",
                hmGuestUserData.get(getResources().getString(R.string.GuestStaffId)), "", "", "", "",
                "", "false", hmGuestUserData.get(getResources().getString(R.string.GuestToken)),
                hmGuestUserData.get(getResources().getString(R.string.GuestIncidentTypeID)),
                hmGuestUserData.get(getResources().getString(R.string.GuestPublicUrl)), "true");
        // The region display name comes from getRegionName, so a region outside its cases is
        // stored as "USA Test" even when apiUrl came from another region.
        session.setGuestURL(apiUrl,getRegionName(hmGuestUserData.get(getResources().getString(R.string.GuestRegion))));
        // Reloading is needed because performOfflineProgress compares download results against
        // LoggedUser's "Uid", and the old snapshot predates clearData.
        LoggedUser = session.getUserDetails();
        checkDownload(1,
                hmGuestUserData.get(getResources().getString(R.string.GuestToken)),
                apiUrl);
    }

    private void displayErrorMsg(int iVErrorType, final HashMap<String, String> hmGuestUserData){
        switch (iVErrorType){
            // In both dialogs the continue or close button still calls setOnlineUser, so an
            // outdated warning does not stop start-up. Only the Play Store button finishes the
            // screen.
            case 1:
                showAlertDialog("Service is outdated","Please contact administrator to update the service.", "Ok", null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setOnlineUser(hmGuestUserData);
                                dialog.cancel();
                            }
                        }, null);
                break;
            case 2:
                DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setOnlineUser(hmGuestUserData);
                        dialog.cancel();
                    }
                };
                showAlertDialog("Application is outdated","Please update the application.", "Play Store", "Close",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(getResources().getString(R.string.AppStoreUrl)));
                                // Restricting the intent to the Play Store package means only that
                                // app can open the store URL resource. If the package is absent,
                                // startActivity throws ActivityNotFoundException.
                                intent.setPackage("com.android.vending");
                                startActivity(intent);
                                finish();
                            }
                        }, onCancelListener);
                break;
            default:
                setOnlineUser(hmGuestUserData);
                break;
        }
    }

    private void setOnlineUser(HashMap<String, String> hmGuestUserData) {
        // A null map means the non-link route. On the link route isGuestMode has been set to
        // false, so the guest-setup branch runs.
        if (isGuestMode || hmGuestUserData==null){
            setOnlineLogedUser();
        } else {
            setOnlineGuestUser(hmGuestUserData);
        }
    }

    private void checkDownload(int userId, String token, String sServiceUrl) {
        // A non-empty next-update value counts as data already present, so the details page opens
        // without downloading.
        if(!datasource.getNextUpdate(userId).equals("")){
            Intent viewIncidentDetailsIntent = new Intent(this,IncidentDetails_Activity.class);
            Bundle bundle = new Bundle();
            bundle.putString("IncidentId","0");
            bundle.putBoolean("LoginCheck",false);
            bundle.putString("IncidentActionId","-1");
            viewIncidentDetailsIntent.putExtra("DataSet", bundle);
            startActivity(viewIncidentDetailsIntent);
            finish();
        } else {
            // Records an update row whose two date fields are both the current time as
            // Date.toString(), then starts the download. The username sent is always "Guest User"
            // with download type 0.
            Date date = Calendar.getInstance().getTime();
            datasource.addOfflineUpdate(userId, "0", date.toString(),
                    date.toString(), sServiceUrl);
            downloadOfflineData(userId,
                    token,
                    sServiceUrl,
                    "Guest User",0);
        }
    }

    private void noOfflineData() {
        showToast("No offline data available.");
    }

    private void goToLoginPage(){
        startActivity(new Intent(this,Login_Activity.class));
        finish();
    }

    private void goToHomePage(){
        startActivity(new Intent(this, Home_Activity.class));
        finish();
    }

    private void goToDetailsPage(){
        // The same "DataSet" bundle (IncidentId "0", LoginCheck false, IncidentActionId "-1") is
        // also built in checkDownload and performOfflineProgress; all three must stay alike.
        Intent viewIncidentDetailsIntent = new Intent(this,IncidentDetails_Activity.class);
        Bundle bundle = new Bundle();
        bundle.putString("IncidentId","0");
        bundle.putBoolean("LoginCheck",false);
        bundle.putString("IncidentActionId","-1");
        viewIncidentDetailsIntent.putExtra("DataSet", bundle);
        startActivity(viewIncidentDetailsIntent);
        finish();
    }

    // Reads the guest parameters that follow "customHost/" in the opening link
    private HashMap<String, String> getGuestUserData(String serverUrl){
        // Expects a link such as "...customHost/Region=x&...&Token=t" with at least itemCount
        // '&'-separated parts. If "customHost/" is missing or there are too few parts, array
        // indexing throws.
        String[] splitValue = serverUrl.split("customHost/");
        splitValue = splitValue[1].split("&");
        HashMap<String, String> hmGuestUserData = new HashMap<>();
        for(int i=0; i<itemCount;i++){
            // Parameters that start with "Token=" keep everything after that prefix, so
            // "Token=ab==" stores "ab==" under the key "Token" with its '=' signs intact.
            String[] valueCheck = splitValue[i].split("Token=");
            if(!valueCheck[0].equals("")){
                String[] valueSplit = splitValue[i].split("=");
                // PublicUrl keeps its first two '='-separated pieces, so "PublicUrl=a=b" stores
                // "a=b". Every other key keeps only the first value piece, and a key with no value
                // throws.
                if(valueSplit[0].equals("PublicUrl")){
                    hmGuestUserData.put(valueSplit[0],valueSplit[1]+"="+valueSplit[2]);
                } else {
                    hmGuestUserData.put(valueSplit[0],valueSplit[1]);
                }
            } else {
                String[] stoken = splitValue[i].split("=");
                hmGuestUserData.put(stoken[0], valueCheck[1]);
            }
        }
        return hmGuestUserData;
    }

    private void downloadOfflineData(int uId, String sToken, String sServiceUrl,
                                                String sUserName, int updateType) {
        Intent intent = new Intent(this, MetaDataDownloadService.class);
        // The DownloadReceiver gets a Handler on the calling thread, which is the main thread on
        // these routes, so its callbacks run there.
        intent.putExtra("receiver", new DownloadReceiver(new Handler()));
        intent.putExtra("className","Intro_Activity");
        intent.putExtra("uid",uId);
        intent.putExtra("token",sToken);
        intent.putExtra("serviceurl",sServiceUrl);
        intent.putExtra("username", sUserName);
        intent.putExtra("downloadtype",updateType);
        intent.putExtra("progress",0);
        // From API 26 the service is started as a foreground service, which the platform requires
        // to call startForeground shortly after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            // Code for old version
            startService(intent);
        }
    }

    private void openActivity(){
        // The "MainPage" setting chooses the landing screen; any value not matched here opens
        // Home.
        if(UserSettings.get("MainPage").equals("My Approvals")){
            startActivity(new Intent(Intro_Activity.this, MyPendingApproval_Activity.class));
            finish();
        } else if(UserSettings.get("MainPage").equals("Incident Register")){
            startActivity(new Intent(Intro_Activity.this,MultipleRegisters_Activity.class));
            finish();
        } else if(UserSettings.get("MainPage").equals("My Incidents")){
            Intent viewLocalIncidentIntent = new Intent(Intro_Activity.this,MyIncident_Activity.class);
            Bundle bundle = new Bundle();
            bundle.putString("url","MyUpdates");
            viewLocalIncidentIntent.putExtra("DataSet", bundle);
            startActivity(viewLocalIncidentIntent);
            finish();
        } else {
            startActivity(new Intent(Intro_Activity.this,Home_Activity.class));
            finish();
        }
    }

    private String getServiceUrl(String sRegion){
        // Matching is case-insensitive through toLowerCase. An unknown region returns the same URL
        // resource as the second-to-last case.
        switch (sRegion.toLowerCase()) {
            case "usa_test":
                return getResources().getString(R.string.UrlUsaTest);
            case "usa_live":
                return getResources().getString(R.string.UrlUsaLive);
            case "uk_europe_test":
                return getResources().getString(R.string.UrlUkEuropeTest);
            case "uk_europe_live":
                return getResources().getString(R.string.UrlUkEuropeLive);
            case "asia_pacific_test":
                return getResources().getString(R.string.UrlAsiaPacificTest);
            case "asia_pacific_live":
                return getResources().getString(R.string.UrlAsiaPacificLive);
            case "north_america_test":
                return getResources().getString(R.string.UrlNorthAmericaTest);
            case "north_america_live":
                return getResources().getString(R.string.UrlNorthAmericaLive);
            case "staging":
                return getResources().getString(R.string.UrlStaging);
            case "azureqa":
                return getResources().getString(R.string.UrlAzureQa);
            case "azurestaging":
                return getResources().getString(R.string.UrlAzureStaging);
            default:
                return getResources().getString(R.string.UrlAzureQa);
        }
    }

    private String getRegionName(String sRegion){
        // Only the eight regional cases have display names. Other regions, including those with
        // URL cases such as "staging", fall to "USA Test".
        switch (sRegion.toLowerCase()) {
            case "usa_test":
                return "USA Test";
            case "usa_live":
                return "USA Live";
            case "uk_europe_test":
                return "UK / Europe Test";
            case "uk_europe_live":
                return "UK / Europe Live";
            case "asia_pacific_test":
                return "Asia pacific Test";
            case "asia_pacific_live":
                return "Asia pacific Live";
            case "north_america_test":
                return "North America Test";
            case "north_america_live":
                return "North America Live";
            default:
                return "USA Test";
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here.
        if(offlineProgressDialog != null && offlineProgressDialog.isShowing()){
            offlineProgressDialog.dismiss();
        }
        // updateListener is set only after appUpdateManager is created, so the manager is non-null
        // whenever this runs.
        if(updateListener != null){
            appUpdateManager.unregisterListener(updateListener);
        }
        // The static reference is cleared only if it still points at this instance, so a newer
        // Intro_Activity keeps its own.
        if(intro_activity == this){
            intro_activity = null;
        }
    }

    /**
     * Handles download progress codes: 0 creates the dialog, 3 updates its percentage, 1 finishes
     * and navigates, and 2 resets the update record, clears the session and closes. Results for
     * any uid other than LoggedUser's "Uid" are ignored.
     */
    public void performOfflineProgress(int iResultCode, int iDownloadUid, boolean isNewUser, int iProgress) {
        int iUid = Integer.valueOf(LoggedUser.get("Uid"));
        if(iDownloadUid==iUid){
            switch (iResultCode) {
                case 0:
                    try {
                        offlineProgressDialog = new ProgressDialog(this);
                        offlineProgressDialog.setCancelable(false);
                        if(isNewUser){
                            offlineProgressDialog.setMessage("Downloading offline data, Please wait... "+iProgress+"%");
                        } else {
                            offlineProgressDialog.setMessage("Downloading user data, Please wait... "+iProgress+"%");
                        }
                        offlineProgressDialog.show();
                    } catch (Exception e) {
                        showToast("Error, please contact administrator.");
                    }
                    break;
                case 1:
                    // Completion navigates only while the dialog is showing, so a code 1 that
                    // arrives without a prior code 0 is ignored.
                    if(offlineProgressDialog != null && offlineProgressDialog.isShowing()){
                        offlineProgressDialog.dismiss();
                        if(isGuestMode){
                            openActivity();
                        } else {
                            Intent viewIncidentDetailsIntent = new Intent(Intro_Activity.this,IncidentDetails_Activity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("IncidentId","0");
                            bundle.putBoolean("LoginCheck",false);
                            bundle.putString("IncidentActionId","-1");
                            viewIncidentDetailsIntent.putExtra("DataSet", bundle);
                            startActivity(viewIncidentDetailsIntent);
                            finish();
                        }
                    }
                    break;
                case 2:
                    if(offlineProgressDialog != null && offlineProgressDialog.isShowing()){
                        offlineProgressDialog.dismiss();
                        // A failed download rewrites the user's update record with blank fields
                        // and clears the session. The next launch then sees no offline data for
                        // this user.
                        datasource.addOfflineUpdate(iUid,"0", "", "", "");
                        session.clearData();
                        finish();
                    }
                    break;
                case 3:
                    if(offlineProgressDialog != null && offlineProgressDialog.isShowing()) {
                        if(isNewUser){
                            offlineProgressDialog.setMessage("Downloading offline data, Please wait... "+iProgress+"%");
                        } else {
                            offlineProgressDialog.setMessage("Downloading user data, Please wait... "+iProgress+"%");
                        }

                    }
                    break;
                default:
                    break;
            }
        }

    }
}
