/*
 * Shows the documents attached to one incident in a list and lets the user move between the
 * incident's other workflow objects. It fetches the list from the server when online and caches
 * each row in the local DataSource. An offline user with no connection gets the list from that
 * local cache instead. The add, edit and read-only flags come from the server response, or from
 * local permission and role tables, and they drive both the add menu item and the list adapter.
 * The launching intent must carry a "DataSet" bundle whose MenuItems list and DataId index pick
 * the current object, and every screen this activity opens receives the same bundle keys. When an
 * offline sync finishes, performOfflineProgress reloads the menu items and fetches the documents
 * again.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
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
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvato.sahanarunalu.ims_androidmobileapplication.AppController;
import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters.IncidentDocuments_RecycleView_Adapter;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the drawer's item listener and as the connectivity listener, whose callback only shows
 * an online or offline snackbar.
 */
public class IncidentDocuments_Activity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, IMSBroadcastReceiver.ConnectivityReceiverListener {

    final String TAG = getClass().getSimpleName();
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rv;
    private LinearLayoutManager llm;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Rows for the adapter, one map of string fields per document; setDocuments clears and refills
     * it on each load that has documents.
     */
    private ArrayList<HashMap<String, String>> incidentList = new ArrayList<>();
    /**
     * Set when setDocuments adds a row and cleared once the adapter is built, so the adapter is
     * replaced only when rows were added.
     */
    private boolean checkItems = false;
    /**
     * The menu entry at dataId; it supplies the title and the WorkflowElementId, EntityDataId,
     * WorkflowElementDataId and name values used in requests and local queries.
     */
    private HashMap<String, String> urlDetails;
    private IncidentDocuments_RecycleView_Adapter adapter;
    private SessionManager session;
    private HashMap<String, String> LoggedUser;
    private ProgressDialog pDialog;
    private String Token;
    private Bundle extras;
    /**
     * Ordered workflow objects of this incident; the list index is the value kept in dataId and
     * used as the options menu item id.
     */
    private ArrayList<HashMap<String, String>> getAlMenuItems = new ArrayList<>();
    /**
     * Static, so it is shared by all instances of this class; each onCreate overwrites it from the
     * bundle, and the previous/next buttons and the options menu change it before openActivity.
     */
    private static int dataId;
    private LinearLayout llOtherObjects;
    private Button btnPreviousObject, btnNextObject;
    private String incidentId;
    /**
     * The last menu built by onCreateOptionsMenu, kept so the network and sync callbacks can
     * rebuild it after the permissions change.
     */
    private Menu menuitems;
    private String url = "";
    private DataSource datasource;
    /**
     * Taken from the user's GuestMode value in onCreate; when false, several drawer items are
     * disabled, back needs confirmation and "new incident" becomes a discard.
     */
    private boolean isGuestMode = true;
    /**
     * Together with the user's Uid, selects this incident's rows in the local tables; it travels
     * between screens as a string and is 0 when the bundle has no value.
     */
    private int SaveDataCount = 0;
    /**
     * onCreate sets this to the current instance.
     */
    public static IncidentDocuments_Activity incidentDocuments_activity;
    private int STORAGE_REQUEST_CODE = 9800;
    /**
     * Permission names read from the local table for an offline user; each of the three flags
     * below is true when its resource string is in this list.
     */
    private ArrayList<String> alUserPermissions = new ArrayList<>();
    private boolean addPermission = false;
    private boolean editPermission = false;
    private boolean readOnlyPermission = false;
    /**
     * Set only by onResume so that setDocuments shows no snackbar for an empty or missing local
     * list; each setDocuments call clears it again.
     */
    private boolean fromSave = false;
    /**
     * Separate from pDialog so a running sync dialog and a loading dialog can be dismissed
     * independently.
     */
    private ProgressDialog offlineProgressDialog;
    private String serviceURL = "";
    private HashMap<String, String> UserSettings;
    /**
     * Incident role flags loaded by getStandardPermissionsFromTable; if any is true,
     * setStandardPermissions replaces the three permission flags.
     */
    private boolean IsIncidentCreator = false;
    private boolean IsIncidentResponsibleOfficer = false;
    private boolean IsIncidentPrimaryInvestigator = false;
    private boolean IsIncidentSecondaryInvestigator = false;
    private boolean IsIncidentActionResponsibleOfficer = false;
    private boolean IsAddnew = false;
    public IncidentDocuments_Activity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session and DataSource are created before anything reads the user details; the
        // intent must carry a "DataSet" bundle with IncidentId, MenuItems and DataId, or the lines
        // below fail.
        super.onCreate(savedInstanceState);
        session = new SessionManager(getApplicationContext());
        setContentView(R.layout.incidentdocuments_activity_layout);
        Log.d(TAG, "onCreate");
        datasource = new DataSource(this);
        LoggedUser = session.getUserDetails();
        UserSettings = session.getUserSettings();
        serviceURL = UserSettings.get("ServiceURL");

