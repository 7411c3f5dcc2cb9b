/*
 * Shows the incident registers the server offers as tabs and, for the selected tab, builds a
 * search panel from that register's parameters and asks the tab's fragment to load its grid. On
 * start it fetches the register types, builds a pager adapter with one tab per type, and selects
 * the first flagged tab. Each tab selection cancels the previous tab's register request and
 * fetches the chosen register's container. createSearchArea turns each visible standard parameter
 * into an input view with a sequential id and a matching entry in a JSON search body, and the
 * search button later reads the views back by those ids. Dropdowns fill themselves through their
 * own list requests, and date fields share static state with a nested date picker fragment.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvato.sahanarunalu.ims_androidmobileapplication.AppController;
import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.Property;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.PropertyData;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.RegisterParams;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.RegisterType;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.ResponseGetEntityRegisterContainer;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.SelectListItem;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters.MultipleRegisters_Pager_Adapter;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.fragments.MultipleRegisters_Fragment;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.utils.MultiChoiceSpinner;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own drawer navigation listener and connectivity listener. The drawer handler
 * routes to other screens, and the connectivity callback only reports the new state in a snackbar.
 */
public class MultipleRegisters_Activity  extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        IMSBroadcastReceiver.ConnectivityReceiverListener
{

    /**
     * Session store, checked for a login in onCreate and read once there for the user and settings
     * maps, then asked to log out from the drawer.
     */
    private SessionManager session;
    /**
     * User details read in onCreate. Keys used here: ImageString, Position and Salutation for the
     * drawer header, Token on every request built in this class, StaffId for the own-incident
     * filters, and Uid and IsOfflineUser for drawer navigation.
     */
    private HashMap<String, String> LoggedUser;
    private HashMap<String, String> UserSettings;
    /**
     * Base address for every request built in this class, taken from the ServiceURL setting.
     * Endpoint paths such as /Home/GetRegisterTypeDetails are appended to it directly, with no
     * separator added.
     */
    private String serviceURL="";
    /**
     * The one progress dialog this class tracks. showPDialog replaces the reference, and
     * hidePDialog dismisses it and clears it to null, so a second hide does nothing.
     */
    private ProgressDialog pDialog;
    /** Tags the register requests of the tabs, so that a newly selected tab cancels an earlier one's. */
    private static final String REGISTER_TAG = "EntityRegisterContainer";

    /**
     * Anchor for every snackbar this class shows; it is also handed to the fragment's grid
     * request.
     */
    private CoordinatorLayout coordinatorLayout;
    /**
     * Search button in the panel. createSearchArea sets a new click listener on it for each loaded
     * register, replacing the listener of the register shown before.
     */
    private Button btnSearch;

