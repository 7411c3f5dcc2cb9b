/*
 * Shows the dashboard screen: it puts up a blocking progress dialog and makes one base request to
 * the server, and when that succeeds it makes seven chart requests whose JSON arrays fill four pie
 * charts, one bubble chart and two bar charts. Every request is a Volley POST on the shared
 * AppController queue. Each URL is built from the ServiceURL setting and the session Token, both
 * read once in onCreateView, and every request uses the same timeout-based retry policy and the
 * same Snackbar error messages. The dialog is shown before the base request. It is hidden either
 * by that request's error handler or, in loadCharts, after the seventh chart request has finished,
 * whether it succeeded or failed. The fragment also handles navigation drawer clicks by starting
 * other activities or logging out, and it reacts to connectivity changes by showing a Snackbar and
 * then restarting its host activity.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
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
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BubbleChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.data.BubbleDataSet;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides drawing charts, the class receives drawer item clicks through
 * NavigationView.OnNavigationItemSelectedListener and network changes through the
 * IMSBroadcastReceiver listener interface, which onResume registers with AppController.
 */
public class Dashboard_Fragment extends Fragment implements NavigationView.OnNavigationItemSelectedListener, IMSBroadcastReceiver.ConnectivityReceiverListener {
    private CoordinatorLayout coordinatorLayout;
    /**
     * Both maps come from SessionManager in onCreateView. LoggedUser supplies the "Token" appended
     * to every request URL, and UserSettings supplies the "ServiceURL" base address.
     */
    private HashMap<String, String> LoggedUser,UserSettings;
    private SessionManager session;
    private ArrayList<HashMap<String, String>> alRiskRegister = new ArrayList<HashMap<String, String>>();

    /**
     * Holds the dialog while it is showing and is null otherwise. hidePDialog relies on this to
     * make extra calls do nothing.
     */
    private ProgressDialog pDialog;
    private boolean checkItems = false;
    /**
     * Base address placed in front of every endpoint path. It stays empty until onCreateView
     * copies the ServiceURL setting into it, so no request method may run before that.
     */
    private String serviceURL = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without being attached, as the Fragment contract requires. After
        // this method returns, getView() gives back this root, and the chart callbacks use it to
        // find their charts.
        View view = inflater.inflate(R.layout.dashboard_fragment_layout, container, false);
        session = new SessionManager(view.getContext().getApplicationContext());
        // The user details and settings are read once here and reused by every later request. A
        // changed token or service URL therefore only takes effect when the view is created again.
        LoggedUser = session.getUserDetails();
        UserSettings = session.getUserSettings();
        // Must be set before getAvailableDashboard below, because every URL is built by
        // concatenating onto this value.
        serviceURL = UserSettings.get("ServiceURL");

        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        // Lets the host call onCreateOptionsMenu and onOptionsItemSelected for this fragment. Both
        // only defer to the base class here.
        this.setHasOptionsMenu(true);

        // The dialog is shown before any request is queued, so it is already on screen when a fast
        // response or error tries to hide it.
        showPDialog();

        // Starts the chain. Only a successful base response leads to loadCharts, so the charts
        // load only after this first call succeeds.
        getAvailableDashboard();

