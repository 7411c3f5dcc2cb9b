/*
 * Shows the actions recorded against one incident, as one step in a chain of workflow screens
 * described by the "DataSet" bundle this screen is started with. onCreate reads the session,
 * settings and bundle, then works out add, edit and read-only rights. When the user is an offline
 * user with no connection, those rights come from the local database and the rows come from the
 * local action register. When a connection exists, both rights and rows come from a POST to
 * GetIncidentActions, and each returned action is also written back to the local register. Both
 * paths end in setActions, which turns each JSON action into a string map for the recycler
 * adapter. The Previous/Next buttons, the options menu and openActivity all move between sibling
 * steps by changing the shared index dataId and replacing this screen. performOfflineProgress
 * reacts to sync status codes 0, 1 and 2.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvato.sahanarunalu.ims_androidmobileapplication.AppController;
import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters.IncidentActions_RecycleView_Adapter;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the drawer's item listener and the connectivity listener, so drawer taps and network
 * changes both arrive here.
 */
public class IncidentActions_Activity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, IMSBroadcastReceiver.ConnectivityReceiverListener {

    /**
     * Holds the latest instance once onCreate runs, so code that can reach the class can reach the
     * live screen; onCreate also clears the matching static fields of the details and document
     * screens.
     */
    public static IncidentActions_Activity incidentActions_activity;
    private DataSource datasource;
    final String TAG = getClass().getSimpleName();
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressDialog pDialog;
    private LinearLayoutManager llm;
    private RecyclerView rv;
    private Bundle extras;
    /**
     * Rows handed to the adapter, one map per action with keys named after the JSON fields;
     * setActions clears and refills it whenever it gets a non-empty array.
     */
    private ArrayList<HashMap<String, String>> incidentList = new ArrayList<HashMap<String, String>>();
    /**
     * Set once a row is added in setActions and reset after the adapter is built, so the adapter
     * is only replaced when at least one row was parsed.
     */
    private boolean checkItems = false;
    /**
     * Last menu passed to onCreateOptionsMenu, kept so the menu can be rebuilt after permissions
     * change or the step list is reloaded.
     */
    private Menu menuitems;
    /**
     * Index into getAlMenuItems of the step on screen; it is static, so every instance of this
     * class shares it, and navigation changes it just before openActivity passes it on in the
     * bundle.
     */
    private static int dataId;
    /**
     * Ordered workflow steps for the incident; each map is read for "text",
     * "WorkflowElementTypeName", "WorkflowElementId", "EntityDataId", "WorkflowElementDataId",
     * "HasSignOff" and "name".
     */
    private ArrayList<HashMap<String, String>> getAlMenuItems = new ArrayList<HashMap<String, String>>();
    /**
     * The step at dataId; it supplies the toolbar title, the request query values and the workflow
     * element id used for permissions and caching.
     */
    private HashMap<String, String> urlDetails;
    private Button btnNextObject, btnPreviousObject;
    private LinearLayout llOtherObjects;
    private String url = "", Token;
    private String serviceURL = "";
    private boolean isGuestMode = true;
    private HashMap<String, String> LoggedUser, UserSettings;
    private IncidentActions_RecycleView_Adapter adapter;
    /**
     * Key that groups this incident's locally saved data; it travels through bundles as a string
     * and is parsed back to an int in onCreate.
     */
    private int SaveDataCount = 0;
    /**
     * Incident id as a string; "0" stands for an incident with no id yet, which
     * performOfflineProgress replaces from the local database and the discard path does not queue
     * for deletion.
     */
    private String incidentId;
    private CoordinatorLayout coordinatorLayout;
    private ProgressDialog offlineProgressDialog;
    /**
     * Request code for the storage permission prompt raised in onCreate.
     */
    private int STORAGE_REQUEST_CODE = 9800;
    private ArrayList<String> alUserPermissions = new ArrayList<>();
    /**
     * Rights for this step: the first three gate viewing and the add menu item, and the role flags
     * are only filled from the local table in offline mode.
     */
    private boolean addPermission = false, editPermission = false, readOnlyPermission = false,
            IsIncidentCreator = false, IsIncidentResponsibleOfficer = false, IsIncidentPrimaryInvestigator = false,
            IsIncidentSecondaryInvestigator = false, IsIncidentActionResponsibleOfficer = false, IsAddnew = false;

    private SessionManager session;