    /**
     * Order matters: the login check runs before anything reads the session maps, the layout must
     * be set before any findViewById, and the register request starts last, once the toolbar,
     * drawer and header are wired. Any exception here ends setup and shows a generic snackbar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            session = new SessionManager(this);
            session.checkLogin();
            setContentView(R.layout.multipleregisters_activity_layout);

            LoggedUser =  session.getUserDetails();
            this.UserSettings =session.getUserSettings();
            this.serviceURL =this.UserSettings.get("ServiceURL");

            coordinatorLayout = findViewById(R.id.coordinatorLayout);
            btnSearch= findViewById(R.id.btnSearch);

            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle("Incident Register");
            setSupportActionBar(toolbar);

            DrawerLayout drawer  = findViewById(R.id.drawer_layout);
            // The toggle ties the toolbar's navigation icon to the drawer; syncState aligns the
            // icon with the drawer's current open or closed state.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                            R.string.NavigationDrawerOpen, R.string.NavigationDrawerClose);
            drawer.setDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            // The user's picture, position and salutation go into the drawer's first header view.
            View hView =  navigationView.getHeaderView(0);
            ImageView ivUserImage = hView.findViewById(R.id.ivUserImage);

            String ImageString=LoggedUser.get("ImageString");
            if(!ImageString.equals(""))
            {
                // An empty string keeps the layout's default image.
                byte[] b = android.util.Base64.decode(ImageString.getBytes(), android.util.Base64.DEFAULT);
                ivUserImage.setImageBitmap(BitmapFactory.decodeByteArray(b, 0, b.length));
            }

            TextView lblPosition =  hView.findViewById(R.id.tvPosition);
            lblPosition.setText(LoggedUser.get("Position"));

            TextView lblSalutation =  hView.findViewById(R.id.tvSalutation);
            lblSalutation.setText(LoggedUser.get("Salutation"));

            // Starts the chain of requests: register types, then the selected tab's container,
            // then the fragment's grid load.
            GetRegisterTypeDetails();
        }
        catch (Exception e)
        {
            hidePDialog();
            this.showSnackBar(coordinatorLayout, "Error, please contact administrator.");
        }
    }

    /**
     * Fetches the list of registers for the IncidentObject entity and builds one page and one tab
     * per entry. The progress dialog shown here is closed in both the success and the error
     * callback.
     */
    private void GetRegisterTypeDetails() throws JSONException
    {
        showPDialog();
        String entityType="IncidentObject";
        String url = this.serviceURL+"/Home/GetRegisterTypeDetails?entityType="+entityType+"&Token="+LoggedUser.get("Token");

        // A POST with no body; the entity type and token travel in the query string. The response
        // must be a JSON array that Gson can map onto RegisterType objects.
        JsonArrayRequest jsonObjReq = new JsonArrayRequest(Request.Method.POST, url,null,new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray response)
            {
                hidePDialog();
                Type listType = new TypeToken<List<RegisterType>>(){}.getType();
                List<RegisterType> lisRegisterTypes = new Gson().fromJson(response.toString(), listType);

                // The adapter receives the same list the tab listener indexes into, so the code
                // relies on tab position n standing for lisRegisterTypes.get(n).
                MultipleRegisters_Pager_Adapter sectionsPagerAdapter = new MultipleRegisters_Pager_Adapter(getSupportFragmentManager(),lisRegisterTypes);
                ViewPager viewPager = findViewById(R.id.view_pager);
                viewPager.setAdapter(sectionsPagerAdapter);

                TabLayout tabs = findViewById(R.id.tabs);
                // Each selection closes any open progress dialog, cancels the container request
                // still tagged from the previous tab, then requests the container for the newly
                // chosen register. Unselect and reselect do nothing, so tapping the current tab
                // again does not reload it.
                tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
                {
                    @Override
                    public void onTabSelected(TabLayout.Tab tabSender)
                    {
                        try
                        {
                            hidePDialog();
                            // An earlier tab's register still on its way is no longer shown.
                            AppController.getInstance().cancelPendingRequests(REGISTER_TAG);
                            // The tab position indexes straight into the register list; an index
                            // beyond the list would throw and land in the catch below.
                            RegisterType registerType =lisRegisterTypes.get(tabSender.getPosition());
                            GetEntityRegisterContainer(String.valueOf(registerType.getEntityRegisterId()),registerType.getEntityRegisterName(),sectionsPagerAdapter,tabSender.getPosition());
                        }
                        catch (Exception ex)
                        {
                            hidePDialog();
                            showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab)
                    {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab)
                    {

                    }

                });

                // setupWithViewPager creates the tabs from the adapter's pages and keeps the pager
                // and the tab strip in step when either is swiped or tapped.
                tabs.setupWithViewPager(viewPager);
                
                // Picks the first register whose Selected flag is true, defaulting to the first
                // tab. Example: flags false, true, true give index 1; all false gives 0. On an
                // empty list getTabAt(0) returns null, so nothing is selected and no container is
                // requested.
                int selectedItemIndex=0;
                int pos =0;
                for(RegisterType rT :  lisRegisterTypes)
                {
                    if(rT.getSelected())
                    {
                        selectedItemIndex=pos;
                        break;
                    }
                    pos++;
                }

                TabLayout.Tab tab = tabs.getTabAt(selectedItemIndex);
                if(tab !=null)
                {
                    tab.select();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidePDialog();
                if (error instanceof TimeoutError)
                {
                    showSnackBar(coordinatorLayout, "Timeout error, please try again later.");
                }
                else
                {
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
                return;
            }
        });

        // The socket timeout comes from the InitialTimeOut integer resource; retry count and
        // backoff multiplier stay at Volley's defaults. The same policy is built for every request
        // in this class.
        int socketTimeout = getResources().getInteger(R.integer.InitialTimeOut);
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(retryPolicy);

        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Fetches the search definition of one register and passes it, with the pager adapter and the
     * tab position, to createSearchArea. The progress dialog shown here is closed by
     * createSearchArea on success, or by the error paths below.
     */
    private void GetEntityRegisterContainer(final String EntityRegisterId,final String EntityRegisterName,final MultipleRegisters_Pager_Adapter sectionsPagerAdapter,final int position) throws Exception
    {
        showPDialog();
        String entityType="IncidentObject";
        // Only the register name passes through Uri.encode; the register id and the token are
        // appended as they are.
        String url = this.serviceURL+"/Home/GetEntityRegisterContainer?entityType="+entityType+"&EntityRegisterId="+EntityRegisterId+"&EntityRegisterName="+Uri.encode(EntityRegisterName)+"&Token="+LoggedUser.get("Token");
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,null,new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    // Gson maps the object onto ResponseGetEntityRegisterContainer. Any mapping
                    // failure, or any failure while createSearchArea builds views, lands in the
                    // catch below and closes the dialog.
                    ResponseGetEntityRegisterContainer registerContainer = new Gson().fromJson(response.toString(),ResponseGetEntityRegisterContainer.class);

                    createSearchArea(registerContainer,sectionsPagerAdapter,position);
                }
                catch (Exception ex)
                {
                    hidePDialog();
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
            }

        }, new Response.ErrorListener() {
            // Same handling as the register-type request. createSearchArea does not run, so the
            // search panel and the search button keep whatever the previous register set.
            @Override
            public void onErrorResponse(VolleyError error) {
                hidePDialog();
                if (error instanceof TimeoutError)
                {
                    showSnackBar(coordinatorLayout, "Timeout error, please try again later.");
                }
                else
                {
                    showSnackBar(coordinatorLayout, "Error, please contact administrator.");
                }
                return;
            }
        });

        int socketTimeout = getResources().getInteger(R.integer.InitialTimeOut);
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(retryPolicy);

        // Tagged with REGISTER_TAG so that selecting another tab can cancel it before its response
        // rebuilds the shared search panel.
        AppController.getInstance().addToRequestQueue(jsonObjReq, REGISTER_TAG);
    }

    /**
     * Connectivity callback from IMSBroadcastReceiver; it only reports the new state and starts no
     * request.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected)
    {
        showSnack(isConnected);
    }

    /**
     * Picks one of two fixed messages by the connectivity flag.
     */
    private void showSnack(boolean isConnected)
    {
        String message="";
        if (isConnected)
        {
            message = "Connected to internet, you are working online.";
        }
        else
        {
            message = "No internet connection, you are working offline.";
        }
        showSnackBar(coordinatorLayout, message);
    }

    /**
     * Home, support and settings open when online or for users flagged IsOfflineUser; registers,
     * own incidents, actions, approvals, investigations and reporting need a connection; new
     * incident goes to CommonUtils with no check here. When a check fails, the tap only closes the
     * drawer, with no message.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.nav_home)
        {
            // Boolean.valueOf is true only for the text true in any case, so a missing
            // IsOfflineUser key counts as false.
            if (IMSBroadcastReceiver.isConnected() ||
                    Boolean.valueOf(LoggedUser.get("IsOfflineUser")))
            {
                Intent intent = new Intent(getApplicationContext(), Home_Activity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing instance of the target in the back
                // stack is brought forward and the activities above it are finished, instead of
                // stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
        else if (id == R.id.nav_incidentregister)
        {
            if (IMSBroadcastReceiver.isConnected())
            {
                // Starting this same class with CLEAR_TOP finishes this instance and creates a new
                // one, so the register screen reloads from the beginning.
                Intent intent = new Intent(getApplicationContext(), MultipleRegisters_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        }
        else if (id == R.id.nav_newincident)
        {
            // Passes a new DataSource, the user id, the service URL, the token and the offline
            // flag; what it shows is decided inside CommonUtils.
            CommonUtils.getInstance().SelectIncidentType(this,new DataSource(this),LoggedUser.get("Uid"),
                    serviceURL,LoggedUser.get("Token"),Boolean.valueOf(LoggedUser.get("IsOfflineUser")));
        }
        else if (id == R.id.nav_myincidents)
        {
            if (IMSBroadcastReceiver.isConnected())
            {
                Intent intent = new Intent(getApplicationContext(), MyIncident_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }

        else if (id == R.id.nav_myactions)
        {
            if (IMSBroadcastReceiver.isConnected())
            {
                Intent intent = new Intent(getApplicationContext(), MyAction_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        }
        else if (id == R.id.nav_myapprovals)
        {
            if (IMSBroadcastReceiver.isConnected())
            {
                Intent intent = new Intent(getApplicationContext(), MyPendingApproval_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        }

        else if (id == R.id.nav_myinvestigations)
        {
            if (IMSBroadcastReceiver.isConnected())
            {
                Intent intent = new Intent(getApplicationContext(), MyInvestigation_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        }
        else if (id == R.id.nav_reporting)
        {
            if (IMSBroadcastReceiver.isConnected())
            {
                Intent intent = new Intent(getApplicationContext(), Report_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        }
        else if (id == R.id.nav_support)
        {
            if (IMSBroadcastReceiver.isConnected() ||
                    Boolean.valueOf(LoggedUser.get("IsOfflineUser")))
            {
                Intent intent = new Intent(getApplicationContext(), Support_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }

        else if (id == R.id.nav_settings)
        {
            if (IMSBroadcastReceiver.isConnected() ||
                    Boolean.valueOf(LoggedUser.get("IsOfflineUser")))
            {
                Intent intent = new Intent(getApplicationContext(), Settings_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        }
        else if (id == R.id.nav_logout)
        {
            // Logout goes through the session; the drawer is still closed below.
            session.logoutUser();
        }

        // Runs for every item, including unknown ids and failed connectivity checks; returning
        // true marks the item as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds the search action that toggles the search panel.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The search action flips the panel between GONE and VISIBLE; a panel in the INVISIBLE
        // state is left as it is. Returning true ends handling, and other items go to the
        // superclass.
        if (item.getItemId() == R.id.action_search)
        {
            LinearLayout lilRegisterSearch = findViewById(R.id.lilRegisterSearch);
            if(lilRegisterSearch.getVisibility() == View.GONE)
            {
                lilRegisterSearch.setVisibility(View.VISIBLE);
            }
            else  if(lilRegisterSearch.getVisibility() == View.VISIBLE)
            {
                lilRegisterSearch.setVisibility(View.GONE);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the search panel for one register and triggers that tab's first grid load. Each
     * visible standard parameter gets one labelled input with a sequential view id, and one entry
     * in the ReportParameterList of a JSON body, in the same order. The search button is rewired
     * to copy the inputs back into that body. Runs on the UI thread, where Volley delivers its
     * responses.
     */
    private void createSearchArea(ResponseGetEntityRegisterContainer resRegisterContainer,final MultipleRegisters_Pager_Adapter sectionsPagerAdapter,final int tabSender) throws Exception
    {
        // The fragment for this tab comes from the adapter; both the first load and every later
        // search are sent to it.
        final MultipleRegisters_Fragment registerFragment  =sectionsPagerAdapter.getFragment(tabSender);

        final List<RegisterParams> lisRegisterParams =resRegisterContainer.getParameters();
        LinearLayout lilSearchParams=findViewById(R.id.lilSearchParams);
        // Clearing first means the panel holds only the parameters of the most recently loaded
        // register.
        lilSearchParams.removeAllViews();
        boolean displayOnlyAssignedIncidents =resRegisterContainer.isDisplayOnlyAssignedIncidents();
        boolean displayOnlyCreatedIncidents = resRegisterContainer.isDisplayOnlyCreatedIncidents();

        // The starting request asks for page 1 with a page size of 10. The search button resets
        // Page to 1 before each search but leaves PageSize as set here.
        final JSONObject postJson = new JSONObject();
        postJson.put("EntityType","incidentobject");
        postJson.put("EntityRegisterId",resRegisterContainer.getEntityRegisterId());
        postJson.put("EntityRegisterName",resRegisterContainer.getEntityRegisterName());
        postJson.put("Page",1);
        postJson.put("PageSize",10);
        postJson.put("Token",LoggedUser.get("Token"));
        JSONArray jArray = new JSONArray();
        JSONObject searchItems = new JSONObject();

        // Each visible standard parameter gets a sequential view id; the search button reads them back in the same order
        int id_Counter=0;
        // Parameters that are hidden or not standard get neither a view nor a JSON entry, and do
        // not use up an id.
        for(RegisterParams rp : lisRegisterParams)
        {
            String PropertyDisplayText=rp.getPropertyDisplayText();
            String ControlType = rp.getControlType();
            String DataTypeName = rp.getDataTypeName();
            String ObjectDefinitionFieldName = rp.getObjectDefinitionFieldName();
            String fieldName=rp.getFieldName();
            String SelectedValue=rp.getSelectedValue();

            // A null selection becomes an empty string, so the splits and equals checks below
            // never meet null.
            if(SelectedValue==null)
            {
                SelectedValue="";
            }

            boolean IsVisible = rp.isIsVisible();
            boolean IsStandard = rp.isIsStandard();
            if(IsVisible && IsStandard)
            {

                JSONObject jsonObjSingleParam = new JSONObject();
                jsonObjSingleParam.put("Name",fieldName);
                // When the register is limited to the user's own created or assigned incidents,
                // the matching field's value becomes the user's StaffId, replacing any preselected
                // value. GetStaffList applies the same rule to the dropdown itself.
                if(fieldName.equals("IncidentReportedBy") && displayOnlyCreatedIncidents)
                {
                    SelectedValue=LoggedUser.get("StaffId");
                }
                else if (fieldName.equals("IncidentResponsibleOfficer") && displayOnlyAssignedIncidents)
                {
                    SelectedValue=LoggedUser.get("StaffId");
                }
                // This is only the starting value; the search button overwrites it from the view.
                // TypeName and UniqueName carry the data type and the field name as received.
                jsonObjSingleParam.put("SelectedValue",SelectedValue);
                jsonObjSingleParam.put("TypeName",DataTypeName);
                jsonObjSingleParam.put("UniqueName",fieldName);

                jArray.put(jsonObjSingleParam);

                // A control type not listed here adds no view, but its JSON entry stays and
                // id_Counter still advances, which keeps ids and entries aligned.
                switch (ControlType)
                {
                    case "TextBoxString":
                    case "TextBoxInteger":
                    case "TextBoxDecimal":
                    case "TextBoxMultiLine":
                        // Each text parameter becomes a vertical block: a coloured label above a
                        // bordered row holding the EditText, with a 40 pixel gap below the block.
                        LinearLayout linearlayout_txt = new LinearLayout(this);
                        linearlayout_txt.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout ll_Singletxt= new LinearLayout(this);
                        ll_Singletxt.setBackgroundResource(R.drawable.input_layout_style);
                        LinearLayout.LayoutParams layoutParamsLin = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        layoutParamsLin.bottomMargin=40;
                        linearlayout_txt.setLayoutParams(layoutParamsLin);
                        TextView tv_Multi_text = new TextView(this);
                        tv_Multi_text.setTextColor(getResources().getColor(R.color.colorPrimary));
                        tv_Multi_text.setTextSize(20);
                        // The literal text null is shown as an empty label, and the hint then
                        // reads just Please Enter.
                        if(PropertyDisplayText.equals("null"))
                        {
                            PropertyDisplayText="";
                        }
                        tv_Multi_text.setText(PropertyDisplayText);
                        final EditText et_Multi_text = new EditText(this);
                        et_Multi_text.setTextColor(getResources().getColor(android.R.color.black));
                        et_Multi_text.setText(SelectedValue);
                        et_Multi_text.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        // Text input with sentence capitals is the default; the inner switch
                        // replaces it with numeric input for the integer and decimal kinds.
                        et_Multi_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        // The sequential id is how the search button finds this EditText again.
                        et_Multi_text.setId(id_Counter);
                        et_Multi_text.setHint("Please Enter "+PropertyDisplayText);
                        et_Multi_text.clearFocus();
                        et_Multi_text.setTextSize(18);
                        et_Multi_text.setMinimumHeight(90);
                        et_Multi_text.setPadding(5,0,5,0);
                        et_Multi_text.setBackgroundResource(android.R.color.transparent);
                        // TextBoxString wraps up to ten lines, the integer and decimal kinds stay
                        // on one line with a numeric keyboard, and the multi-line kind shows at
                        // least five lines with text starting at the top.
                        switch (ControlType)
                        {
                            case "TextBoxString":
                                et_Multi_text.setSingleLine(false);
                                et_Multi_text.setMaxLines(10);
                                break;
                            case "TextBoxInteger":
                                et_Multi_text.setSingleLine(true);
                                et_Multi_text.setInputType(InputType.TYPE_CLASS_NUMBER);
                                break;
                            case "TextBoxDecimal":
                                et_Multi_text.setSingleLine(true);
                                et_Multi_text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                break;
                            case "TextBoxMultiLine":
                                et_Multi_text.setSingleLine(false);
                                et_Multi_text.setMinLines(5);
                                et_Multi_text.setGravity(Gravity.TOP);
                                break;
                        }
                        ll_Singletxt.addView(et_Multi_text);
                        linearlayout_txt.addView(tv_Multi_text);
                        linearlayout_txt.addView(ll_Singletxt);
                        lilSearchParams.addView(linearlayout_txt);
                        break;
                    // A date parameter uses two consecutive ids, start then end, but only one JSON
                    // entry, whose value is the two dates joined by a comma.
                    case "DateTimePicker":
                        LinearLayout linearlayout_DateTime = new LinearLayout(this);
                        linearlayout_DateTime.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout.LayoutParams layoutParamsLin_Date= new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        layoutParamsLin_Date.bottomMargin=40;
                        linearlayout_DateTime.setLayoutParams(layoutParamsLin_Date);

                        if(PropertyDisplayText.equals("null"))
                        {
                            PropertyDisplayText="";
                        }
                        // The stored value is split at commas, dropping spaces around them: A , B
                        // gives A and B. An empty value gives a single empty token, so both fields
                        // start blank; a value with no comma fills only the start field.
                        List<String> listDates = Arrays.asList(SelectedValue.split("\\s*,\\s*"));
                        TextView tv_Date = new TextView(this);
                        tv_Date.setTextColor(getResources().getColor(R.color.colorPrimary));
                        tv_Date.setTextSize(20);
                        tv_Date.setText(PropertyDisplayText);

                        // Two pickers: start date and end date, the end date takes the next id
                        for(int dt=0;dt<2;dt++)
                        {
                            LinearLayout ll_Datetxt= new LinearLayout(this);
                            ll_Datetxt.setBackgroundResource(R.drawable.input_layout_style);
                            final TextView et_Date_text = new TextView(this);
                            et_Date_text.setTextColor(getResources().getColor(android.R.color.black));
                            et_Date_text.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            LinearLayout.LayoutParams layoutParamsPicker = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // The end-date row sits 10 pixels below the start-date row.
                            if(dt==1)
                            {
                                layoutParamsPicker.topMargin=10;
                            }
                            ll_Datetxt.setLayoutParams(layoutParamsPicker);
                            et_Date_text.setGravity(Gravity.CENTER_VERTICAL);
                            et_Date_text.setMinimumHeight(90);
                            et_Date_text.setTextSize(18);
                            if(dt==0)
                            {
                                et_Date_text.setHint("Start Date");
                            }
                            else
                            {
                                et_Date_text.setHint("End Date");
                                // The increment comes before setId, so the end field gets the
                                // start id plus one, and id_Counter stays there for the shared
                                // increment after the switch. Example: a date parameter first in
                                // the list takes ids 0 and 1, and the next parameter gets 2.
                                id_Counter++;
                            }
                            et_Date_text.setSingleLine(false);
                            et_Date_text.setPadding(5,0,5,0);
                            et_Date_text.setId(id_Counter);
                            String strDateSelected ="";
                            // Only a non-empty token at this index is reformatted through
                            // CommonUtils.getOutDateString; otherwise the field starts blank.
                            if(listDates != null && listDates.size()>dt && !listDates.get(dt).equals(""))
                            {
                                strDateSelected =CommonUtils.getInstance().getOutDateString(this,17,listDates.get(dt));
                            }
                            et_Date_text.setText(strDateSelected);
                            // Tapping either field opens the shared date picker. The field to fill
                            // is passed through the static timePickerId, because the static picker
                            // fragment holds no reference to the view.
                            et_Date_text.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    CommonUtils.getInstance().hideKeyboard(MultipleRegisters_Activity.this);
                                    pickedDate="";
                                    // A non-empty value keeps onDateSet from filling pickedTime with
                                    // the current time.
                                    pickedTime = "dateTime";
                                    timePickerId=v.getId();
                                    isDateOrDateTime=true;
                                    String fulldatetimeoriginal = ((TextView) findViewById(timePickerId)).getText().toString();
                                    // Only the first whitespace-separated token, the date part, is
                                    // kept in pickedDate. An empty field gives an empty pickedDate.
                                    String[] separatedinputval = fulldatetimeoriginal.split("\\s+");
                                    if(separatedinputval.length > 0)
                                    {
                                        pickedDate = separatedinputval[0];
                                    }
                                    // Shown through the framework fragment manager, matching
                                    // SelectDateFragment's android.app.DialogFragment base.
                                    final DialogFragment newFragment = new MultipleRegisters_Activity.SelectDateFragment();
                                    newFragment.show(getFragmentManager(), "DatePicker");
                                }
                            });

                            // On the first pass the label and the date container join the panel;
                            // both passes then add their row, so the container ends up with the
                            // label, the start row and the end row.
                            if(dt ==0)
                            {
                                ll_Datetxt.addView(et_Date_text);
                                linearlayout_DateTime.addView(tv_Date);
                                lilSearchParams.addView(linearlayout_DateTime);
                            }
                            else
                            {
                                ll_Datetxt.addView(et_Date_text);
                            }
                            linearlayout_DateTime.addView(ll_Datetxt);

                        }
                        break;
                    case "CheckBox":
                        LinearLayout ll_Checkbox = new LinearLayout(this);
                        ll_Checkbox.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout ll_Checkboxtxt= new LinearLayout(this);
                        ll_Checkboxtxt.setBackgroundResource(R.drawable.input_layout_style);
                        LinearLayout.LayoutParams layoutParams_cb = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        layoutParams_cb.bottomMargin=40;
                        ll_Checkbox.setLayoutParams(layoutParams_cb);
                        TextView tv_Checkbox = new TextView(this);
                        tv_Checkbox.setTextColor(getResources().getColor(R.color.colorPrimary));
                        tv_Checkbox.setTextSize(20);
                        tv_Checkbox.setText(PropertyDisplayText.equals("null") ? "" : PropertyDisplayText);
                        CheckBox cb_Checkbox=new CheckBox(this);
                        cb_Checkbox.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        cb_Checkbox.setId(id_Counter);
                        cb_Checkbox.setMinimumHeight(90);
                        cb_Checkbox.setTextSize(18);
                        // The box starts checked only when the stored text reads true in any case;
                        // an empty or other value leaves it unchecked.
                        boolean cb_checked = false;
                        if(!SelectedValue.equals(""))
                        {
                            cb_checked =Boolean.valueOf(SelectedValue);
                        }
                        cb_Checkbox.setChecked(cb_checked);
                        // The display text appears both in the label above and, after two spaces,
                        // as the checkbox's own text; the null check for the label covers only the
                        // label.
                        cb_Checkbox.setText("  "+PropertyDisplayText);
                        cb_Checkbox.setTextColor(getResources().getColor(R.color.Black));
                        cb_Checkbox.setButtonDrawable(R.drawable.checkbox);
                        ll_Checkboxtxt.addView(cb_Checkbox);
                        ll_Checkbox.addView(tv_Checkbox);
                        ll_Checkbox.addView(ll_Checkboxtxt);
                        lilSearchParams.addView(ll_Checkbox);
                        break;
                    case "DropdownList":
                    case "DropdownListWithDetails":
                    case "MultiSelectList":
                        // All three dropdown kinds use MultiChoiceSpinner, which is created empty
                        // and filled when its list request returns; until then it is disabled.
                        LinearLayout ll_Dropdown_Main = new LinearLayout(this);
                        ll_Dropdown_Main.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout ll_Dropdown_txt= new LinearLayout(this);
                        ll_Dropdown_txt.setBackgroundResource(R.drawable.input_layout_style);
                        LinearLayout.LayoutParams lilTypeSearch = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        lilTypeSearch.bottomMargin=40;
                        ll_Dropdown_Main.setLayoutParams(lilTypeSearch);
                        TextView tv_Dropdown = new TextView(this);
                        tv_Dropdown.setTextColor(getResources().getColor(R.color.colorPrimary));
                        tv_Dropdown.setTextSize(20);
                        if(PropertyDisplayText.equals("null"))
                        {
                            PropertyDisplayText="";
                        }
                        tv_Dropdown.setText(PropertyDisplayText);
                        MultiChoiceSpinner cs_Dropdown=new MultiChoiceSpinner(this,PropertyDisplayText);
                        cs_Dropdown.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        cs_Dropdown.setId(id_Counter);
                        cs_Dropdown.setMinimumHeight(90);
                        // Data types are compared case-insensitively by lowercasing both sides.
                        // STAFF, STAFF_MULTISELECT and RESPONSIBLEOFFICER_DROPDOWN load the Staff
                        // list; the two add-new variants and STAFF_WITH_DETAILS load
                        // StaffWithAddNew; any other type is looked up by field name below.
                        if(DataTypeName.toLowerCase().equals("STAFF".toLowerCase()) || DataTypeName.toLowerCase().equals("STAFF_MULTISELECT".toLowerCase()) || DataTypeName.toLowerCase().equals("RESPONSIBLEOFFICER_DROPDOWN".toLowerCase()))
                        {
                            GetStaffList(cs_Dropdown,SelectedValue,"Staff","",0,displayOnlyAssignedIncidents,displayOnlyCreatedIncidents,fieldName);
                        }
                        else if (DataTypeName.toLowerCase().equals("STAFF_WITH_ADD_NEW".toLowerCase()) || DataTypeName.toLowerCase().equals("STAFF_MULTISELECT_WITH_ADD_NEW".toLowerCase()) || DataTypeName.toLowerCase().equals("STAFF_WITH_DETAILS".toLowerCase()))
                        {
                            GetStaffList(cs_Dropdown,SelectedValue,"StaffWithAddNew" ,"",0,displayOnlyAssignedIncidents,displayOnlyCreatedIncidents,fieldName);
                        }
                        else
                        {
                            // Maps the field name to a property type for the list request. Most
                            // names pass through unchanged, but IncidentPriority becomes Priority,
                            // IncidentStatus becomes CloseIncidentStatus, IncidentLocation becomes
                            // Location, and the Name variants of type and category use their base
                            // type. An unlisted field leaves an empty type, which
                            // GePropertyListByPropertyType treats as nothing to load.
                            String propertyType="";
                            switch (ObjectDefinitionFieldName)
                            {
                                case "CommanderApprovalStatus":
                                    propertyType="CommanderApprovalStatus";
                                    break;
                                case "ResponsibleAuthority":
                                    propertyType="ResponsibleAuthority";
                                    break;
                                case "IncidentTaskStatus":
                                    propertyType="IncidentTaskStatus";
                                    break;
                                case "IncidentActionStatus":
                                    propertyType="IncidentActionStatus";
                                    break;
                                case "IncidentType":
                                case "IncidentTypeName":
                                    propertyType="IncidentType";
                                    break;
                                case "IncidentTypeGroupConfiguration":
                                    propertyType="IncidentTypeGroupConfiguration";
                                    break;
                                case "ReviewFrequency":
                                    propertyType="ReviewFrequency";
                                    break;
                                case "IncidentPriority":
                                    propertyType="Priority";
                                    break;
                                case "ReportingPeriod":
                                    propertyType="ReportingPeriod";
                                    break;
                                case "BusinessUnit":
                                    propertyType="BusinessUnit";
                                    break;
                                case "ApprovalStatus":
                                    propertyType="ApprovalStatus";
                                    break;
                                case "Phase":
                                    propertyType="Phase";
                                    break;
                                case "IncidentCategory":
                                case "IncidentCategoryName":
                                    propertyType="IncidentCategory";
                                    break;
                                case "IncidentStatus":
                                    propertyType="CloseIncidentStatus";
                                    break;
                                case "IncidentRiskRatingCalculation":
                                    propertyType="IncidentRiskRatingCalculation";
                                    break;
                                case "BusinessUnitGrouping":
                                    propertyType="BusinessUnitGrouping";
                                    break;
                                case "InvestigationStatus":
                                    propertyType="InvestigationStatus";
                                    break;
                                case "IncidentOffLineCategory":
                                    propertyType="IncidentOffLineCategory";
                                    break;
                                case "IncidentRiskRating":
                                    propertyType="IncidentRiskRating";
                                    break;
                                case "Severity":
                                    propertyType="Severity";
                                    break;
                                case "Likelihood":
                                    propertyType="Likelihood";
                                    break;
                                case "IncidentLocation":
                                    propertyType="Location";
                                    break;
                                case "OrgStructure":
                                    propertyType="OrgStructure";
                                    break;
                            }
                            // Starts the request and returns at once; the spinner joins the panel
                            // below before its items arrive.
                            GePropertyListByPropertyType(cs_Dropdown,propertyType,SelectedValue);
                        }
                        ll_Dropdown_txt.addView(cs_Dropdown);
                        ll_Dropdown_Main.addView(tv_Dropdown);
                        ll_Dropdown_Main.addView(ll_Dropdown_txt);
                        lilSearchParams.addView(ll_Dropdown_Main);

                        break;
                }
                // Runs once for each visible standard parameter after its views are built, so the
                // next parameter starts on a fresh id; after a date parameter this moves past its
                // end-date id.
                id_Counter +=1;

            }
        }

        // The array is complete when wrapped; the search button later edits its entries in place
        // through postJson.
        searchItems.put("ReportParameterList",jArray);
        postJson.put("SearchItems",searchItems);

        // The listener holds this register's parameter list, JSON body and fragment, so a search
        // always targets the register whose container loaded last.
        btnSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    int viewId =0;
                    int pos=0;
                    // This loop must keep the same IsVisible && IsStandard filter and the same
                    // order as the loop that built the views. pos indexes ReportParameterList,
                    // which got exactly one entry per such parameter, and viewId retraces the view
                    // ids handed out there. Control types missing from the switch still advance
                    // both counters, just as they advanced id_Counter when the views were built.
                    for(RegisterParams rp : lisRegisterParams)
                    {
                        String ControlType =rp.getControlType();
                        boolean IsVisible = rp.isIsVisible();
                        boolean IsStandard =rp.isIsStandard();
                        if(IsVisible && IsStandard)
                        {
                            switch (ControlType)
                            {
                                case "TextBoxString":
                                case "TextBoxInteger":
                                case "TextBoxDecimal":
                                case "TextBoxMultiLine":
                                    EditText et = findViewById(viewId);
                                    // Entries are addressed by pos and overwritten in place, so
                                    // the same postJson is updated and sent again on every search.
                                    postJson.getJSONObject("SearchItems").getJSONArray("ReportParameterList").getJSONObject(pos).put("SelectedValue",et.getText().toString());
                                    break;

                                case "DateTimePicker":
                                    TextView et_From_Date = findViewById(viewId);
                                    String From_Date = et_From_Date.getText().toString();
                                    // Reads the end date from the next id, mirroring the picker
                                    // loop. viewId moves once more after the switch while pos moves
                                    // only once, so after any date parameter viewId runs ahead of
                                    // pos.
                                    viewId +=1;
                                    TextView et_To_Date = findViewById(viewId);
                                    String To_Date = et_To_Date.getText().toString();
                                    // Both fields blank gives an empty value; otherwise both are
                                    // joined with a comma even when one is blank. Example: only a
                                    // start date X gives X followed by a comma, and only an end
                                    // date Y gives a comma followed by Y.
                                    String strDate ="";
                                    if(!From_Date.equals("") || !To_Date.equals(""))
                                    {
                                        strDate=From_Date + "," +To_Date;
                                    }
                                    postJson.getJSONObject("SearchItems").getJSONArray("ReportParameterList").getJSONObject(pos).put("SelectedValue",strDate);
                                    break;
                                case "CheckBox":
                                    CheckBox cb = findViewById(viewId);
                                    boolean val = cb.isChecked();
                                    // Stored as a JSON boolean, while every other control stores
                                    // text.
                                    postJson.getJSONObject("SearchItems").getJSONArray("ReportParameterList").getJSONObject(pos).put("SelectedValue",val);
                                    break;
                                case "DropdownList":
                                case "DropdownListWithDetails":
                                case "MultiSelectList":
                                    MultiChoiceSpinner cs = findViewById(viewId);
                                    // The spinner reports its selection as one string built by
                                    // getSelectedIdsString.
                                    String selectedValue=cs.getSelectedIdsString();
                                    postJson.getJSONObject("SearchItems").getJSONArray("ReportParameterList").getJSONObject(pos).put("SelectedValue",selectedValue);
                                    break;
                            }
                            viewId +=1;
                            pos +=1;
                        }
                    }

                    // Hides the panel and starts again from the first page, since new filters
                    // change the result set.
                    LinearLayout lilRegisterSearch = findViewById(R.id.lilRegisterSearch);
                    lilRegisterSearch.setVisibility(View.GONE);
                    postJson.put("Page",1);
                    registerFragment.performGetEntityRegisterGridData(serviceURL,postJson,coordinatorLayout);
                }
                catch (Exception ex)
                {
                    // A failed view lookup or JSON step shows a generic message and sends no
                    // request.
                    Snackbar.make(coordinatorLayout, "Error, please contact administrator.", Snackbar.LENGTH_LONG).show();
                }
            }
        });
        // Closes the dialog opened by GetEntityRegisterContainer before the fragment's own
        // request; the dropdown requests started above may still be running.
        hidePDialog();
        // First grid load with the preset or forced values, without waiting for the user to press
        // search.
        registerFragment.performGetEntityRegisterGridData(serviceURL,postJson,coordinatorLayout);
    }

    /**
     * Loads the staff list for one dropdown and marks the entries whose staff id is among the
     * selected ids. Both callers in this class pass an empty search string and page index 0, so
     * only the first page is loaded.
     */
    private void GetStaffList(final MultiChoiceSpinner cs_Dropdown, final String SelectedValue, final String propType, final String SearchString,final int PageIndex, final boolean booDisplayOnlyAssignedIncidents,final boolean booDisplayOnlyCreatedIncidents,final String strFieldName)
    {
        // The dropdown stays disabled and grey until the list arrives. A failed request says so
        // and leaves it that way.
        cs_Dropdown.setBackgroundResource(R.color.LighterGray);
        cs_Dropdown.setEnabled(false);
        // SelectedValue and SearchString are appended without encoding, and the page size comes
        // from the dropdown_pagsize integer resource. Staff and general lists use the same
        // endpoint and differ only in these extra parameters.
        String url = this.serviceURL+"/Home/GePropertyListByPropertyType?propertyType="+propType+"&SelectedValue="+SelectedValue+"&SearchString="+SearchString+"&PageIndex="+PageIndex+"&PageSize="+getResources().getInteger(R.integer.dropdown_pagsize)+"&Token="+LoggedUser.get("Token");
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,null,new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    // Each entry of the response's data list becomes an item whose value is the
                    // staff id, while the general lists use the property id.
                    Property propertyResponse = new Gson().fromJson(response.toString(), Property.class);

                    final List<PropertyData> lisPropertyData = propertyResponse.getData();

                    final List<SelectListItem> lisSelectedItems = new ArrayList<SelectListItem>();
                    int position =0;
                    List<String> selectedIdList = new ArrayList<String>();
                    // When the register is limited to the logged user, preselect that user and lock the dropdown
                    boolean isUnrestricted=true;
                    if(strFieldName.equals("IncidentReportedBy") && booDisplayOnlyCreatedIncidents)
                    {
                        selectedIdList.add(LoggedUser.get("StaffId"));
                        isUnrestricted=false;
                    }
                    else if(strFieldName.equals("IncidentResponsibleOfficer") && booDisplayOnlyAssignedIncidents)
                    {
                        selectedIdList.add(LoggedUser.get("StaffId"));
                        isUnrestricted=false;
                    }
                    else
                    {
                        // Without a restriction, the stored value is split like the date value:
                        // 12, 7 gives the ids 12 and 7, and an empty value gives a single empty
                        // token.
                        selectedIdList = Arrays.asList(SelectedValue.split("\\s*,\\s*"));
                    }

                    for (PropertyData pData : lisPropertyData)
                    {
                        SelectListItem sli = new SelectListItem();
                        sli.setText(pData.getPropertyName());
                        sli.setValue(pData.getStaffId());
                        // Membership is an exact string match, so a stored id that differs in case
                        // from the staff id leaves the item unselected.
                        if (selectedIdList.contains(pData.getStaffId()))
                        {
                            position=lisSelectedItems.size();
                            sli.setSelected(true);
                        }
                        else
                        {
                            sli.setSelected(false);
                        }
                        lisSelectedItems.add(sli);
                    }

                    // isUnrestricted is false when the register is limited to the logged user. The
                    // dropdown then keeps the grey, disabled look set before the request, so the
                    // user cannot change the preselected staff member.
                    if(isUnrestricted)
                    {
                        cs_Dropdown.setBackgroundResource(android.R.color.transparent);
                        cs_Dropdown.setEnabled(true);
                    }

                    // In the restricted case the spinner gets the user's StaffId as its selected
                    // value instead of the stored one; propType is passed on here, while the
                    // general lists pass an empty type.
                    cs_Dropdown.setItems(lisSelectedItems,isUnrestricted?SelectedValue:LoggedUser.get("StaffId"), propType,"",true);
                }
                catch (Exception ex)
                {
                    // Failures only show a message; the spinner stays grey, disabled and empty.
                    Snackbar.make(coordinatorLayout, "Error, please contact administrator.", Snackbar.LENGTH_LONG).show();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Snackbar.make(coordinatorLayout, "Error, please contact administrator.", Snackbar.LENGTH_LONG).show();
            }
        });

        int socketTimeout = getResources().getInteger(R.integer.InitialTimeOut);
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(retryPolicy);

        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Loads the option list for a non-staff dropdown in a single request without paging, and marks
     * the options whose property id appears in the stored comma-separated value.
     */
    private void GePropertyListByPropertyType(final MultiChoiceSpinner cs_Dropdown,final String propType, final String SelectedValue)
    {
        // Disabled until the list arrives. A failed request says so and leaves the dropdown
        // disabled.
        cs_Dropdown.setBackgroundResource(R.color.LighterGray);
        cs_Dropdown.setEnabled(false);
        // An unmapped field name arrives as an empty type: the spinner stays disabled and grey,
        // with no request and no message.
        if (propType.equals(""))
        {
            return;
        }
        String url = this.serviceURL+"/Home/GePropertyListByPropertyType?propertyType="+propType+"&Token="+LoggedUser.get("Token");
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,null,new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    Property propertyResponse = new Gson().fromJson(response.toString(), Property.class);

                    final List<PropertyData> lisPropertyData = propertyResponse.getData();

                    final List<SelectListItem> lisSelectedItems = new ArrayList<SelectListItem>();

                    // Split by the same rule as the other comma-separated values; final so the
                    // listener can read it.
                    final List<String> selectedIdList = Arrays.asList(SelectedValue.split("\\s*,\\s*"));

                    for (PropertyData pData : lisPropertyData)
                    {
                        SelectListItem sli = new SelectListItem();
                        sli.setText(pData.getPropertyName());
                        sli.setValue(pData.getPropertyId());
                        if (selectedIdList.contains(pData.getPropertyId()))
                        {
                            sli.setSelected(true);
                        }
                        else
                        {
                            sli.setSelected(false);
                        }
                        lisSelectedItems.add(sli);
                    }


                    // Enabled only once the items are built, since the general lists have no
                    // restricted case.
                    cs_Dropdown.setBackgroundResource(android.R.color.transparent);
                    cs_Dropdown.setEnabled(true);

                    cs_Dropdown.setItems(lisSelectedItems,SelectedValue, "","",true);
                }
                catch (Exception ex)
                {
                    Snackbar.make(coordinatorLayout, "Error, please contact administrator.", Snackbar.LENGTH_LONG).show();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Snackbar.make(coordinatorLayout, "Error, please contact administrator.", Snackbar.LENGTH_LONG).show();
            }
        });

        int socketTimeout = getResources().getInteger(R.integer.InitialTimeOut);
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(retryPolicy);

        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Static, so the framework can recreate it without the enclosing activity, which is why it
     * reads and writes the class's static fields instead of its own state. It shows a date picker
     * only; no time picker is opened.
     */
    public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // The dialog opens at today's date in the default time zone, whatever the field
            // already holds.
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // This fragment is the listener, so the result arrives in onDateSet.
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
        {
            // A parse failure or a missing view ends in the empty catch below and leaves the field
            // unchanged, with no message.
            try
            {
                // Month is zero-based in the callback, hence month + 1. Example: day 5 of month index
                // 2 gives "5/3/" and the year. The second format turns this into "05-MAR-" and the
                // year, with the month abbreviation taken from the default locale and upper-cased.
                String dateText = dayOfMonth + "/" + (month + 1) + "/" + year;
                SimpleDateFormat sdf1 = new SimpleDateFormat("d/M/yyyy");
                Date pickedDay = sdf1.parse(dateText);
                // Finds the target field in the host activity by the id saved when the field was
                // tapped.
                TextView et = getActivity().findViewById(timePickerId);

                sdf1 = new SimpleDateFormat("dd-MMM-yyyy");
                pickedDate = sdf1.format(pickedDay).toUpperCase();
                if (pickedTime.equals(""))
                {
                    SimpleDateFormat formatter = new SimpleDateFormat("hh:mm aaa");
                    Date date = new Date();
                    pickedTime = formatter.format(date);
                }

                // Date-only fields get just the formatted date; date-time mode appends the time
                // with a space and upper-cases the whole text.
                if(isDateOrDateTime)
                {
                    String fulldatetime = pickedDate;
                    et.setText(fulldatetime);
                }
                else
                {
                    String fulldatetime = pickedDate+ " "+pickedTime;
                    et.setText(fulldatetime.toUpperCase());
                }
            }
            catch (Exception ex)
            {
            }
        }

        /**
         * Cancelling never changes a field. In date-time mode with no date yet picked, it fills
         * pickedDate with today's date in d/M/yyyy form; date-only mode leaves the static state as
         * the tap set it.
         */
        @Override
        public void onCancel(DialogInterface dialog)
        {
            if(!isDateOrDateTime)
            {
                if (pickedDate.equals(""))
                {
                    SimpleDateFormat formatter = new SimpleDateFormat("d/M/yyyy");
                    Date date = new Date();
                    pickedDate = formatter.format(date).toUpperCase();
                }
            }
        }

    }

    /**
     * Each call builds a new non-cancelable dialog and overwrites pDialog, so hidePDialog
     * dismisses only the most recent one.
     */
    private void showPDialog()
    {
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading, Please wait...");
        pDialog.show();
    }

    /**
     * Does nothing when no dialog is tracked, so the many error paths can call it without checking
     * first.
     */
    private void hidePDialog()
    {
        if (pDialog != null)
        {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Static state shared between the date field's click listener and SelectDateFragment.
     * pickedDate first holds the field's current date token, then the newly formatted date.
     */
    private static String pickedDate;
    /**
     * Time text appended to the date in date-time mode.
     */
    private static String pickedTime;
    /**
     * View id of the field that receives the picked date, one of the sequential ids handed out by
     * createSearchArea.
     */
    private static int timePickerId;
    /**
     * True for date-only output, which is how the click listener in this class sets it; false
     * selects date-time output and the cancel fallback.
     */
    private static boolean isDateOrDateTime;

}