        return view;
    }


    private void getAvailableDashboard() {

        // The token travels in the query string and the POST body is null, the same as every other
        // request in this class.
        String url = serviceURL + "/Home/GetDashBoardViewModel?" + "Token="+ LoggedUser.get("Token");

        JsonArrayRequest jsonArrayReq = new JsonArrayRequest(
                Request.Method.POST, url, null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        // The body of the base response is only logged. What matters is that it
                        // succeeded, which triggers loading the charts while the dialog stays up.
                        Log.d("CheckURL", response.toString());
                        loadCharts();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // On failure the dialog is hidden here, because loadCharts never runs and
                        // its counter would never close the dialog. The charts stay empty, and
                        // only the Snackbar reports the problem.
                        hidePDialog();
                        // A TimeoutError gets its own message telling the user to retry later.
                        // Every other VolleyError, such as a server or parse error, gets the
                        // generic message.
                        if (error instanceof TimeoutError) {
                            Snackbar.make(coordinatorLayout, "Timeout error, please try again later.", Snackbar.LENGTH_LONG).show();

                        } else {
                            Snackbar.make(coordinatorLayout, "Error, please contact administrator.", Snackbar.LENGTH_LONG).show();
                        }

                    }
                });

        // Adding request to request queue
        jsonArrayReq.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the application-wide queue with a timeout taken from the InitialTimeOut
        // integer resource, plus Volley's default retry count and backoff multiplier. Every
        // request in this class uses this same policy.
        AppController.getInstance().addToRequestQueue(jsonArrayReq);

    }

    /**
     * Loads every chart, and closes the progress dialog once the last of their requests has ended,
     * whichever it is.
     */
    private void loadCharts() {
        // A one-element array is used so the anonymous listener can decrement the count. The value
        // 7 must equal the number of chart methods called below that request
        // /Home/GetDashBoardInfo, which are types 1, 2, 3, 4, 6, 7 and 8.
        final int[] pending = {7};
        // The listener is registered before any chart request is queued, so none can finish
        // unseen. The queue reports each finished request whether it succeeded or failed. It also
        // reports requests from elsewhere in the app, which is why the listener filters by URL.
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                // Example: after six chart requests finish, pending is 1, and the seventh brings
                // it to 0, so the dialog closes. The && only decrements for matching URLs, and
                // once the count drops below zero it never returns to 0, so this hides the dialog
                // at most once. The count relies on these seven being the only requests on this
                // path in flight at the time.
                if (request.getUrl().contains("/Home/GetDashBoardInfo?") && --pending[0] == 0) {
                    // The listener keeps a reference to itself so that the posted Runnable can
                    // unregister exactly this instance.
                    final RequestQueue.RequestFinishedListener<Object> done = this;
                    // Removed once the queue has finished telling its listeners.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Without this removal the listener would stay on the shared queue and
                            // go on filtering every later request in the app.
                            AppController.getInstance().getRequestQueue().removeRequestFinishedListener(done);
                        }
                    });
                    // Failed chart requests do not hide the dialog themselves. They still count
                    // here, because the queue reports failed requests as finished too.
                    hidePDialog();
                }
            }
        });
        // The seven requests are queued together and may complete in any order, so each chart
        // fills in and animates independently of the others.
        getSeverity();
        getPriority();
        getCloseStatus();
        getActionsByStatus();
        getDegreeOfRisks();
        getIncidentTypeBarChart();
        getRiskRatingType();
    }

    /**
     * Fills the severity pie chart from DashBoardType=1. Each array element gives one slice, and
     * its value, label and colour are all read from the server.
     */
    private void getSeverity() {

        String url = serviceURL + "/Home/GetDashBoardInfo?" + "DashBoardType=1&Token=" + LoggedUser.get("Token");

        JsonArrayRequest jsonArrayReq = new JsonArrayRequest(
                Request.Method.POST, url, null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {

                        Log.d("CheckURL", response.toString());
                        // An empty JSON array prints as "[]". With no data, the chart keeps
                        // whatever it showed before and is never given an empty data set.
                        if (!response.toString().equals("[]")) {

                            PieChart pieChartSeverity = getView().findViewById(R.id.pieChartSeverity);

                            ArrayList<Entry> entries = new ArrayList<>();
                            ArrayList<String> labels = new ArrayList<String>();

                            // Sized to the response so that colors[i] always belongs to the slice
                            // built from element i.
                            int[] colors = new int[response.length()];

                            try {

                                for (int index = 0; index < response.length(); index++) {
                                    JSONObject object = response.getJSONObject(index);

                                    // Each entry is a value paired with an x index, and using the
                                    // loop index ties the entry to labels and colors at the same
                                    // position. Example: elements with Value 3 and 7 become
                                    // entries (3, 0) and (7, 1), and the slice at index 1 takes
                                    // labels[1] and colors[1].
                                    entries.add(new Entry((float)object.getDouble("Value"), index));
                                    labels.add(object.getString("SubCategory"));
                                    // ColourCode must be a string that Color.parseColor accepts,
                                    // such as a #RRGGBB hex value.
                                    colors[index] = Color.parseColor(object.getString("ColourCode"));

                                }

                            } catch (JSONException e) {

                                // If a field is missing or has the wrong type, the loop stops, but
                                // the entries built before it are still drawn below. Colour slots
                                // that were never filled stay 0, which is fully transparent.
                                e.printStackTrace();

                            }

                            PieDataSet dataSet = new PieDataSet(entries, "");
                            // The labels act as the chart's x values and are matched to entries by
                            // x index.
                            PieData data = new PieData(labels, dataSet);
                            dataSet.setColors(colors);
                            pieChartSeverity.setData(data);
                            // animateY plays a one-second vertical animation, during which the
                            // chart redraws with the newly set data.
                            pieChartSeverity.animateY(1000);

                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Chart failures only show a Snackbar. They do not hide the dialog, which
                        // loadCharts closes once this request has been counted as finished.
                        if (error instanceof TimeoutError) {
                            Snackbar.make(coordinatorLayout, "Timeout error, please try again later.", Snackbar.LENGTH_LONG).show();

                        } else {
                            Snackbar.make(coordinatorLayout, "Error, please contact administrator.", Snackbar.LENGTH_LONG).show();
                        }

                    }
                });

        // Adding request to request queue
        jsonArrayReq.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonArrayReq);

    }

    /**
     * Works the same way as getSeverity but for DashBoardType=2, feeding the priority pie chart.
     * Slice colours again come from each element's ColourCode.
     */
    private void getPriority(){

        String url = serviceURL + "/Home/GetDashBoardInfo?" + "DashBoardType=2&Token=" + LoggedUser.get("Token");

        JsonArrayRequest jsonArrayReq = new JsonArrayRequest(
                Request.Method.POST, url, null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {

                        Log.d("CheckURL", response.toString());
                        // As with severity, an empty array leaves the priority chart untouched.
                        if (!response.toString().equals("[]")) {

                            PieChart pieChartPriority = getView().findViewById(R.id.pieChartPriority);

                            ArrayList<Entry> entries = new ArrayList<>();
                            ArrayList<String> labels = new ArrayList<String>();

                            int[] colors = new int[response.length()];

                            try {

                                for (int index = 0; index < response.length(); index++) {
                                    JSONObject object = response.getJSONObject(index);

                                    entries.add(new Entry((float)object.getDouble("Value"), index));
                                    labels.add(object.getString("SubCategory"));
                                    colors[index] = Color.parseColor(object.getString("ColourCode"));

                                }

                            } catch (JSONException e) {

                                e.printStackTrace();

                            }

                            PieDataSet dataSet = new PieDataSet(entries, "");
                            PieData data = new PieData(labels, dataSet);
                            dataSet.setColors(colors);
                            pieChartPriority.setData(data);
                            pieChartPriority.animateY(1000);

                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (error instanceof TimeoutError) {
                            Snackbar.make(coordinatorLayout, "Timeout error, please try again later.", Snackbar.LENGTH_LONG).show();

                        } else {
                            Snackbar.make(coordinatorLayout, "Error, please contact administrator.", Snackbar.LENGTH_LONG).show();
                        }

                    }
                });

        // Adding request to request queue
        jsonArrayReq.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonArrayReq);

    }

    /**
     * Fills the close-status pie chart from DashBoardType=3. Unlike the first two charts, the
     * colours are a fixed palette and are not read from the response.
     */
    private void getCloseStatus(){

        String url = serviceURL + "/Home/GetDashBoardInfo?" + "DashBoardType=3&Token=" + LoggedUser.get("Token");

        JsonArrayRequest jsonArrayReq = new JsonArrayRequest(
                Request.Method.POST, url, null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {

                        Log.d("CheckURL", response.toString());
                        if (!response.toString().equals("[]")) {

                            PieChart pieChartCloseStatus = getView().findViewById(R.id.pieChartCloseStatus);

                            ArrayList<Entry> entries = new ArrayList<>();
                            ArrayList<String> labels = new ArrayList<String>();

                            // Four colours are applied by position, so the first element's slice
                            // always gets the first colour whatever its SubCategory is.
                            int[] colors = new int[4];

                            try {

                                for (int index = 0; index < response.length(); index++) {
                                    JSONObject object = response.getJSONObject(index);

                                    entries.add(new Entry((float)object.getDouble("Value"), index));
                                    labels.add(object.getString("SubCategory"));

                                }

                                // These assignments sit inside the try after the loop. A
                                // JSONException while reading any element skips them, and every
                                // slice is then drawn with colour 0.
                                colors[0] = Color.parseColor("#ec0900"); // RED
                                colors[1] = Color.parseColor("#0ca950"); // GREEN
                                colors[2] = Color.parseColor("#096cc1"); // BLUE
                                colors[3] = Color.parseColor("#f8c400"); // YELLOW

                            } catch (JSONException e) {

                                e.printStackTrace();

                            }

                            PieDataSet dataSet = new PieDataSet(entries, "");
                            PieData data = new PieData(labels, dataSet);
                            dataSet.setColors(colors);
                            pieChartCloseStatus.setData(data);
                            pieChartCloseStatus.animateY(1000);

                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (error instanceof TimeoutError) {
                            Snackbar.make(coordinatorLayout, "Timeout error, please try again later.", Snackbar.LENGTH_LONG).show();

                        } else {
                            Snackbar.make(coordinatorLayout, "Error, please contact administrator.", Snackbar.LENGTH_LONG).show();
                        }

                    }
                });

        // Adding request to request queue
        jsonArrayReq.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonArrayReq);

    }

    /**
     * Fills the actions-by-status pie chart from DashBoardType=4, using the same four fixed
     * colours in the same order as the close-status chart.
     */
    private void getActionsByStatus(){

        String url = serviceURL + "/Home/GetDashBoardInfo?" + "DashBoardType=4&Token=" + LoggedUser.get("Token");

        JsonArrayRequest jsonArrayReq = new JsonArrayRequest(
                Request.Method.POST, url, null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {

                        Log.d("CheckURL", response.toString());
                        if (!response.toString().equals("[]")) {

                            PieChart pieChartActionsByStatus = getView().findViewById(R.id.pieChartActionsByStatus);

                            ArrayList<Entry> entries = new ArrayList<>();
                            ArrayList<String> labels = new ArrayList<String>();

                            // As in getCloseStatus, colours follow element order, not the status
                            // each element names.
                            int[] colors = new int[4];

                            try {

                                for (int index = 0; index < response.length(); index++) {
                                    JSONObject object = response.getJSONObject(index);

                                    entries.add(new Entry((float)object.getDouble("Value"), index));
                                    labels.add(object.getString("SubCategory"));

                                }

                                colors[0] = Color.parseColor("#ec0900");
                                colors[1] = Color.parseColor("#0ca950");
                                colors[2] = Color.parseColor("#096cc1");
                                colors[3] = Color.parseColor("#f8c400");

                            } catch (JSONException e) {

                                e.printStackTrace();

                            }

                            PieDataSet dataSet = new PieDataSet(entries, "");
                            PieData data = new PieData(labels, dataSet);
                            dataSet.setColors(colors);
                            pieChartActionsByStatus.setData(data);
                            pieChartActionsByStatus.animateY(1000);

                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (error instanceof TimeoutError) {
                            Snackbar.make(coordinatorLayout, "Timeout error, please try again later.", Snackbar.LENGTH_LONG).show();

                        } else {
                            Snackbar.make(coordinatorLayout, "Error, please contact administrator.", Snackbar.LENGTH_LONG).show();
                        }

                    }
                });

        // Adding request to request queue
        jsonArrayReq.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonArrayReq);

    }

    private void getIncidentSummary() {

        String url = serviceURL + "/Home/GetDashBoardInfo?" + "DashBoardType=5&Token=" + LoggedUser.get("Token");

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("CheckURL", response.toString());

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (error instanceof TimeoutError) {
                            Snackbar.make(coordinatorLayout, "Timeout error, please try again later.", Snackbar.LENGTH_LONG).show();

                        } else {
                            Snackbar.make(coordinatorLayout, "Error, please contact administrator.", Snackbar.LENGTH_LONG).show();
                        }

                    }
                });

        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq);

    }

    /**
     * Fills the degree-of-risks bubble chart from DashBoardType=6. Each kept element becomes a
     * bubble whose x position comes from its risk rating name, its y value from YAxisValue and its
     * size from RecordCount.
     */
    private void getDegreeOfRisks(){

        String url = serviceURL + "/Home/GetDashBoardInfo?" + "DashBoardType=6&Token=" + LoggedUser.get("Token");

        JsonArrayRequest jsonArrayReq = new JsonArrayRequest(
                Request.Method.POST, url, null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {

                        Log.d("CheckURL", response.toString());
                        if (!response.toString().equals("[]")) {

                            BubbleChart bubbleChartDegreeOfRisks = getView().findViewById(R.id.bubbleChartDegreeOfRisks);

                            ArrayList<BubbleEntry> entries = new ArrayList<BubbleEntry>();
                            ArrayList<String> labels = new ArrayList<String>();

                            int[] colors = new int[5];

                            try {

                                for (int index = 0; index < response.length(); index++) {

                                    JSONObject object = response.getJSONObject(index);
                                    // Elements whose XAxisValue is 0 are left out and add neither
                                    // a bubble nor a label. Note that the x position itself comes
                                    // from the XAxis name, not from this field.
                                    if (object.getInt("XAxisValue") != 0) {

                                        // Example: {XAxis "High", XAxisValue 4, YAxisValue 2,
                                        // RecordCount 3} becomes a bubble at x index 4 with value
                                        // 2 and size 3. An XAxis name that getXInt does not know
                                        // lands at x index 0.
                                        entries.add(new BubbleEntry(getXInt(object.getString("XAxis")), object.getInt("YAxisValue"), object.getInt("RecordCount")));
                                        // Labels are added in response order, one for each kept
                                        // element.
                                        labels.add(object.getString("XAxis"));

                                    }

                                }

                                colors[0] = Color.parseColor("#f8c400");
                                colors[1] = Color.parseColor("#f8c400");
                                colors[2] = Color.parseColor("#f8c400");
                                colors[3] = Color.parseColor("#f8c400");
                                colors[4] = Color.parseColor("#f8c400");

                            } catch (JSONException e) {

                                e.printStackTrace();

                            }

                            BubbleDataSet dataSet = new BubbleDataSet(entries, "");
                            BubbleData data = new BubbleData(labels, dataSet);
                            bubbleChartDegreeOfRisks.setData(data);
                            bubbleChartDegreeOfRisks.animateY(1000);

                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (error instanceof TimeoutError) {
                            Snackbar.make(coordinatorLayout, "Timeout error, please try again later.", Snackbar.LENGTH_LONG).show();

                        } else {
                            Snackbar.make(coordinatorLayout, "Error, please contact administrator.", Snackbar.LENGTH_LONG).show();
                        }

                    }
                });

        // Adding request to request queue
        jsonArrayReq.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonArrayReq);

    }

    /**
     * Fills the incident-type bar chart from DashBoardType=7. Bars are labelled by each element's
     * Name field and all drawn in one blue.
     */
    private void getIncidentTypeBarChart(){

        String url = serviceURL + "/Home/GetDashBoardInfo?" + "DashBoardType=7&Token=" + LoggedUser.get("Token");

        JsonArrayRequest jsonArrayReq = new JsonArrayRequest(
                Request.Method.POST, url, null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {

                        Log.d("CheckURL", response.toString());
                        if (!response.toString().equals("[]")) {

                            BarChart barChartIncidentType = getView().findViewById(R.id.barChartIncidentType);

                            ArrayList<BarEntry> entries = new ArrayList<>();
                            ArrayList<String> labels = new ArrayList<String>();

                            int[] colors = new int[response.length()];

                            try {

                                for (int index = 0; index < response.length(); index++) {

                                    JSONObject object = response.getJSONObject(index);
                                    // As with the pie charts, the loop index is the bar's x index,
                                    // so bar i sits under labels[i].
                                    entries.add(new BarEntry((float)object.getDouble("Value"), index));
                                    labels.add(object.getString("Name"));
                                    colors[index] = Color.parseColor("#096cc1");

                                }

                            } catch (JSONException e) {

                                e.printStackTrace();

                            }

                            BarDataSet dataSet = new BarDataSet(entries, "");
                            BarData data = new BarData(labels, dataSet);
                            dataSet.setColors(colors);
                            barChartIncidentType.setData(data);
                            barChartIncidentType.animateY(1000);

                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (error instanceof TimeoutError) {
                            Snackbar.make(coordinatorLayout, "Timeout error, please try again later.", Snackbar.LENGTH_LONG).show();

                        } else {
                            Snackbar.make(coordinatorLayout, "Error, please contact administrator.", Snackbar.LENGTH_LONG).show();
                        }

                    }
                });

        // Adding request to request queue
        jsonArrayReq.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonArrayReq);

    }

    /**
     * Fills the risk rating bar chart from DashBoardType=8.
     */
    private void getRiskRatingType(){

        String url = serviceURL + "/Home/GetDashBoardInfo?" + "DashBoardType=8&Token=" + LoggedUser.get("Token");

        JsonArrayRequest jsonArrayReq = new JsonArrayRequest(
                Request.Method.POST, url, null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {

                        Log.d("CheckURL", response.toString());
                        // Parsing matches getIncidentTypeBarChart field for field; only the
                        // endpoint type and the target chart differ.
                        if (!response.toString().equals("[]")) {

                            BarChart barChartRiskRatingType = getView().findViewById(R.id.barChartRiskRatingType);

                            ArrayList<BarEntry> entries = new ArrayList<>();
                            ArrayList<String> labels = new ArrayList<String>();

                            int[] colors = new int[response.length()];

                            try {

                                for (int index = 0; index < response.length(); index++) {

                                    JSONObject object = response.getJSONObject(index);
                                    entries.add(new BarEntry((float)object.getDouble("Value"), index));
                                    labels.add(object.getString("Name"));
                                    colors[index] = Color.parseColor("#096cc1");

                                }

                            } catch (JSONException e) {

                                e.printStackTrace();

                            }

                            BarDataSet dataSet = new BarDataSet(entries, "");
                            BarData data = new BarData(labels, dataSet);
                            dataSet.setColors(colors);
                            barChartRiskRatingType.setData(data);
                            barChartRiskRatingType.animateY(1000);

                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (error instanceof TimeoutError) {
                            Snackbar.make(coordinatorLayout, "Timeout error, please try again later.", Snackbar.LENGTH_LONG).show();

                        } else {
                            Snackbar.make(coordinatorLayout, "Error, please contact administrator.", Snackbar.LENGTH_LONG).show();
                        }

                    }
                });

        // Adding request to request queue
        jsonArrayReq.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.InitialTimeOut), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonArrayReq);

    }

    /**
     * Most items open another activity with FLAG_ACTIVITY_CLEAR_TOP. When that activity is already
     * in the task, the flag clears the activities above it instead of stacking another copy on
     * top.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_home) {

            Intent intent = new Intent(getContext().getApplicationContext(), Home_Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        } else if (id == R.id.nav_incidentregister) {

            Intent intent = new Intent(getContext().getApplicationContext(), MultipleRegisters_Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        } else if (id == R.id.nav_newincident) {

            session.setIncidentTypeId(String.valueOf(0)); //No Incident Type ID

            // A new incident is opened with IncidentId "0", DataId 0 and IncidentActionId "-1",
            // all inside a bundle under the "DataSet" extra key. No CLEAR_TOP flag is added here.
            Intent intent = new Intent(getContext().getApplicationContext(), IncidentDetails_Activity.class);
            Bundle bundle = new Bundle();
            bundle.putString("IncidentId", "0");
            bundle.putInt("DataId", 0);
            bundle.putString("IncidentActionId", "-1");
            intent.putExtra("DataSet", bundle);
            startActivity(intent);

        } else if (id == R.id.nav_myincidents) {

            // My incidents, actions, approvals and reporting open only when IMSBroadcastReceiver
            // reports a connection. When offline, a click on them does nothing except close the
            // drawer below.
            if (IMSBroadcastReceiver.isConnected()) {

                Intent intent = new Intent(getContext().getApplicationContext(), MyIncident_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        } else if (id == R.id.nav_myactions) {

            if (IMSBroadcastReceiver.isConnected()){

                Intent intent = new Intent(getContext().getApplicationContext(), MyAction_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        } else if (id == R.id.nav_myapprovals) {

            if (IMSBroadcastReceiver.isConnected()) {

                Intent intent = new Intent(getContext().getApplicationContext(), MyPendingApproval_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        } else if (id == R.id.nav_myinvestigations) {

            // Unlike the online-only screens, investigations, support and settings open without a
            // connectivity check.
            Intent intent = new Intent(getContext().getApplicationContext(), MyInvestigation_Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        } else if (id == R.id.nav_reporting) {

            if (IMSBroadcastReceiver.isConnected()) {

                Intent intent = new Intent(getContext().getApplicationContext(), Report_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        } else if (id == R.id.nav_support) {

            Intent intent = new Intent(getContext().getApplicationContext(), Support_Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        } else if (id == R.id.nav_settings) {

            Intent intent = new Intent(getContext().getApplicationContext(), Settings_Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        }else if (id == R.id.nav_logout) {

            // Logging out is handed to SessionManager.logoutUser, and no activity is started from
            // here.
            session.logoutUser();

        }

        // Runs for every item, including offline clicks that started nothing. Returning true marks
        // the clicked item as selected.
        DrawerLayout drawer = getView().findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //Method to show loading dialog
    private void showPDialog() {

        // Each call creates a new dialog and replaces the reference, so every call must be paired
        // with hidePDialog or an earlier dialog stays on screen.
        pDialog = new ProgressDialog(getActivity());
        // Not cancelable, so back presses and outside touches do not close it. Only hidePDialog
        // does.
        pDialog.setCancelable(false);
        // Because the dialog cannot be cancelled, the user waits until the base request fails or
        // all seven chart requests have finished.
        pDialog.setMessage("Loading, Please wait...");
        pDialog.show();
    }

    //Method to hide loading dialog
    private void hidePDialog() {

        // The null check and reset make any second call do nothing. This matters because both the
        // base request's error handler and the chart counter in loadCharts can reach this method.
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    //Option menu -- START
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }
    //Option menu -- END

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Every connectivity change, whether online or offline, ends with the host activity being
        // restarted once the Snackbar is dismissed.
        showSnack(isConnected);
    }

    private void restartActivity() {

        // Relaunches the host with its original intent and finishes the current instance, so the
        // screen is built again and its dashboard requests run again.
        startActivity(getActivity().getIntent());
        getActivity().finish();
    }

    private void showSnack(boolean isConnected){

        // Both states lead to the same restart; only the message text differs.
        String message = isConnected ? "Connected to internet, you are working online." : "No internet connection, you are working offline.";

        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);

        // onDismissed fires however the Snackbar ended, whether it timed out, was swiped away or
        // was replaced by another, so any of these restarts the activity.
        snackbar.setCallback(new Snackbar.Callback(){

            @Override
            public void onDismissed(Snackbar snackbar, int event) {

                restartActivity();
            }

        });

        snackbar.show();

    }

    @Override
    public void onResume() {

        // Called on every resume, so this fragment's registration with AppController is renewed
        // each time the screen comes back to the foreground.
        AppController.getInstance().setConnectivityListener(this);
        super.onResume();
    }

    // Maps a risk rating name to its position on the bubble chart's x axis
    private int getXInt(String value){

        // The String switch matches exactly and is case-sensitive, so "high" or " High" falls
        // through to 0. Moderate and Medium are separate steps, which gives five positions from 1
        // to 5, and 0 stands for an unknown rating.
        switch (value){

            case "Low": return 1;
            case "Moderate": return 2;
            case "Medium": return 3;
            case "High": return 4;
            case "Extreme": return 5;

        }

        return 0;
    }

}