    /**
     * Builds the screen, resolves permissions and starts one of the two loads. The "DataSet"
     * bundle must be present with "IncidentId", "MenuItems" and "DataId", and DataId must be a
     * valid index into the list, or the lookups below throw.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getApplicationContext());
        setContentView(R.layout.incidentactions_activity_layout);
        datasource = new DataSource(this);
        LoggedUser = session.getUserDetails();
        UserSettings = session.getUserSettings();
        // The session map must hold "GuestMode"; a guest is checked against the login, while any
        // other user keeps the stored token for requests.
        if (LoggedUser.get("GuestMode").equals("true")) {
            isGuestMode = true;
            session.checkLogin();
        } else {
            isGuestMode = false;
            Token = LoggedUser.get("Token");
        }

        serviceURL = UserSettings.get("ServiceURL");
        Toolbar toolbar = findViewById(R.id.toolbar);
        extras = getIntent().getBundleExtra("DataSet");
        incidentId = extras.getString("IncidentId");
        // The count arrives as a string, e.g. "3" gives 3; when the key is absent the count is 0.
        SaveDataCount = extras.containsKey("SaveDataCount") ? Integer.valueOf(extras.getString("SaveDataCount")) : 0;
        IsAddnew = extras.containsKey("IsAddnew") ? extras.getBoolean("IsAddnew") : false;
        urlDetails = new HashMap<String, String>();
        getAlMenuItems = (ArrayList<HashMap<String, String>>) extras.getSerializable("MenuItems");
        dataId = extras.getInt("DataId");
        // The current step is taken from the list by index, so its title and ids match the entry
        // the previous screen picked.
        urlDetails = getAlMenuItems.get(dataId);
        toolbar.setTitle(urlDetails.get("text").toString());
        setSupportActionBar(toolbar);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        // Registers this instance and drops the static handles of the sibling screens, so only
        // this one is reachable through those fields.
        incidentActions_activity = this;
        IncidentDocuments_Activity.incidentDocuments_activity = null;
        IncidentNewDocuments_Activity.incidentDocumentDetails_activity = null;
        IncidentDetails_Activity.incidentDetails_activity = null;

        // Runtime permission prompts exist only from API 23 (M), so older devices skip the check
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!(isPermissionGranted())) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        STORAGE_REQUEST_CODE);
            }
        }

        // Offline and an offline user: rights are read from the local permission table for this
        // user and workflow element.
        if (!IMSBroadcastReceiver.isConnected() && Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
            alUserPermissions = datasource.getUserPermissions(LoggedUser.get("Uid"),
                    urlDetails.get("WorkflowElementId"));
            // Each right is just membership of its resource string in the stored list, e.g. a list
            // holding only the read-only name gives read-only true and add and edit false.
            addPermission = alUserPermissions.contains(getResources().getString(R.string.AddPermission)) ? true : false;
            editPermission = alUserPermissions.contains(getResources().getString(R.string.EditPermission)) ? true : false;
            readOnlyPermission = alUserPermissions.contains(getResources().getString(R.string.ReadOnlyPermission)) ? true
                    : false;
            // Role flags are filled from the local table only here, so online they stay false and
            // the next call changes nothing.
            getStandardPermissionsFromTable();
        }

        // Lets any role the user holds on this incident override the three rights; online the
        // server response overwrites them again in getActions.
        setStandardPermissions();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.NavigationDrawerOpen, R.string.NavigationDrawerClose);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View header = navigationView.getHeaderView(0);
        ImageView ivUserImage = header.findViewById(R.id.ivUserImage);
        String userImage = LoggedUser.get("ImageString");
        // A stored picture is a Base64 string decoded into a bitmap for the drawer header; an
        // empty string keeps the layout's default image.
        if (!userImage.equals("")) {
            byte[] imageArray = Base64.decode(userImage.getBytes(), Base64.DEFAULT);
            Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
            ivUserImage.setImageBitmap(imageBitmap);
        }

        TextView tvUserPosition = header.findViewById(R.id.tvPosition);
        tvUserPosition.setText(LoggedUser.get("Position"));

        TextView tvUserSalutation = header.findViewById(R.id.tvSalutation);
        tvUserSalutation.setText(LoggedUser.get("Salutation"));

        // For a logged-in user these drawer entries are disabled, leaving new incident, support,
        // settings and logout usable.
        if (!isGuestMode) {
            Menu navMenu = navigationView.getMenu();
            navMenu.findItem(R.id.nav_home).setEnabled(false);
            navMenu.findItem(R.id.nav_incidentregister).setEnabled(false);
            navMenu.findItem(R.id.nav_myincidents).setEnabled(false);
            navMenu.findItem(R.id.nav_myactions).setEnabled(false);
            navMenu.findItem(R.id.nav_myapprovals).setEnabled(false);
            navMenu.findItem(R.id.nav_myinvestigations).setEnabled(false);
            navMenu.findItem(R.id.nav_reporting).setEnabled(false);
        }

        // SWIPE REFRESH
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh only clears the spinner; it does not reload the actions.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        rv = findViewById(R.id.rv);
        llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        rv.setHasFixedSize(true);

        // Three outcomes: offline user without a connection reads the local register, any
        // connected user asks the server, and an offline non-offline user loads nothing.
        if (!IMSBroadcastReceiver.isConnected() && Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
            if (!readOnlyPermission) {
                showSnackBar(coordinatorLayout, "Sorry! You do not have permission to view this object.");
                // No progress dialog has been shown on this path, so this call finds nothing to
                // dismiss.
                hidePDialog();
            } else {
                // The local register is read by incident, user and save count, and the result goes
                // through the same setActions as online data; incidentId and Uid must be numeric
                // strings.
                setActions(datasource.getActionRegister(Integer.valueOf(incidentId),
                        Integer.valueOf(LoggedUser.get("Uid")), SaveDataCount));
            }
        } else if (IMSBroadcastReceiver.isConnected()) {
            // The dialog is shown before the request so setActions or the error handler can
            // dismiss it when the response arrives.
            showPDialog();
            getActions();
        }

        llOtherObjects = findViewById(R.id.llOtherObjects);
        btnPreviousObject = findViewById(R.id.btnPObject);
        btnPreviousObject.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The shared index is moved first because openActivity puts dataId into the bundle
                // of the screen it opens.
                dataId = dataId - 1;
                // The target screen class is picked from the neighbour's element type, and this
                // screen finishes.
                openActivity(getAlMenuItems.get(dataId).get("WorkflowElementTypeName"));
            }

        });

        btnNextObject = findViewById(R.id.btnNObject);
        btnNextObject.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same as Previous but one step forward; the button is hidden on the last step so
                // the index stays inside the list.
                dataId = dataId + 1;

                openActivity(getAlMenuItems.get(dataId).get("WorkflowElementTypeName"));
            }

        });

        // Worked example with three steps: dataId 0 hides Previous, dataId 2 hides Next, dataId 1
        // shows both; a single step hides the whole bar. Testing dataId == 0 first means a
        // two-step list at index 0 never reaches the last-step branch.
        if (getAlMenuItems.size() <= 1) {
            llOtherObjects.setVisibility(View.GONE);
        } else if (dataId == 0 && getAlMenuItems.size() > 1) {
            llOtherObjects.setVisibility(View.VISIBLE);
            btnPreviousObject.setVisibility(View.GONE);
            btnNextObject.setText("Next");
        } else if (dataId == getAlMenuItems.size() - 1) {
            llOtherObjects.setVisibility(View.VISIBLE);
            btnPreviousObject.setVisibility(View.VISIBLE);
            btnNextObject.setVisibility(View.GONE);
        } else if (dataId >= 0) {
            llOtherObjects.setVisibility(View.VISIBLE);
            btnPreviousObject.setVisibility(View.VISIBLE);
            btnNextObject.setText("Next");
        }
    }

    /**
     * Reads the five role flags for this user, incident and save count from the local data through
     * the shared helper. A null map leaves every flag false, and a missing key parses to false.
     */
    private void getStandardPermissionsFromTable() {
        HashMap<String, String> permissionMap = CommonUtils.getInstance().getStandardPermissionsFromTable(datasource,
                LoggedUser.get("Uid"), incidentId, String.valueOf(SaveDataCount));
        if (permissionMap != null) {
            IsIncidentCreator = Boolean.parseBoolean(permissionMap.get(getResources().getString(R.string.IsIncidentCreator)));
            IsIncidentResponsibleOfficer = Boolean
                    .parseBoolean(permissionMap.get(getResources().getString(R.string.IsIncidentResponsibleOfficer)));
            IsIncidentPrimaryInvestigator = Boolean
                    .parseBoolean(permissionMap.get(getResources().getString(R.string.IsIncidentPrimaryInvestigator)));
            IsIncidentSecondaryInvestigator = Boolean
                    .parseBoolean(permissionMap.get(getResources().getString(R.string.IsIncidentSecondaryInvestigator)));
            IsIncidentActionResponsibleOfficer = Boolean.parseBoolean(
                    permissionMap.get(getResources().getString(R.string.IsIncidentActionResponsibleOfficer)));
        }
    }