        // Calls equals on the stored value, so the session must always hold a GuestMode entry;
        // only a non-guest user gets the Token field.
        if (LoggedUser.get("GuestMode").equals("true")) {
            isGuestMode = true;
            session.checkLogin();
        } else {
            isGuestMode = false;
            Token = LoggedUser.get("Token");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);

        extras = getIntent().getBundleExtra("DataSet");
        incidentId = extras.getString("IncidentId");

        urlDetails = new HashMap<>();
        getAlMenuItems = (ArrayList<HashMap<String, String>>) extras.getSerializable("MenuItems");
        dataId = extras.getInt("DataId");
        // DataId must be a valid index into MenuItems; the entry it picks supplies the toolbar
        // title.
        urlDetails = getAlMenuItems.get(dataId);
        // Parsed with Integer.valueOf because openActivity and the add action store the count as a
        // string, for example "3" becomes 3.
        SaveDataCount = extras.containsKey("SaveDataCount") ? Integer.valueOf(extras.getString("SaveDataCount")) : 0;
        IsAddnew = extras.containsKey("IsAddnew") ? extras.getBoolean("IsAddnew") : false;
        toolbar.setTitle(urlDetails.get("text").toString());
        setSupportActionBar(toolbar);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        // Records this instance and clears the static instance fields of the other incident
        // screens.
        incidentDocuments_activity = IncidentDocuments_Activity.this;
        IncidentActions_Activity.incidentActions_activity = null;
        IncidentNewDocuments_Activity.incidentDocumentDetails_activity = null;
        IncidentDetails_Activity.incidentDetails_activity = null;

