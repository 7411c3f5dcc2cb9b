/*
 * Handles sign-in through three paths: a form login that posts credentials to the service, an SSO
 * login that runs SSO_Authentication_Activity and then calls a GET endpoint, and an offline login
 * that reads a stored user from DataSource when there is no connection. Both online paths end in
 * OnLoginSuccess, which saves the user locally and in SessionManager. After the success snackbar
 * is dismissed, it either starts MetaDataDownloadService for offline users or opens the configured
 * main page. Download reports come back through performOfflineProgress, which uses the uid set by
 * the last successful login. The static login_activity field gives other code access to the live
 * instance.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvato.sahanarunalu.ims_androidmobileapplication.AppController;
import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.LoginResponse;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.DownloadReceiver;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.MetaDataDownloadService;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>Login_Activity</h1>
 * This class is responsible to perform a login through the form or SSO and
 * download metadata to the device
 */

public class Login_Activity extends BaseActivity
        implements IMSBroadcastReceiver.ConnectivityReceiverListener {
    private CoordinatorLayout coordinatorLayout;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so
     * destroying an older instance never clears a newer one.
     */
    public static Login_Activity login_activity;
    private final String TAG = this.getClass().getSimpleName();
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 9800;
    /**
     * Passed to startActivityForResult for SSO and matched again in onActivityResult to tell that
     * result apart from others.
     */
    private final int SSO_AUTHENTICATION_REQUEST = 9801;

    private TextView tvSupport;
    private EditText _inputorganization;
    private EditText _emailText;
    private EditText _passwordText;
    private Button _loginButton;
    private Button btnSettings;
    private CheckBox cbRememberMe;
    private SessionManager session;
    /**
     * Base address for every request. Form login reads it from user settings and SSO reads it from
     * the session string. It is also stored with the local user and handed to the download
     * service.
     */
    private String serviceURL = "";
    private String orgText = "";
    private String emailText = "";
    private String passwordText = "";
    /**
     * Cleared when a login response arrives and set from LoginResponse on success. It is later put
     * in the approvals query and passed to the download service.
     */
    private String Token = "";
    private Button _ssoLoginButton;


    private HashMap<String, String> LoggedUser;
    private HashMap<String, String> UserSettings;
    /**
     * Set from onlineUserLoging in OnLoginSuccess. The snackbar callback reads it later, and
     * performOfflineProgress drops reports whose id differs from it.
     */
    private int uid;
    private JSONObject obj = new JSONObject();

    private LinearLayout formAuthContainer;
    private ProgressDialog pDialog;
    private DataSource datasource;

    /**
     * Created when a download reports code 0, updated on code 3, and dismissed on codes 1 and 2
     * and in onDestroy.
     */
    private ProgressDialog offlineProgressDialog;

    /**
     * This method is to add and initialize widgets
     *
     * @param savedInstanceState SaVedInstanceState
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session must exist before user settings and stored user details are read, because
        // those values pre-fill the form below.
        session = new SessionManager(getApplicationContext());
        UserSettings = session.getUserSettings();
        setContentView(R.layout.login_activity_layout);

        btnSettings = findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Settings_Activity.class);
                startActivity(intent);
            }
        });

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        // Details of the last stored login, used to pre-fill organization, user name, image and
        // the remember-me box.
        LoggedUser = session.getUserDetails();
        datasource = new DataSource(this);

        _loginButton = findViewById(R.id.btn_login);
        _inputorganization = findViewById(R.id.input_organization);
        _emailText = findViewById(R.id.input_email);
        _passwordText = findViewById(R.id.input_password);
        cbRememberMe = findViewById(R.id.cbRememberMe);
        _inputorganization.setText(LoggedUser.get("Organization"));
        _emailText.setText(LoggedUser.get("UserName"));
        login_activity = this;

        formAuthContainer = findViewById(R.id.form_auth_container);
        _ssoLoginButton = findViewById(R.id.btn_sso_login);

        ImageView userImage = findViewById(R.id.ivUserImage);
        String imageString = LoggedUser.get("ImageString");
        // The image is stored as a Base64 string and decoded into a Bitmap only when it is present
        // and not empty.
        if (LoggedUser.get("ImageString") != null && !imageString.equals("")) {
            byte[] imageByteArray = Base64.decode(imageString.getBytes(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
            userImage.setImageBitmap(bitmap);
        }

        tvSupport = findViewById(R.id.linkGetSupport);
        tvSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SupportD_Activity.class);
                startActivity(intent);
            }
        });

        // Only the stored string "true" checks the box; any other value leaves it unchecked.
        if (LoggedUser.get("RememberMe").equals("true")) {
            cbRememberMe.setChecked(true);
        } else {
            cbRememberMe.setChecked(false);
        }

        _loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only organization and user name are required. The password can be empty because
                // the offline path never reads it, and showSnack disables the password field while
                // offline.
                if (_inputorganization.getText().toString().equals("") ||
                        _emailText.getText().toString().equals("")) {
                    showSnackBar(coordinatorLayout, "Enter login details correctly.");
                    return;
                }
                // Settings are read again on each click, so a service address changed in
                // Settings_Activity takes effect without recreating this activity.
                UserSettings = session.getUserSettings();
                serviceURL = UserSettings.get("ServiceURL");

                // Spaces are stripped from organization and user name but not from the password.
                orgText = CommonUtils.getInstance().removeSpace(_inputorganization.getText().toString());
                emailText = CommonUtils.getInstance().removeSpace(_emailText.getText().toString());
                passwordText = _passwordText.getText().toString();

                // The local lookup runs only while disconnected. The user counts as
                // offline-capable only when the stored flag equals "true" in any letter case.
                String isofflineuser = "false";
                if (!IMSBroadcastReceiver.isConnected()) {
                    HashMap<String, String> offlineusers = datasource.offlineUserLoging(orgText.toLowerCase(), emailText.toLowerCase());
                    String isofflineusertxt = offlineusers.get("isofflineuser");
                    if (isofflineusertxt != null && isofflineusertxt.toLowerCase().equals("true")) {
                        isofflineuser = "true";
                    }
                }

                // Three outcomes. When connected, the server login always runs, even if a local
                // record exists. When disconnected and not flagged, login is refused. When
                // disconnected and flagged, a session is built from local data.
                if (IMSBroadcastReceiver.isConnected()) {
                    performLogin(orgText, emailText, passwordText);
                } else if (!IMSBroadcastReceiver.isConnected() && !Boolean.valueOf(isofflineuser)) {
                    showSnackBar(coordinatorLayout, "Cannot login as an offline user.");
                } else {
                    String rememberme = (cbRememberMe.isChecked()) ? "true" : "false";
                    // The lowercased organization and user name are looked up again. An empty map
                    // means no stored user matched.
                    HashMap<String, String> offlineusers = datasource.offlineUserLoging(orgText.toLowerCase(), emailText.toLowerCase());
                    if (offlineusers.size() > 0) {
                        // The session is rebuilt from the stored record with an empty email
                        // address. The app then goes straight to Home_Activity and does not
                        // consult the MainPage setting.
                        session.createLoginSession(Integer.valueOf(offlineusers.get("id")),rememberme,
                                offlineusers.get("org"),offlineusers.get("uname"),offlineusers.get("staffid"),
                                offlineusers.get("image"),offlineusers.get("clientimage"),offlineusers.get("position"),
                                offlineusers.get("salutation"),"","true",offlineusers.get("token"),"0","",
                                offlineusers.get("isofflineuser"));

                        Intent intent = new Intent(getApplicationContext(), Home_Activity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        showSnackBar(coordinatorLayout, "No offline data available.");
                    }
                }
            }
        });

        _ssoLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty stored portal address shows an error instead of opening the SSO screen.
                String portalURL = session.getString("PortalURL");
                if (!portalURL.equals("")) {
                    Intent intent = new Intent(getApplicationContext(), SSO_Authentication_Activity.class);
                    intent.putExtra("SSO_PORTAL_URL", portalURL);
                    // The outcome is handled in onActivityResult under SSO_AUTHENTICATION_REQUEST.
                    startActivityForResult(intent, SSO_AUTHENTICATION_REQUEST);
                } else {
                    showSnackBar(coordinatorLayout, "SSO Url is missing, please contact administrator.");
                }
            }
        });

    }

    /**
     * This is an life cycle method to manage event
     */

    @Override
    protected void onResume() {
        super.onResume();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        CommonUtils.getInstance().onActivityResume(this, drawer, this);
        // Checked on every resume, so changing the SSO flag elsewhere switches between the form
        // and the SSO button when the user returns here.
        boolean isSSOEnabled = session.getBoolean("ISSSOEnabled");
        if (isSSOEnabled) {
            formAuthContainer.setVisibility(View.GONE);
            _ssoLoginButton.setVisibility(View.VISIBLE);
        } else {
            formAuthContainer.setVisibility(View.VISIBLE);
            _ssoLoginButton.setVisibility(View.GONE);
        }
    }

    /**
     * This is a life cycle method to manage sso intent activity result.
     *
     * @param requestCode The code we got when we make the startActivityForResult method call.
     * @param resultCode  The resultcode we got from the result returning activity.
     * @param data        The intent that returned from the result giving activity.
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the SSO request goes on. Connectivity is checked again here
        // because time may have passed inside the SSO screen.
        if(resultCode == RESULT_OK){
            if(requestCode == SSO_AUTHENTICATION_REQUEST){
                if(IMSBroadcastReceiver.isConnected()){
                    // The SSO path takes the service address from the session string, not from
                    // user settings as the form path does, and the user name comes from the
                    // sso_username extra.
                    serviceURL = session.getString("ServiceURL");
                    performLogin(session.getString("SSOOrganization"), data.getStringExtra("sso_username"));
                }else{
                    showSnackBar(coordinatorLayout, "Please check your connectivity and try again");
                }
            }
        }
    }

    /**
     * This method is to open the activity defined in the mobile settings.
     */

    private void openActivity() {
        // Unknown MainPage values fall through to Home_Activity. For "My Approvals", nothing opens
        // when disconnected, and callMyApprovals chooses the screen when connected.
        if (UserSettings.get("MainPage").equals("Home")) {
            startActivity(new Intent(getApplicationContext(), Home_Activity.class));
            finish();
        } else if (UserSettings.get("MainPage").equals("My Approvals")) {
            if (IMSBroadcastReceiver.isConnected()) {
                callMyApprovals();
            }
        } else if (UserSettings.get("MainPage").equals("Incident Register")) {
            startActivity(new Intent(getApplicationContext(), MultipleRegisters_Activity.class));
            finish();
        } else if (UserSettings.get("MainPage").equals("My Incidents")) {
            startActivity(new Intent(getApplicationContext(), MyIncident_Activity.class));
            finish();
        } else {
            startActivity(new Intent(getApplicationContext(), Home_Activity.class));
            finish();
        }
    }

    /**
     * This method is perform the login process
     *
     * @param orgText      Organization
     * @param emailText    User Name
     * @param passwordText Password
     */

    private void performLogin(String orgText, String emailText, String passwordText) {
        // removeSpace is applied to the whole address below, so a service URL containing spaces is
        // still usable.
        String url = serviceURL + "/Security/Login";
        // The credentials go in the request's body, not its address.
        Map<String, Object> credentials = new HashMap<>();
        credentials.put("OrganizationName", orgText);
        credentials.put("UserName", emailText);
        credentials.put("Password", passwordText);
        // RememberMe is always sent as true. The checkbox only affects the locally stored session.
        credentials.put("RememberMe", true);

        // The dialog is shown before queueing and hidden first thing in both the response listener
        // and the error listener.
        setProgressDialog(true);
        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.POST,
                CommonUtils.getInstance().removeSpace(url), new JSONObject(credentials),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        setProgressDialog(false);
                        // Clearing the token first means a failed parse cannot leave a token from
                        // an earlier attempt in place.
                        Token = "";
                        if (!response.equals("")) {
                            try {
                                Gson gson = new Gson();
                                // Gson maps the JSON onto LoginResponse. Any exception, whether
                                // from parsing or from inside OnLoginSuccess, ends in the same
                                // generic error snackbar.
                                LoginResponse loginResponse = gson.fromJson(response.toString(), LoginResponse.class);
                                OnLoginSuccess(loginResponse);
                            } catch (Exception e) {
                                showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                            }
                        } else {
                            showSnackBar(coordinatorLayout, "Login failed, please try again.");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setProgressDialog(false);
                // Timeouts get their own message; every other Volley error shares the generic one.
                if (error instanceof TimeoutError) {
                    showSnackBar(coordinatorLayout, "Timeout error, please try again later.");
                } else {
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
            }
        }) {
            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                // Body decoding is delegated to CommonUtils with the session and UTF-8, and Volley
                // cache headers are taken from the raw response.
                JSONObject result = CommonUtils.getInstance().getNetworkResponse(response, session, "utf-8");
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        // The timeout comes from a resource integer. Retries and backoff use Volley's defaults, so
        // a slow server can be contacted more than once.
        int socketTimeout = getResources().getInteger(R.integer.InitialTimeOut);

        loginRequest.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(loginRequest);
    }

    /**
     * This method is perform the sso login process
     *
     * @param organization Organization
     * @param userName     User Name
     */
    private void performLogin(String organization, String userName) {
        // Organization and user name are appended straight into the query string, and removeSpace
        // then strips spaces from the whole address.
        String url = serviceURL + "/Security/LoginSSO?OrganizationName=" + organization + "&UserName=" + userName;
        setProgressDialog(true);
        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.GET,
                CommonUtils.getInstance().removeSpace(url), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        setProgressDialog(false);

                        if (response != null && !response.equals("")) {
                            try {
                                Gson gson = new Gson();
                                LoginResponse loginResponse = gson.fromJson(response.toString(), LoginResponse.class);
                                OnLoginSuccess(loginResponse);
                            } catch (Exception e) {
                                showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                            }
                        } else {
                            showSnackBar(coordinatorLayout, "Login failed, please try again.");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setProgressDialog(false);
                if (error instanceof TimeoutError) {
                    showSnackBar(coordinatorLayout, "Timeout error, please try again later.");
                } else {
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
            }
        }) {
            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                JSONObject result = CommonUtils.getInstance().getNetworkResponse(response, session, "utf-8");
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "<GOOGLE_OAUTH_CLIENT_ID>");
                return headers;
            }
        };
        int socketTimeout = getResources().getInteger(R.integer.InitialTimeOut);
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(loginRequest);
    }

    /**
     * This method is use for on successes the login
     *
     * @param loginResponse User Information
     */

    private void OnLoginSuccess(final LoginResponse loginResponse) {
        Token = "";
        String organizationName = loginResponse.getOrganizationName();
        String userName = loginResponse.getUserName();
        String imageString = loginResponse.getImageString();
        String organizationImage = loginResponse.getOrganisationImage();
        String position = loginResponse.getPosition();
        String salutation = loginResponse.getSalutation();
        String emailAddress = loginResponse.getEmailAddress();
        String staffId = loginResponse.getStaffId();
        // The boolean flag becomes "true" or "false" text, the form both DataSource and
        // SessionManager store.
        String isOfflineUserText = String.valueOf(loginResponse.isIsOfflineUser());

        // Missing optional fields become empty strings before storing. Organization image and
        // staff id are passed on unchanged.
        if (imageString == null) {
            imageString = "";
        }
        if (position == null) {
            position = "";
        }
        if (salutation == null) {
            salutation = "";
        }
        if (emailAddress == null) {
            emailAddress = "";
        }

        Token = loginResponse.getToken();

        // Success needs both a non-empty token and this exact authentication message. Anything
        // else shows "Login failed." and stores nothing.
        if (!Token.isEmpty() && loginResponse.getAuthenticationMessage().equals("Authentication successful")) {
            String rememberme = (cbRememberMe.isChecked()) ? "true" : "false";
            // Stores or refreshes the local user under the lowercased organization and user name.
            // The returned id goes into both userId and the uid field, which the later callbacks
            // read.
            int userId = uid = datasource.onlineUserLoging(organizationName.toLowerCase(), userName.toLowerCase(),
                    imageString, organizationImage, position, salutation, Token, staffId, serviceURL, isOfflineUserText);
            session.createLoginSession(userId, rememberme, organizationName, userName, staffId,
                    imageString, organizationImage, position, salutation, emailAddress,
                    "true", Token, "0", "", isOfflineUserText);

            // The next step waits until the success snackbar is dismissed, so the message is seen
            // before a download dialog or a new screen appears.
            Snackbar.Callback callback = new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    super.onDismissed(snackbar, event);
                    if (loginResponse.isIsOfflineUser()) {
                        // An empty next-update value means this user has no update record yet.
                        String nextUpdate = datasource.getNextUpdate(uid);
                        if (nextUpdate.equals("")) {
                            Date now = Calendar.getInstance().getTime();
                            // Both dates are stored as Date.toString text. The first login then
                            // asks for a full download (type 0), and later logins ask for an
                            // update download (type 1).
                            datasource.addOfflineUpdate(uid, "0", now.toString(),
                                    now.toString(), serviceURL);
                            downloadOfflineData(uid,Token,serviceURL,userName,0);
                        } else {
                            downloadOfflineData(uid,Token,serviceURL,userName,1);
                        }
                    }else{
                        // For users who are not offline-capable, an update record with empty dates
                        // is written and this user's stored metadata is deleted before the main
                        // page opens.
                        datasource.addOfflineUpdate(uid, "0", "",
                                "", serviceURL);
                        datasource.deleteMetaData(String.valueOf(uid));
                        openActivity();
                    }
                }
            };
            showSnackBar(coordinatorLayout, "Login successful.", callback);
        } else {
            showSnackBar(coordinatorLayout, "Login failed.");
        }
    }

    private void downloadOfflineData(int id,String token, String serviceurl, String userName,int downloadType) {
        // Parameters reach MetaDataDownloadService as extras. className tells the service which
        // screen started it, and progress starts at 0.
        Intent intent = new Intent(this, MetaDataDownloadService.class);
        // The receiver is built with a Handler on the calling thread's looper, so its callbacks
        // run on that thread.
        intent.putExtra("receiver", new DownloadReceiver(new Handler()));
        intent.putExtra("className", "Login_Activity");
        intent.putExtra("uid", id);
        intent.putExtra("token", token);
        intent.putExtra("serviceurl", serviceurl);
        intent.putExtra("username", userName);
        intent.putExtra("downloadtype", downloadType); //0 - full download/1 - Update download
        intent.putExtra("progress", 0);

        // From API 26, startForegroundService is used, which requires the service to call
        // startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * This method is responsible to get the quick update information of the user.
     */
    private void callMyApprovals() {
        // Asks for the first page of ten approval items, with the session token carried in the
        // query string rather than a header.
        String url = serviceURL + "/Home/GetQuickUpdateInfo" + "?Page=1&PageSize=10&RecordCount=0"
                + "&QuickUpdateType=MyAppvoval&Token=" + Token;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A RecordCount of "", "null" or "0" opens Home_Activity; any other value
                    // opens the pending approvals screen.
                    if (response.getString("RecordCount").equals("")
                            || response.getString("RecordCount").equals("null")
                            || response.getString("RecordCount").equals("0")) {

                        Intent intent = new Intent(getApplicationContext(), Home_Activity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(getApplicationContext(), MyPendingApproval_Activity.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                    Intent intent = new Intent(getApplicationContext(), Home_Activity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors move on to Home_Activity only while connected. If the connection dropped,
                // the user stays on the login screen.
                if (IMSBroadcastReceiver.isConnected()) {
                    if (error instanceof TimeoutError) {
                        showSnackBar(coordinatorLayout, "Timeout error, please try again later.");
                    } else {
                        showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                    }
                    Intent intent = new Intent(getApplicationContext(), Home_Activity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        int socketTimeout = getResources().getInteger(R.integer.InitialTimeOut);

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    private void showPDialogOfflineData() {
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Downloading offline data, Please wait...");
        pDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog does not outlive the window it was attached to.
        if (offlineProgressDialog != null && offlineProgressDialog.isShowing()) {
            offlineProgressDialog.dismiss();
        }
        if (login_activity == this) {
            login_activity = null;
        }
    }

    public void performOfflineProgress(int resultCode, int id,boolean isnewdownload, int progress) {
        // Reports for any id other than the one from the last successful login are ignored.
        if (id != uid) {
            return;
        }
        switch (resultCode) {
            case 0: { // download started
                try {
                    // Each start report creates a new dialog. For example, isnewdownload true with
                    // progress 45 shows "Downloading offline data, Please wait... 45%".
                    offlineProgressDialog = new ProgressDialog(this);
                    offlineProgressDialog.setCancelable(false);
                    if(isnewdownload){
                        offlineProgressDialog.setMessage("Downloading offline data, Please wait... " + progress + "%");
                    }else{
                        offlineProgressDialog.setMessage("Downloading user data, Please wait... " + progress + "%");
                    }
                    offlineProgressDialog.show();
                } catch (Exception e) {
                    Snackbar.make(coordinatorLayout, "Error, please contact administrator.", Snackbar.LENGTH_LONG).show();
                }
                break;
            }
            case 3: { // progress update
                // Updates apply only while the start dialog is showing; otherwise the report is
                // dropped.
                if (offlineProgressDialog != null && offlineProgressDialog.isShowing()) {
                    if(isnewdownload){
                    offlineProgressDialog.setMessage("Downloading offline data, Please wait... " + progress + "%");
                    }else{
                        offlineProgressDialog.setMessage("Downloading user data, Please wait... " + progress + "%");
                    }
                }
                break;
            }
            case 1: { // download finished
                if (offlineProgressDialog != null && offlineProgressDialog.isShowing()) {
                    offlineProgressDialog.dismiss();
                }
                // The main page opens whether or not the dialog was showing when the download
                // finished.
                openActivity();
                break;
            }
            case 2: { // download failed
                // The failure snackbar appears only if the progress dialog was still showing.
                if (offlineProgressDialog != null && offlineProgressDialog.isShowing()) {
                    offlineProgressDialog.dismiss();
                    Snackbar.make(coordinatorLayout, "Download failed.", Snackbar.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Called on connectivity changes through the listener interface this class implements.
        showSnack(isConnected);
    }

    private void showSnack(boolean isConnected) {
        String message;
        if (isConnected) {
            // The password field is enabled only online, because the offline login path never
            // checks the password.
            _passwordText.setEnabled(true);
            message = "Connected to internet, you are working online.";
        } else {
            _passwordText.setEnabled(false);
            message = "No internet connection, you are working offline.";
        }
        showSnackBar(coordinatorLayout, message);
    }
}