    /**
     * Runs only when the user holds at least one role; the helper gets the roles, current rights,
     * incident type and step name and returns the new add, edit and read-only values, each missing
     * key parsing to false.
     */
    private void setStandardPermissions() {
        if (IsIncidentCreator || IsIncidentResponsibleOfficer || IsIncidentPrimaryInvestigator
                || IsIncidentSecondaryInvestigator || IsIncidentActionResponsibleOfficer) {
            HashMap<String, String> permissionMap = CommonUtils.getInstance().setStandardPermissions(IsIncidentCreator,
                    IsIncidentResponsibleOfficer, IsIncidentPrimaryInvestigator, IsIncidentSecondaryInvestigator,
                    IsIncidentActionResponsibleOfficer, datasource, LoggedUser.get("Uid"),
                    IncidentActions_Activity.this, urlDetails.get("name"), Integer.valueOf(session.getIncidentTypeId()),
                    addPermission, editPermission, readOnlyPermission);
            addPermission = Boolean.parseBoolean(permissionMap.get(getResources().getString(R.string.AddPermission)));
            editPermission = Boolean.parseBoolean(permissionMap.get(getResources().getString(R.string.EditPermission)));
            readOnlyPermission = Boolean
                    .parseBoolean(permissionMap.get(getResources().getString(R.string.ReadOnlyPermission)));
        }
    }