        //region PERMISSION
        if (!isPermissionGranted()) {
            // The answer comes back asynchronously; loading goes on without waiting for it.
            ActivityCompat.requestPermissions(IncidentDocuments_Activity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
        }

        // Only an offline user with no connection takes permissions from local tables; online,
        // they arrive later in the getDocuments response.
        if (!IMSBroadcastReceiver.isConnected() && Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
            alUserPermissions = datasource.getUserPermissions(LoggedUser.get("Uid"),
                    urlDetails.get("WorkflowElementId"));

            addPermission = (alUserPermissions.contains(getResources().getString(R.string.AddPermission))) ? true : false;
            editPermission = (alUserPermissions.contains(getResources().getString(R.string.EditPermission))) ? true : false;
            readOnlyPermission = (alUserPermissions.contains(getResources().getString(R.string.ReadOnlyPermission))) ? true : false;

            // Loads the role flags that setStandardPermissions reads next, so the two calls must
            // stay in this order.
            getStandardPermissionsFromTable();
        }

        // Runs on every path, but only getStandardPermissionsFromTable sets a role flag, so online
        // it leaves the three flags unchanged.
        setStandardPermissions();
        //endregion

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.NavigationDrawerOpen, R.string.NavigationDrawerClose);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);
        ImageView ivUserImage = headerView.findViewById(R.id.ivUserImage);

        // The header photo is stored as a Base64 string; when it is empty the layout's default
        // image stays.
        String ImageString = LoggedUser.get("ImageString");
        if (!ImageString.equals("")) {
            byte[] decodedString = Base64.decode(ImageString.getBytes(), Base64.DEFAULT);
            ivUserImage.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
        }

        TextView tvPosition = headerView.findViewById(R.id.tvPosition);
        tvPosition.setText(LoggedUser.get("Position"));
        TextView tvSalutation = headerView.findViewById(R.id.tvSalutation);
        tvSalutation.setText(LoggedUser.get("Salutation"));

        // A non-guest user gets seven drawer items disabled; new incident, support, settings and
        // logout stay usable.
        if (!isGuestMode) {
            Menu nav_Menu = navigationView.getMenu();
            nav_Menu.findItem(R.id.nav_home).setEnabled(false);
            nav_Menu.findItem(R.id.nav_incidentregister).setEnabled(false);
            nav_Menu.findItem(R.id.nav_myincidents).setEnabled(false);
            nav_Menu.findItem(R.id.nav_myactions).setEnabled(false);
            nav_Menu.findItem(R.id.nav_myapprovals).setEnabled(false);
            nav_Menu.findItem(R.id.nav_myinvestigations).setEnabled(false);
            nav_Menu.findItem(R.id.nav_reporting).setEnabled(false);
        }

        // SWIPE REFRESH LAYOUT
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // A pull only stops the indicator; it does not reload the list.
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

        // Offline with the offline-user flag, the list comes from the local register only with
        // read-only permission; online, a request is sent behind a loading dialog; offline without
        // that flag, nothing is loaded.
        if (!IMSBroadcastReceiver.isConnected() && Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
            if(!readOnlyPermission){
                showSnackBar(coordinatorLayout, "Sorry! You do not have permission to view this object.");
                hidePDialog();
            }
            else {
                setDocuments(datasource.getDocumentRegister(Integer.valueOf(incidentId), Integer.valueOf(LoggedUser.get("Uid")), SaveDataCount));
            }
        } else if (IMSBroadcastReceiver.isConnected()) {
            showPDialog();
            getDocuments();
        }

        llOtherObjects = findViewById(R.id.llOtherObjects);
        btnPreviousObject = findViewById(R.id.btnPObject);
        // No bounds check here; the visibility rules below hide this button when dataId is 0, so
        // the decrement stays in range.
        btnPreviousObject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                --dataId;
                openActivity(getAlMenuItems.get(dataId).get("WorkflowElementTypeName"));
            }
        });

        btnNextObject = findViewById(R.id.btnNObject);
        // The visibility rules below hide this button on the last entry, so the increment stays in
        // range.
        btnNextObject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ++dataId;
                openActivity(getAlMenuItems.get(dataId).get("WorkflowElementTypeName"));
            }
        });

        // Example with three menu entries: dataId 0 shows only Next, dataId 2 shows only Previous,
        // and dataId 1 shows both; with one entry or none the whole bar is hidden.
        if (getAlMenuItems.size() <= 1) { //no menu items
            llOtherObjects.setVisibility(View.GONE);
        } else if (dataId == 0 && getAlMenuItems.size() > 1) { //first menu
            llOtherObjects.setVisibility(View.VISIBLE);
            btnPreviousObject.setVisibility(View.GONE);
            btnNextObject.setText("Next");
        } else if (dataId == (getAlMenuItems.size() - 1)) {//last menu
            llOtherObjects.setVisibility(View.VISIBLE);
            btnPreviousObject.setVisibility(View.VISIBLE);
            btnNextObject.setVisibility(View.GONE);
        } else if (dataId >= 0) { //rest of the menu
            llOtherObjects.setVisibility(View.VISIBLE);
            btnPreviousObject.setVisibility(View.VISIBLE);
            btnNextObject.setText("Next");
        }
    }

    /**
     * Reads the user's incident roles for this incident and SaveDataCount from the local tables; a
     * missing or non-"true" value parses as false, and a null map leaves every flag false.
     */
    private void getStandardPermissionsFromTable() {
        HashMap<String, String> standardPermissionList = CommonUtils.getInstance().getStandardPermissionsFromTable(datasource, LoggedUser.get("Uid"), incidentId, String.valueOf(SaveDataCount));

        if (standardPermissionList != null) {
            IsIncidentCreator = Boolean.parseBoolean(standardPermissionList.get(getResources().getString(R.string.IsIncidentCreator)));
            IsIncidentResponsibleOfficer = Boolean.parseBoolean(standardPermissionList.get(getResources().getString(R.string.IsIncidentResponsibleOfficer)));
            IsIncidentPrimaryInvestigator = Boolean.parseBoolean(standardPermissionList.get(getResources().getString(R.string.IsIncidentPrimaryInvestigator)));
            IsIncidentSecondaryInvestigator = Boolean.parseBoolean(standardPermissionList.get(getResources().getString(R.string.IsIncidentSecondaryInvestigator)));
            IsIncidentActionResponsibleOfficer = Boolean.parseBoolean(standardPermissionList.get(getResources().getString(R.string.IsIncidentActionResponsibleOfficer)));
        }
    }

    /**
     * When the user holds at least one incident role, CommonUtils combines the roles, the object
     * name, the incident type and the current flags, and the three flags are replaced by the
     * values in its result map.
     */
    private void setStandardPermissions() {
        if (IsIncidentCreator || IsIncidentResponsibleOfficer || IsIncidentPrimaryInvestigator || IsIncidentSecondaryInvestigator || IsIncidentActionResponsibleOfficer) {
            HashMap<String, String> allPermissions = CommonUtils.getInstance().setStandardPermissions(IsIncidentCreator, IsIncidentResponsibleOfficer,
                    IsIncidentPrimaryInvestigator, IsIncidentSecondaryInvestigator, IsIncidentActionResponsibleOfficer, datasource,
                    LoggedUser.get("Uid"), this, urlDetails.get("name"), Integer.valueOf(session.getIncidentTypeId()), addPermission, editPermission, readOnlyPermission);

            addPermission = Boolean.parseBoolean(allPermissions.get(getResources().getString(R.string.AddPermission)));
            editPermission = Boolean.parseBoolean(allPermissions.get(getResources().getString(R.string.EditPermission)));
            readOnlyPermission = Boolean.parseBoolean(allPermissions.get(getResources().getString(R.string.ReadOnlyPermission)));
        }
    }

    //region Permission
    private boolean isPermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (IncidentDocuments_Activity.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }

        return false;
    }
    //endregion

    private void openActivity(String direct) {
        Intent intent;

        if (direct.equals("ActionObject")) {
            intent = new Intent(getApplicationContext(), IncidentActions_Activity.class);
        } else if (direct.equals("DocumentObject")) {
            intent = new Intent(getApplicationContext(), IncidentDocuments_Activity.class);
        } else if (direct.equals("LinkageObject")) {
            intent = new Intent(getApplicationContext(), IncidentLinkages_Activity.class);
        } else {
            intent = new Intent(getApplicationContext(), IncidentDetails_Activity.class);
        }
        Bundle groupbundle = new Bundle();
        groupbundle.putString("IncidentId", incidentId);
        groupbundle.putBoolean("IsAddnew", IsAddnew);
        groupbundle.putSerializable("MenuItems", getAlMenuItems);
        groupbundle.putInt("DataId", dataId);
        groupbundle.putString("IncidentActionId", "-1");
        groupbundle.putString("SaveDataCount", SaveDataCount + "");
        intent.putExtra("DataSet", groupbundle);
        startActivity(intent);
        finish();
    }

    /**
     * Ids and the token go in the query string and the POST body is empty. On success the three
     * flags are set from the response before setDocuments builds the adapter with them, each row
     * is stored locally with its position from 1 and the WorkflowElementId, and the menu is
     * rebuilt so the add item follows the new addPermission.
     */
    private void getDocuments() {
        url = serviceURL + "/Home/GetEntityDocuments?id=" + incidentId + "&entityId=" + urlDetails.get("EntityDataId") +
                "&WorkflowElementDataId=" + urlDetails.get("WorkflowElementDataId") + "&Token=" + LoggedUser.get("Token");
        JsonObjectRequest incidentDocumentsRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    readOnlyPermission = response.getBoolean("HasReadOnlyPermission");
                    addPermission = response.getBoolean("HasAddPermission");
                    editPermission = response.getBoolean("HasEditPermission");

                    // A missing DocumentViewModels array, or a row without an integer DocumentId,
                    // throws and ends in the error snackbar.
                    JSONArray IncidentCategoryViewModels = response.getJSONArray("DocumentViewModels");

                    setDocuments(IncidentCategoryViewModels);
                    for (int i = 0; i < IncidentCategoryViewModels.length(); i++) {
                        datasource.addDocumentRegister(Integer.valueOf(incidentId),
                                Integer.valueOf(LoggedUser.get("Uid")),
                                IncidentCategoryViewModels.getJSONObject(i).toString(),
                                SaveDataCount,
                                IncidentCategoryViewModels.getJSONObject(i).getInt("DocumentId"),
                                i + 1, Integer.parseInt(urlDetails.get("WorkflowElementId")));
                    }

                } catch (JSONException e) {
                    hidePDialog();
                    swipeRefreshLayout.setRefreshing(false);
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }

                // Rebuilds the menu on success and on a parse error alike, since the permission
                // flags may already have changed.
                if (menuitems != null) {
                    onCreateOptionsMenu(menuitems);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidePDialog();
                swipeRefreshLayout.setRefreshing(false);
                if (error instanceof TimeoutError) {
                    showSnackBar(coordinatorLayout, "Timeout error, please try again later.");
                } else {
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
            }
        });
        // Timeout comes from an integer resource, with Volley's default retry count and backoff
        // multiplier.
        int socketTimeout = getResources().getInteger(R.integer.InitialTimeOut);
        incidentDocumentsRequest.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(incidentDocumentsRequest);
    }

    /**
     * A null array means no local data and shows a message unless fromSave is set; "[]" stops the
     * progress indicators and shows the empty message unless fromSave is set; otherwise the rows
     * are rebuilt and a new adapter is attached.
     */
    private void setDocuments(JSONArray IncidentCategoryViewModels) {
        try {

            if (IncidentCategoryViewModels != null) {
                // Compares the serialized form, so only an array with no elements counts as empty
                // here.
                if (IncidentCategoryViewModels.toString().equals("[]")) {
                    hidePDialog();
                    swipeRefreshLayout.setRefreshing(false);

                    if (!fromSave) {
                        Snackbar.Callback callback = new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                super.onDismissed(snackbar, event);
                            }
                        };
                        showSnackBar(coordinatorLayout, "There are no documents for this incident.", callback);
                    }
                    // Cleared here because this return skips the reset at the end of the method.
                    fromSave = false;
                    return;
                }

                incidentList.clear();

                for (int i = 0; i < IncidentCategoryViewModels.length(); i++) {

                    JSONObject jobj = IncidentCategoryViewModels.getJSONObject(i);
                    String DocumentId = "";
                    String Name = "";
                    String Description = "";
                    String LastChange = "";
                    String Url = "";
                    String File = "";
                    String FileString = "";
                    String ObjectDataId = "";
                    String ObjectId = "";
                    String IsDeleted = "";
                    String IsExternalDocument = "";
                    String FileUploadStatus = "";
                    String EntityDocumentpath = "";
                    String IsUploadedFromMobile = "";

                    // Same pattern for every field: a missing key yields "null", a JSON null reads
                    // as the text "null", and either one becomes an empty string.
                    DocumentId = jobj.has("DocumentId") ? jobj.getString("DocumentId") : "null";
                    DocumentId = DocumentId.equals("null") ? "" : DocumentId;

                    Name = jobj.has("Name") ? jobj.getString("Name") : "null";
                    Name = Name.equals("null") ? "" : Name;

                    Description = jobj.has("Description") ? jobj.getString("Description") : "null";
                    Description = Description.equals("null") ? "" : Description;
                    // Descriptions of 100 characters or more are cut, so long text fits the list
                    // row.
                    Description = limitString(Description,100);

                    Url = jobj.has("Url") ? jobj.getString("Url") : "null";
                    Url = Url.equals("null") ? "" : Url;

                    File = jobj.has("File") ? jobj.getString("File") : "null";
                    File = File.equals("null") ? "" : File;

                    FileString = jobj.has("FileString") ? jobj.getString("FileString") : "null";
                    FileString = FileString.equals("null") ? "" : FileString;

                    ObjectDataId = jobj.has("ObjectDataId") ? jobj.getString("ObjectDataId") : "null";
                    ObjectDataId = ObjectDataId.equals("null") ? "" : ObjectDataId;

                    ObjectId = jobj.has("ObjectId") ? jobj.getString("ObjectId") : "null";
                    ObjectId = ObjectId.equals("null") ? "" : ObjectId;

                    IsDeleted = jobj.has("IsDeleted") ? jobj.getString("IsDeleted") : "null";
                    IsDeleted = IsDeleted.equals("null") ? "" : IsDeleted;

                    IsExternalDocument = jobj.has("IsExternalDocument") ? jobj.getString("IsExternalDocument") : "null";
                    IsExternalDocument = IsExternalDocument.equals("null") ? "" : IsExternalDocument;

                    FileUploadStatus = jobj.has("FileUploadStatus") ? jobj.getString("FileUploadStatus") : "null";
                    FileUploadStatus = FileUploadStatus.equals("null") ? "" : FileUploadStatus;

                    EntityDocumentpath = jobj.has("EntityDocumentpath") ? jobj.getString("EntityDocumentpath") : "null";
                    EntityDocumentpath = EntityDocumentpath.equals("null") ? "" : EntityDocumentpath;

                    IsUploadedFromMobile = jobj.has("IsUploadedFromMobile") ? jobj.getString("IsUploadedFromMobile") : "null";
                    IsUploadedFromMobile = IsUploadedFromMobile.equals("null") ? "" : IsUploadedFromMobile;

                    // Example: "/Date(1500000000000)/" keeps only 1500000000000, which is read as
                    // milliseconds since the epoch and formatted in the device's default time zone
                    // and locale.
                    LastChange = jobj.has("LastChange") ? jobj.getString("LastChange") : "null";
                    if (!LastChange.equals("null")) {
                        // keep only the digits (epoch milliseconds) of the serialized date
                        String digits = LastChange.replaceAll("\\D", "");
                        long timeInMillis = Long.parseLong(digits);
                        Date lastChangeDate = new Date(timeInMillis);
                        SimpleDateFormat lastChangeFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm aa");
                        String lastChangeText = lastChangeFormat.format(lastChangeDate);
                        // The "aa" pattern can give lower-case markers in some locales; these
                        // replacements make them upper case.
                        lastChangeText = lastChangeText.replace("am", "AM");
                        lastChangeText = lastChangeText.replace("pm", "PM");
                        LastChange = lastChangeText;
                    } else {
                        LastChange = "";
                    }

                    HashMap<String, String> map = new HashMap<>();
                    map.put("DocumentId", DocumentId);
                    map.put("Name", Name);
                    map.put("Description", Description);
                    map.put("Url", Url);
                    map.put("File", File);
                    map.put("FileString", FileString);
                    map.put("ObjectDataId", ObjectDataId);
                    map.put("ObjectId", ObjectId);
                    map.put("IsDeleted", IsDeleted);
                    map.put("IsExternalDocument", IsExternalDocument);
                    map.put("FileUploadStatus", FileUploadStatus);
                    map.put("EntityDocumentpath", EntityDocumentpath);
                    map.put("IsUploadedFromMobile", IsUploadedFromMobile);
                    map.put("LastChange", LastChange);

                    if (!map.isEmpty()) {
                        incidentList.add(map);
                        checkItems = true;
                    }
                }

                if (checkItems) {
                    // The adapter takes the permission flags current at this moment, so callers
                    // must set them before calling this method.
                    adapter = new IncidentDocuments_RecycleView_Adapter(incidentList, incidentId, extras, readOnlyPermission, addPermission, editPermission);
                    rv.setAdapter(adapter);
                    checkItems = false;
                }

                hidePDialog();
                swipeRefreshLayout.setRefreshing(false);
            } else if (!fromSave) {
                showSnackBar(coordinatorLayout, "No offline data available.");
            }
        } catch (JSONException e) {
            hidePDialog();
            swipeRefreshLayout.setRefreshing(false);
            if (!fromSave) {
                showSnackBar(coordinatorLayout, "Error, please contact administrator.");
            }
        }
        fromSave = false;
    }

    // to limit the string
    public String limitString(String stringToLimit, int limit){
        if(!TextUtils.isEmpty(stringToLimit)){
            if(stringToLimit.length() >= limit){
                return stringToLimit.substring(0, limit) + "...";
            }
        }
        return stringToLimit;
    }

    private void showPDialog() {
        // One dialog at a time: a load already showing one keeps it.
        if (pDialog != null && pDialog.isShowing()) {
            return;
        }
        pDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it; only hidePDialog closes it.
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading, Please wait...");
        pDialog.show();
    }

    /**
     * Nulling the field lets hidePDialog run more than once safely and makes showPDialog create a
     * new dialog next time.
     */
    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (!isGuestMode) {
            Snackbar.make(coordinatorLayout, "Do you need to discard the change?", Snackbar.LENGTH_LONG)
                    .setAction("Discard", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IncidentDocuments_Activity.super.onBackPressed();
                        }
                    }).show();
        } else {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onRestart() {
        startActivity(getIntent());
        finish();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        CommonUtils.getInstance().onActivityResume(this, drawer, this);

        //region Add/Read Permission
        if(readOnlyPermission){
            fromSave = true;
            setDocuments(datasource.getDocumentRegister(Integer.valueOf(incidentId),
                    Integer.valueOf(LoggedUser.get("Uid")), SaveDataCount));
        }
        //endregion
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Home dynamic menu
        if (menu != null) {
            menu.clear();
        }

        for (int i = 0; i < getAlMenuItems.size(); i++) {
            HashMap<String, String> map = getAlMenuItems.get(i);
            if (i != dataId) {
                menu.add(0, i, i, map.get("text"));
            }
        }

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.incident_details, menu);

        menu.findItem(R.id.action_add).setVisible(addPermission);

        menuitems = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A non-guest user can always add; a guest can add only when connected or flagged as an
        // offline user.
        if(item.getItemId() == R.id.action_add){

            if (!isGuestMode || (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser")))) {
                Intent intent = new Intent(this, IncidentNewDocuments_Activity.class);
                Bundle groupbundle = new Bundle();
                groupbundle.putString("IncidentId", incidentId);
                groupbundle.putBoolean("IsAddnew", IsAddnew);
                groupbundle.putBoolean("readOnlyPermission", readOnlyPermission);
                groupbundle.putBoolean("addPermission", addPermission);
                groupbundle.putBoolean("editPermission", editPermission);
                // DocumentId 0 and the title tell the new-document screen to create a document;
                // DocumentIndex is the next item number from the local data for this save count
                // and user.
                groupbundle.putString("Title", "New Document");
                groupbundle.putInt("DocumentId", 0);
                groupbundle.putInt("DataId", dataId);
                groupbundle.putSerializable("MenuItems", getAlMenuItems);
                groupbundle.putInt("DocumentIndex", datasource.getDocItemNo(SaveDataCount, Integer.parseInt(LoggedUser.get("Uid"))));
                groupbundle.putString("SaveDataCount", SaveDataCount + "");

                intent.putExtra("DataSet", groupbundle);
                startActivity(intent);
            }
        }
        else {
            if (!isGuestMode || (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser")))) {
                // update dataId selected currently
                dataId = item.getItemId();

                openActivity(getAlMenuItems.get(dataId).get("WorkflowElementTypeName"));
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the delete as a JSON body; a successful response changes nothing on screen, and a
     * false or unreadable Success gets a toast.
     */
    private void DeleteIncident(String url, JSONObject jPostDeleteIncident) {
        JsonObjectRequest incidentRequest = new JsonObjectRequest(Request.Method.POST, url, jPostDeleteIncident, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A Success of false, or a missing or non-boolean field, leads to the toast.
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
                // Same failure handling as getDocuments.
                hidePDialog();
                swipeRefreshLayout.setRefreshing(false);
                if (error instanceof TimeoutError) {
                    showSnackBar(coordinatorLayout, "Timeout error, please try again later.");
                } else {
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
            }
        });

        int socketTimeout = getResources().getInteger(R.integer.InitialTimeOut);
        incidentRequest.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(incidentRequest);
    }

    @Override
    @SuppressWarnings("StatementWithEmptyBody")
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent intent = new Intent(getApplicationContext(), Home_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_incidentregister) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent intent = new Intent(getApplicationContext(), MultipleRegisters_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_newincident) {
            // For a non-guest user this item discards the current incident after confirmation
            // instead of creating one.
            if (!isGuestMode) { //discard incident for new incident
                if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                    showAlertDialog("Discard", "Are you sure you want to discard this record?", "Yes", "No",
                            new DialogInterface.OnClickListener() { //clear logged in incident
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //online incidents
                                    String url = serviceURL + "/Home/DeleteIncident";
                                    JSONObject jPostDeleteIncident = new JSONObject();
                                    try {
                                        jPostDeleteIncident.put("id", incidentId);
                                        jPostDeleteIncident.put("Token", LoggedUser.get("Token"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    //offline incidents
                                    datasource.deleteSaveDataRows(LoggedUser.get("Uid"), String.valueOf(SaveDataCount));

                                    if (IMSBroadcastReceiver.isConnected()) {
                                        DeleteIncident(url, jPostDeleteIncident);
                                    } else {
                                        // Offline, an incident that already has a server id gets a
                                        // pending "delete" row with the URL and body so a later
                                        // sync can send it; an incident still at "0" has nothing
                                        // on the server to delete.
                                        if (!incidentId.equals("0")) {
                                            datasource.addSaveData(LoggedUser.get("Uid"),
                                                    SaveDataCount + "",
                                                    String.valueOf(0),
                                                    String.valueOf(0),
                                                    String.valueOf(0),
                                                    "",
                                                    incidentId,
                                                    String.valueOf(dataId),
                                                    "JSONObject",
                                                    urlDetails.get("WorkflowElementId"),
                                                    urlDetails.get("name"),
                                                    "Save",
                                                    "delete",
                                                    jPostDeleteIncident.toString(),
                                                    url,
                                                    "pending",
                                                    incidentId.equals("0") ? "true" : "false",
                                                    urlDetails.get("EntityDataId"),
                                                    String.valueOf(0));
                                        }
                                    }

                                    Intent intent = new Intent(getApplicationContext(), IncidentDetails_Activity.class);
                                    // NEW_TASK with CLEAR_TASK empties the current task, so back
                                    // cannot return to the discarded incident.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    Bundle groupbundle = new Bundle();
                                    // IncidentId "0" opens the details screen for a new incident.
                                    groupbundle.putString("IncidentId", "0"); //passing default values
                                    groupbundle.putBoolean("IsAddnew", IsAddnew);
                                    groupbundle.putString("workflowElementTypeName", "IncidentObject"); //passing default values
                                    groupbundle.putBoolean("LoginCheck", false); //no need of default values
                                    groupbundle.putString("IncidentActionId", "-1");
                                    intent.putExtra("DataSet", groupbundle);
                                    startActivity(intent);
                                    finish();
                                }
                            }, null);
                }
            } else { //select category to create an incident
                // A guest picks an incident type through CommonUtils, which gets the server
                // details and the offline flag.
                if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                    // show incident classification
                    CommonUtils.getInstance().SelectIncidentType(this, datasource, LoggedUser.get("Uid"),
                            serviceURL, LoggedUser.get("Token"), Boolean.valueOf(LoggedUser.get("IsOfflineUser")));
                }
            }
        } else if (id == R.id.nav_myincidents) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent intent = new Intent(getApplicationContext(), MyIncident_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_myactions) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent intent = new Intent(getApplicationContext(), MyAction_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_myapprovals) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent intent = new Intent(getApplicationContext(), MyPendingApproval_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_myinvestigations) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent intent = new Intent(getApplicationContext(), MyInvestigation_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_reporting) {
            if (IMSBroadcastReceiver.isConnected()) {
                Intent intent = new Intent(getApplicationContext(), Report_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_support) {
            if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent intent = new Intent(getApplicationContext(), Support_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_settings) {
            if (IMSBroadcastReceiver.isConnected() || Boolean.valueOf(LoggedUser.get("IsOfflineUser"))) {
                Intent intent = new Intent(getApplicationContext(), Settings_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_logout) {
            // A non-guest user must confirm logout; a guest is logged out at once.
            if (!isGuestMode) {
                // ask user for logout confirmation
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

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        showSnack(isConnected);
    }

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
     * Status 0 opens a non-cancelable sync dialog; 1 closes it, refreshes the incident id and menu
     * items from local data and fetches the documents again; 2 closes it, refreshes the id and
     * reports failure. Any other value does nothing.
     */
    public void performOfflineProgress(int progressStatus){
        switch (progressStatus){
            case 0: // offline sync running
                try {
                    offlineProgressDialog = new ProgressDialog(this);
                    offlineProgressDialog.setCancelable(false);
                    offlineProgressDialog.setMessage("Syncing offline data, Please wait...");
                    offlineProgressDialog.show();
                }
                catch(Exception e){
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
                break;
            case 1: // offline sync finished
                try {
                    if (offlineProgressDialog != null && offlineProgressDialog.isShowing()) {
                        offlineProgressDialog.dismiss();
                    }

                    // An incident still marked "0" is looked up in the local data again now that
                    // the sync has run.
                    if (incidentId.equals("0")) {
                        incidentId = datasource.getIncidentId(LoggedUser.get("Uid"), String.valueOf(SaveDataCount));
                    }

                    String json = datasource.getMenuItemsFromRegister(LoggedUser.get("Uid"), incidentId, String.valueOf(SaveDataCount));
                    Type type = new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType();
                    // Gson gives null for a null or empty string, in which case the menu, dataId
                    // and urlDetails stay as they were.
                    ArrayList<HashMap<String, String>> getAlMenuListItems = new Gson().fromJson(json, type);

                    if(getAlMenuListItems != null) {
                        getAlMenuItems = getAlMenuListItems;

                        for (int i = 0; i < getAlMenuItems.size(); i++) {
                            // Finds the current object in the new list by WorkflowElementId; for
                            // example with ids 5, 7 and 9 and a current id of 7, dataId becomes 1.
                            // Without a match dataId keeps its old value, and with duplicates the
                            // last match wins.
                            if (getAlMenuItems.get(i).get("WorkflowElementId").equals(urlDetails.get("WorkflowElementId"))) {
                                dataId = i;
                            }
                        }

                        urlDetails = getAlMenuItems.get(dataId);
                        // The updated id and menu list are written into the same bundle the
                        // adapter was built with, so later reads see the new values.
                        extras.putString("IncidentId", incidentId);

                        extras.putSerializable("MenuItems", getAlMenuItems);
                        if (menuitems != null) {
                            onCreateOptionsMenu(menuitems);
                        }
                    }

                    // Fetches the list again with the refreshed id and urlDetails, behind a
                    // loading dialog.
                    showPDialog();
                    getDocuments();
                }
                catch(Exception e){
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
                break;
            case 2:// sync failed
                if (offlineProgressDialog != null && offlineProgressDialog.isShowing()) {
                    offlineProgressDialog.dismiss();
                }

                // Runs even after a failed sync, so an id set on the device before the failure is
                // still picked up.
                if (incidentId.equals("0")) {
                    incidentId = datasource.getIncidentId(LoggedUser.get("Uid"), String.valueOf(SaveDataCount));
                }

                showSnackBar(coordinatorLayout, "Sync failed.");
                break;
        }
    }
}