    /**
     * Below API 23 storage access is granted at install time, so the check returns true there.
     */
    private boolean isPermissionGranted() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Replaces this screen with the one for the given element type: ActionObject, DocumentObject
     * and LinkageObject each have a screen, and any other name opens the details screen. The new
     * bundle carries the same incident, step list, save count and the current dataId, with "-1" as
     * the action id; finish keeps the back stack from piling up one screen per step.
     */
    private void openActivity(String workflowElementTypeName) {
        Intent i;
        if (workflowElementTypeName.equals("ActionObject")) {
            i = new Intent(getApplicationContext(), IncidentActions_Activity.class);
        } else if (workflowElementTypeName.equals("DocumentObject")) {
            i = new Intent(getApplicationContext(), IncidentDocuments_Activity.class);
        } else if (workflowElementTypeName.equals("LinkageObject")) {
            i = new Intent(getApplicationContext(), IncidentLinkages_Activity.class);
        } else {
            i = new Intent(getApplicationContext(), IncidentDetails_Activity.class);
        }
        Bundle b = new Bundle();
        b.putString("IncidentId", incidentId);
        b.putBoolean("IsAddnew", IsAddnew);
        b.putSerializable("MenuItems", getAlMenuItems);
        b.putInt("DataId", dataId);
        b.putString("IncidentActionId", "-1");
        b.putString("SaveDataCount", SaveDataCount + "");
        i.putExtra("DataSet", b);
        startActivity(i);
        finish();
    }

    /**
     * Fetches the actions for the current step. The ids, sign-off flag and token go in the query
     * string of a POST with no body; the response must hold the three permission booleans and,
     * when viewing is allowed, an "IncidentActionViewModels" array.
     */
    private void getActions() {
        url = serviceURL + "/Home/GetIncidentActions?id=" + urlDetails.get("EntityDataId") + "&WorkflowElementDataId="
                + urlDetails.get("WorkflowElementDataId") + "&hasSignOff=" + urlDetails.get("HasSignOff") + "&Token="
                + LoggedUser.get("Token");
        JsonObjectRequest actionsRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Any missing key throws JSONException and lands in the catch block
                            // below, which shows the generic error.
                            readOnlyPermission = response.getBoolean("HasReadOnlyPermission");
                            addPermission = response.getBoolean("HasAddPermission");
                            editPermission = response.getBoolean("HasEditPermission");
                            // Without read-only rights nothing is listed; the dialog is closed and
                            // a message shown.
                            if (!readOnlyPermission) {
                                showSnackBar(coordinatorLayout,
                                        "Sorry! You do not have permission to view this object.");
                                hidePDialog();
                            } else {
                                JSONArray IncidentActionViewModels = response.getJSONArray("IncidentActionViewModels");
                                // The list is drawn first, then each action is cached locally with
                                // its 1-based position, e.g. the third element is stored with
                                // position 3, along with its IncidentActionId and the step's
                                // workflow element id.
                                setActions(IncidentActionViewModels);
                                for (int i = 0; i < IncidentActionViewModels.length(); i++) {
                                    datasource.addActionRegister(Integer.valueOf(incidentId),
                                            Integer.valueOf(LoggedUser.get("Uid")),
                                            IncidentActionViewModels.getJSONObject(i).toString(), SaveDataCount,
                                            IncidentActionViewModels.getJSONObject(i).getInt(("IncidentActionId")),
                                            (i + 1),
                                            Integer.parseInt(urlDetails.get("WorkflowElementId")));
                                }
                            }

                        } catch (JSONException e) {
                            hidePDialog();
                            swipeRefreshLayout.setRefreshing(false);
                            showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                        }
                        // The menu is rebuilt so the add item follows the addPermission just
                        // received; before the first menu exists, onCreateOptionsMenu reads the
                        // flag itself later.
                        if (menuitems != null) {
                            onCreateOptionsMenu(menuitems);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures end the load state, then a timeout gets its own message
                        // and every other error the generic one.
                        hidePDialog();
                        swipeRefreshLayout.setRefreshing(false);
                        if (error instanceof TimeoutError) {
                            // Time out error
                            showSnackBar(coordinatorLayout, "Timeout error, please try again later.");
                        } else {
                            showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                        }
                    }
                });
        // Timeout comes from an integer resource; retries and backoff use Volley's defaults.
        int socketTimeout = getResources().getInteger(R.integer.InitialTimeOut);
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        actionsRequest.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(actionsRequest);
    }

    /**
     * Turns an array of action objects into rows and installs a new adapter. A null array, which
     * only the local path can pass in, shows a no-offline-data message; an empty array shows a
     * no-actions message and returns early, leaving any previous list on screen.
     */
    private void setActions(JSONArray IncidentActionViewModels) {
        if (IncidentActionViewModels != null) {
            try {
                if (IncidentActionViewModels.toString().equals("[]")) {
                    hidePDialog();
                    swipeRefreshLayout.setRefreshing(false);
                    // The callback clears the refresh spinner again once the message is dismissed.
                    Snackbar.Callback CallbackSnackBar = new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    };
                    showSnackBar(coordinatorLayout, "There are no actions for this incident.", CallbackSnackBar);
                    return;
                }
                // Earlier rows are dropped so a reload does not duplicate them.
                incidentList.clear();

                for (int i = 0; i < IncidentActionViewModels.length(); i++) {
                    JSONObject IncidentActionViewModel = IncidentActionViewModels.getJSONObject(i);
                    // Each field follows one rule: an absent key or a JSON null, which getString
                    // reports as the text "null", becomes ""; so does a field whose text is
                    // literally "null".
                    String IncidentActionId = (IncidentActionViewModel.has("IncidentActionId"))
                            ? IncidentActionViewModel.getString("IncidentActionId")
                            : "";
                    IncidentActionId = (IncidentActionId.equals("null")) ? "" : IncidentActionId;
                    String ActionCode = (IncidentActionViewModel.has("ActionCode"))
                            ? IncidentActionViewModel.getString("ActionCode")
                            : "null";
                    ActionCode = (ActionCode.equals("null")) ? "" : ActionCode;
                    String ActionName = (IncidentActionViewModel.has("ActionName"))
                            ? IncidentActionViewModel.getString("ActionName")
                            : "null";
                    ActionName = (ActionName.equals("null")) ? "" : ActionName;
                    // Long text is cut for display, e.g. a 150-character name becomes its first
                    // 100 characters plus "...".
                    ActionName = limitString(ActionName, 100);

                    String Description = (IncidentActionViewModel.has("Description"))
                            ? IncidentActionViewModel.getString("Description")
                            : "null";
                    Description = (Description.equals("null")) ? "" : Description;
                    Description = limitString(Description, 100);

                    String Comment = (IncidentActionViewModel.has("Comment"))
                            ? IncidentActionViewModel.getString("Comment")
                            : "null";
                    Comment = (Comment.equals("null")) ? "" : Comment;
                    Comment = limitString(Comment, 100);

                    String IncidentId = (IncidentActionViewModel.has("IncidentId"))
                            ? IncidentActionViewModel.getString("IncidentId")
                            : "null";
                    IncidentId = (IncidentId.equals("null")) ? "" : IncidentId;
                    String Completed = (IncidentActionViewModel.has("Completed"))
                            ? IncidentActionViewModel.getString("Completed")
                            : "null";
                    Completed = (Completed.equals("null")) ? "" : Completed;

                    String StaffId = (IncidentActionViewModel.has("StaffId"))
                            ? IncidentActionViewModel.getString("StaffId")
                            : "null";
                    StaffId = (StaffId.equals("null")) ? "" : StaffId;

                    String ResponsibleOfficer = (IncidentActionViewModel.has("ResponsibleOfficer"))
                            ? IncidentActionViewModel.getString("ResponsibleOfficer")
                            : "null";
                    ResponsibleOfficer = (ResponsibleOfficer.equals("null")) ? "" : ResponsibleOfficer;

                    String StartDateString = (IncidentActionViewModel.has("StartDateString"))
                            ? IncidentActionViewModel.getString("StartDateString")
                            : "null";
                    StartDateString = (StartDateString.equals("null")) ? "" : StartDateString;

                    String EndDateString = (IncidentActionViewModel.has("EndDateString"))
                            ? IncidentActionViewModel.getString("EndDateString")
                            : "null";
                    EndDateString = (EndDateString.equals("null")) ? "" : EndDateString;

                    String RevisedStartDateString = (IncidentActionViewModel.has("RevisedStartDateString"))
                            ? IncidentActionViewModel.getString("RevisedStartDateString")
                            : "null";
                    RevisedStartDateString = (RevisedStartDateString.equals("null")) ? "" : RevisedStartDateString;

                    String RevisedEndDateString = (IncidentActionViewModel.has("RevisedEndDateString"))
                            ? IncidentActionViewModel.getString("RevisedEndDateString")
                            : "null";
                    RevisedEndDateString = (RevisedEndDateString.equals("null")) ? "" : RevisedEndDateString;

                    String ActionStatusId = (IncidentActionViewModel.has("ActionStatusId"))
                            ? IncidentActionViewModel.getString("ActionStatusId")
                            : "null";
                    ActionStatusId = (ActionStatusId.equals("null")) ? "" : ActionStatusId;

                    String ActionStatus = (IncidentActionViewModel.has("ActionStatus"))
                            ? IncidentActionViewModel.getString("ActionStatus")
                            : "null";
                    ActionStatus = (ActionStatus.equals("null")) ? "" : ActionStatus;

                    String PercentCompleted = (IncidentActionViewModel.has("PercentCompleted"))
                            ? IncidentActionViewModel.getString("PercentCompleted")
                            : "null";
                    PercentCompleted = (PercentCompleted.equals("null")) ? "" : PercentCompleted;

                    String CompletedDateString = (IncidentActionViewModel.has("CompletedDateString"))
                            ? IncidentActionViewModel.getString("CompletedDateString")
                            : "null";
                    CompletedDateString = (CompletedDateString.equals("null")) ? "" : CompletedDateString;

                    String CreatedDateString = (IncidentActionViewModel.has("CreatedDateString"))
                            ? IncidentActionViewModel.getString("CreatedDateString")
                            : "null";
                    CreatedDateString = (CreatedDateString.equals("null")) ? "" : CreatedDateString;

                    String Performance = (IncidentActionViewModel.has("Performance"))
                            ? IncidentActionViewModel.getString("Performance")
                            : "null";
                    Performance = (Performance.equals("null")) ? "" : Performance;

                    // Keys match the JSON field names, and the adapter reads rows by these keys.
                    final HashMap<String, String> item = new HashMap<String, String>();
                    item.put("IncidentActionId", IncidentActionId);
                    item.put("ActionCode", ActionCode);
                    item.put("ActionName", ActionName);
                    item.put("Description", Description);
                    item.put("Comment", Comment);
                    item.put("IncidentId", IncidentId);
                    item.put("Completed", Completed);
                    item.put("StaffId", StaffId);
                    item.put("ResponsibleOfficer", ResponsibleOfficer);
                    item.put("StartDateString", StartDateString);
                    item.put("EndDateString", EndDateString);
                    item.put("RevisedStartDateString", RevisedStartDateString);
                    item.put("RevisedEndDateString", RevisedEndDateString);
                    item.put("ActionStatusId", ActionStatusId);
                    item.put("ActionStatus", ActionStatus);
                    item.put("PercentCompleted", PercentCompleted);
                    item.put("CompletedDateString", CompletedDateString);
                    item.put("CreatedDateString", CreatedDateString);
                    item.put("Performance", Performance);
                    // By this point each map holds 19 entries, so every parsed element is added
                    // and marks checkItems.
                    if (!item.isEmpty()) {
                        incidentList.add(item);
                        checkItems = true;
                    }
                }
                if (checkItems) {
                    // A fresh adapter gets the rows, the incident id and this screen's bundle, and
                    // replaces any earlier one.
                    adapter = new IncidentActions_RecycleView_Adapter(incidentList, incidentId, extras);
                    rv.setAdapter(adapter);
                    checkItems = false;
                }
                // Both the dialog and the spinner are cleared on success, whichever started the
                // load.
                hidePDialog();
                swipeRefreshLayout.setRefreshing(false);
            } catch (JSONException e) {
                hidePDialog();
                swipeRefreshLayout.setRefreshing(false);
                showSnackBar(coordinatorLayout, "Error, please contact administrator.");
            }
        } else {
            showSnackBar(coordinatorLayout, "No offline data available.");
        }
    }

    /**
     * Returns the text cut to limit characters with "..." added once its length reaches limit.
     * With limit 100: 99 characters come back unchanged, exactly 100 become 103, and 150 become
     * the first 100 plus "...". Null and empty strings come back as given.
     */
    public String limitString(String inputString, int limit) {
        String truncatedString;
        if (!(TextUtils.isEmpty(inputString))) {
            if (inputString.length() >= limit) {
                truncatedString = inputString.substring(0, limit) + "...";
            } else {
                truncatedString = inputString;
            }
        } else {
            truncatedString = inputString;
        }
        return truncatedString;
    }

    private void showPDialog() {
        // One dialog at a time: a load already showing one keeps it.
        if (pDialog != null && pDialog.isShowing()) {
            return;
        }
        // Not cancelable, so the user waits until hidePDialog dismisses it.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading, Please wait...");
        pDialog.show();
    }

    /**
     * Dismisses and forgets the dialog so the next showPDialog builds a new one; calling it with
     * no dialog does nothing.
     */
    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * A logged-in user is asked to confirm through a snackbar, and only tapping Discard runs the
     * default back action. A guest's back press closes an open drawer first and leaves the screen
     * only when the drawer is already closed.
     */
    @Override
    public void onBackPressed() {
        if (!isGuestMode) {
            Snackbar snackBar = null;
            snackBar = Snackbar.make(coordinatorLayout, "Do you need to discard the change?", Snackbar.LENGTH_LONG)
                    .setAction("Discard", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            IncidentActions_Activity.super.onBackPressed();
                        }
                    });
            snackBar.show();
        } else {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Coming back to this screen relaunches it with the same intent and finishes this instance, so
     * the data and permissions load again from scratch with the original bundle.
     */
    @Override
    protected void onRestart() {
        Intent i = getIntent();
        startActivity(i);
        finish();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        super.onRestart();
    }

    /**
     * On each resume the shared helper receives this screen and its drawer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        CommonUtils.getInstance().onActivityResume(IncidentActions_Activity.this, drawer, IncidentActions_Activity.this);
    }

    /**
     * Posts the discard request for an incident. A reply whose "Success" is true does nothing
     * more; a network failure clears the dialog and spinner and shows a timeout or generic
     * message.
     */
    private void DeleteIncident(String url, JSONObject jObj) {
        JsonObjectRequest jObjDelete = new JsonObjectRequest(Request.Method.POST, url, jObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A Success of false, or none, shows the toast.
                            if (!response.getBoolean("Success")) {
                                showToast("Incident discard failed.");
                            }
                        } catch (JSONException e) {
                            showToast("Incident discard failed.");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidePDialog();
                swipeRefreshLayout.setRefreshing(false);
                if (error instanceof TimeoutError) {
                    // Time out error
                    showSnackBar(coordinatorLayout, "Timeout error, please try again later.");
                } else {
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
            }
        });
        // Same timeout and retry settings as the action list request.
        int socketTimeout = getResources().getInteger(R.integer.InitialTimeOut);
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jObjDelete.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jObjDelete);
    }

    /**
     * Rebuilds the menu from the step list: every step except the current one is added with its
     * list index as both id and order, so onOptionsItemSelected can use the id as an index. Then
     * the add item is inflated and shown only with add rights. The menu is kept in menuitems for
     * later rebuilds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (menu != null) {
            // The menu is cleared first because this method is also called directly to rebuild it,
            // and the step items would otherwise repeat.
            menu.clear();
        }
        for (int i = 0; i < getAlMenuItems.size(); i++) {
            HashMap<String, String> menuObj = getAlMenuItems.get(i);
            if (i != dataId) {
                menu.add(0, i, i, menuObj.get("text"));
            }
        }
        getMenuInflater().inflate(R.menu.incident_details, menu);
        menu.findItem(R.id.action_add).setVisible(addPermission);
        menuitems = menu;
        return true;
    }

    /**
     * Handles the add item and the step items. Both are blocked only for a guest who is offline
     * and not an offline user.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        if (item.getItemId() == R.id.action_add) {
            if (!isGuestMode || IMSBroadcastReceiver.isConnected()
                    || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent i = new Intent(getApplicationContext(), IncidentDetails_Activity.class);
                // These keys are written into the bundle this screen received, the same one given
                // to the adapter, so they stay in it afterwards. Action id "0" opens the details
                // screen for a new action, and ActionIndex comes from the local data for this save
                // count and user.
                extras.putString("IncidentId", incidentId);
                extras.putBoolean("IsAddnew", IsAddnew);
                extras.putString("IncidentActionId", "0");
                extras.putString("Title", "New Action");
                extras.putInt("ActionIndex", datasource.getActItemNo(SaveDataCount, Integer.parseInt(LoggedUser.get("Uid"))));
                extras.putString("SaveDataCount", SaveDataCount + "");
                i.putExtra("DataSet", extras);
                startActivity(i);
            }
        } else {
            if (!isGuestMode || IMSBroadcastReceiver.isConnected()
                    || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                // Any other item is taken as a step added by onCreateOptionsMenu, its id used
                // directly as the index into the list.
                final int id = item.getItemId();
                dataId = id;
                openActivity(getAlMenuItems.get(dataId).get("WorkflowElementTypeName"));
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles drawer entries. Each one checks connectivity first: home, new incident, support and
     * settings also work for an offline user, the register and the personal lists need a
     * connection, and logout needs none.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent i = new Intent(getApplicationContext(), Home_Activity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        } else if (id == R.id.nav_incidentregister) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent i = new Intent(getApplicationContext(), MultipleRegisters_Activity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        } else if (id == R.id.nav_newincident) {
            // A guest starts a new incident by choosing its type through the shared helper.
            if (isGuestMode) {
                if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                    CommonUtils.getInstance().SelectIncidentType(this, datasource, LoggedUser.get("Uid"),
                            serviceURL, LoggedUser.get("Token"),
                            Boolean.valueOf(LoggedUser.get("IsOfflineUser")));
                }
            } else {
                // A logged-in user is asked to discard the current record before a new one starts.
                if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                    showAlertDialog("Discard", "Are you sure you want to discard this record?", "Yes", "No",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String url = serviceURL + "/Home/DeleteIncident";
                                    JSONObject jObj = new JSONObject();
                                    try {
                                        jObj.put("id", incidentId);
                                        jObj.put("Token", LoggedUser.get("Token"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Local save rows for this save count are deleted first,
                                    // whether or not the server call can be made.
                                    datasource.deleteSaveDataRows(LoggedUser.get("Uid"), String.valueOf(SaveDataCount));
                                    if (IMSBroadcastReceiver.isConnected()) {
                                        DeleteIncident(url, jObj);
                                    } else {
                                        // Offline, an incident that already has an id is queued in
                                        // the local save data as a pending delete holding the same
                                        // JSON body and URL; an incident still at "0" has nothing
                                        // on the server to delete.
                                        if (!incidentId.equals("0")) {
                                            // Queue the delete request to be sent once back online
                                            datasource.addSaveData(LoggedUser.get("Uid"), SaveDataCount + "",
                                                    String.valueOf(0), String.valueOf(0), String.valueOf(0), "", incidentId,
                                                    String.valueOf(dataId), "JSONObject",
                                                    urlDetails.get("WorkflowElementId"), urlDetails.get("name"), "Save",
                                                    "delete", jObj.toString(), url, "pending",
                                                    ((incidentId.equals("0")) ? "true" : "false"),
                                                    urlDetails.get("EntityDataId"), String.valueOf(0));
                                        }
                                    }
                                    // The details screen then opens for a new incident, and the
                                    // flags clear the task so none of the old incident's screens
                                    // stay behind.
                                    Intent i = new Intent(getApplicationContext(), IncidentDetails_Activity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Bundle b = new Bundle();
                                    b.putString("IncidentId", "0");
                                    b.putBoolean("IsAddnew", IsAddnew);
                                    b.putString("workflowElementTypeName", "IncidentObject");
                                    b.putBoolean("LoginCheck", false);
                                    b.putString("IncidentActionId", "-1");
                                    i.putExtra("DataSet", b);
                                    startActivity(i);
                                    finish();
                                }
                            }, null);
                }
            }
        } else if (id == R.id.nav_myincidents) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent i = new Intent(getApplicationContext(), MyIncident_Activity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle b = new Bundle();
                b.putString("url", "MyUpdates");
                i.putExtra("DataSet", b);
                startActivity(i);
            }
        } else if (id == R.id.nav_myactions) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent i = new Intent(getApplicationContext(), MyAction_Activity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        } else if (id == R.id.nav_myapprovals) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent i = new Intent(getApplicationContext(), MyPendingApproval_Activity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        } else if (id == R.id.nav_myinvestigations) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent i = new Intent(getApplicationContext(), MyInvestigation_Activity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        } else if (id == R.id.nav_reporting) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent i = new Intent(getApplicationContext(), Report_Activity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        } else if (id == R.id.nav_support) {
            if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent i = new Intent(getApplicationContext(), Support_Activity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        } else if (id == R.id.nav_settings) {
            if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent i = new Intent(getApplicationContext(), Settings_Activity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        } else if (id == R.id.nav_logout) {
            // A logged-in user confirms logout, while a guest is logged out at once.
            if (!isGuestMode) {
                showAlertDialog("Logout", "Do you want to logout?", "Yes", "No",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                session.logoutUser();
                            }
                        }, null);
            } else {
                session.logoutUser();
            }
        }

        // The drawer is closed after every selection, including ones the checks above ignored.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Callback for connectivity changes; it only reports the new state to the user.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        showSnack(isConnected);
    }

    /**
     * Picks the online or offline message from the flag and shows it in the screen's snackbar.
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

    /**
     * Shows sync progress by stage: 0 opens a non-cancelable dialog, 1 handles a finished sync, 2
     * a failed one, and any other value does nothing.
     */
    public void performOfflineProgress(int result) {
        switch (result) {
            case 0:
                try {
                    offlineProgressDialog = new ProgressDialog(this);
                    offlineProgressDialog.setCancelable(false);
                    offlineProgressDialog.setMessage("Syncing offline data, Please wait...");
                    offlineProgressDialog.show();
                } catch (Exception e) {
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
                break;

            case 1:
                try {
                    if ((offlineProgressDialog != null) && offlineProgressDialog.isShowing()) {
                        offlineProgressDialog.dismiss();
                    }
                    // A sync can give a new incident its id, so "0" is replaced by the id stored
                    // under this user and save count.
                    if (incidentId.equals("0")) {
                        incidentId = datasource.getIncidentId(LoggedUser.get("Uid"), String.valueOf(SaveDataCount));
                    }
                    // The step list is stored locally as JSON and read back through Gson into the
                    // same list-of-maps shape the bundle carries.
                    String getAlString = datasource.getMenuItemsFromRegister(LoggedUser.get("Uid"), incidentId, String.valueOf(SaveDataCount));
                    Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType();
                    ArrayList<HashMap<String, String>> getAlTempMenuItems = new Gson().fromJson(getAlString, type);
                    if (getAlTempMenuItems != null) {
                        getAlMenuItems = getAlTempMenuItems;
                        // The current step is found again by workflow element id, e.g. ids "10",
                        // "20", "30" with current "20" give dataId 1; when ids repeat the last
                        // match wins, and with no match dataId keeps its old value.
                        for (int i = 0; i < getAlMenuItems.size(); i++) {
                            if (getAlMenuItems.get(i).get("WorkflowElementId").equals(urlDetails.get("WorkflowElementId"))) {
                                dataId = i;
                            }
                        }
                        urlDetails = getAlMenuItems.get(dataId);
                        // The bundle is updated so screens opened from here get the new incident
                        // id and step list.
                        extras.putString("IncidentId", incidentId);
                        extras.putSerializable("MenuItems", getAlMenuItems);
                        if (menuitems != null) {
                            onCreateOptionsMenu(menuitems);
                        }
                    }
                    // After a good sync the actions are reloaded from the server.
                    showPDialog();
                    getActions();
                } catch (Exception e) {
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
                break;

            case 2:
                if ((offlineProgressDialog != null) && offlineProgressDialog.isShowing()) {
                    offlineProgressDialog.dismiss();
                }
                // Even after a failed sync the incident id is refreshed, in case an id was stored
                // locally before the failure.
                if (incidentId.equals("0")) {
                    incidentId = datasource.getIncidentId(LoggedUser.get("Uid"), String.valueOf(SaveDataCount));
                }
                showSnackBar(coordinatorLayout, "Sync failed.");
                break;
        }
    }
}
