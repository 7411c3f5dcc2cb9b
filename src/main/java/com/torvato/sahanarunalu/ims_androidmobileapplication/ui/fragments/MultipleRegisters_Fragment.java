/*
 * Shows a paged list of incident registers in a RecyclerView, loaded by POST requests through
 * Volley. A caller must first call performGetEntityRegisterGridData with the service URL, a JSON
 * body holding "Page" and "PageSize", and a CoordinatorLayout. That call stores them so
 * swipe-to-refresh and scrolling can fetch more pages later. Each response is parsed with Gson
 * into rows of column name and value pairs. Only the incident columns listed as keys are copied
 * into one map per row, and these maps feed the adapter. Page 1 replaces the list and the adapter,
 * later pages are appended, and alPageRequests records which pages were already asked for, so
 * repeated scroll events do not fetch the same page twice.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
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
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.GetEntityRegisterGridData;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.IncidentRegisterPair;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.RegisterType;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters.MultipleRegisters_RecycleView_Adapter;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MultipleRegisters_Fragment extends Fragment{
    //Static Data
    private static final String TAB_INDEX = "Index";
    private static final String TAB_REGISTERDETAILS = "RegisterDetails";
    //Keys for incident register
    private final String INCIDENT_ID = "IncidentId";
    private final String INCIDENT_CODE = "IncidentCode";
    private final String INCIDENT_TITLE = "IncidentTitle";
    private final String INCIDENT_DESCRIPTION = "IncidentDescription";
    private final String INCIDENT_PRIORITY_NAME = "IncidentPriorityName";
    private final String INCIDENT_COLOR_CODE = "IncidentPriorityColor";
    private final String INCIDENT_SEVERITY_COLOR_CODE = "IncidentSeverityColor";
    private final String INCIDENT_TYPE_ID = "IncidentTypeId";
    private final String INCIDENT_REPORTED_DATE = "IncidentReportedDateTimeString";
    //General Values
    private CoordinatorLayout coordinatorLayout;
    private SwipeRefreshLayout srlRefresh;
    private RecyclerView rv;
    private LinearLayoutManager llManager;
    /**
     * Total number of records reported by the last response; the scroll listener compares it with
     * pageIndex to decide whether more pages remain.
     */
    private int recordCount = 0;
    /**
     * The next page to fetch. It is raised by one after a non-empty response, so after page 1
     * arrives it is 2.
     */
    private int pageIndex = 1;
    private int pageSize = 10;
    private MultipleRegisters_RecycleView_Adapter adapter;
    private ArrayList<HashMap<String, String>> alRegisters;
    private ProgressDialog pDialog;
    /**
     * Created in onCreateView, so performGetEntityRegisterGridData can only be called after the
     * view exists.
     */
    private ArrayList<Integer> alPageRequests;

    private String serviceURL;
    private JSONObject postJSON;

    /**
     * The register type is stored in the arguments as a Gson JSON string, because a Bundle holds
     * strings but not arbitrary objects.
     */
    public static MultipleRegisters_Fragment newInstance(int index, RegisterType rtRegisterType) {
        MultipleRegisters_Fragment fragment = new MultipleRegisters_Fragment();

        Bundle args = new Bundle();
        args.putInt(TAB_INDEX, index);
        args.putString(TAB_REGISTERDETAILS, new Gson().toJson(rtRegisterType));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View multipleRegistersFragmentLayout = inflater.inflate(R.layout.multipleregisters_fragment_layout,
                container, false);

        llManager = new LinearLayoutManager(getActivity());
        srlRefresh = multipleRegistersFragmentLayout.findViewById(R.id.srlRefresh);
        srlRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline, a pull to refresh does nothing. Before performGetEntityRegisterGridData
                // has run, postJSON is null, so put throws and lands in the catch, which shows the
                // error Snackbar.
                if (IMSBroadcastReceiver.isConnected()) {
                    try {
                        srlRefresh.setRefreshing(false);
                        // Page 1 always passes the duplicate check in
                        // performGetEntityRegisterGridData, so a refresh always reloads from the
                        // first page.
                        pageIndex = 1;
                        postJSON.put("Page", pageIndex);
                        performGetEntityRegisterGridData(serviceURL, postJSON, coordinatorLayout);
                    } catch (Exception ex) {
                        Snackbar
                                .make(coordinatorLayout, "Error, please contact administrator.", Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        alPageRequests = new ArrayList<Integer>();
        rv = multipleRegistersFragmentLayout.findViewById(R.id.rv);
        rv.setLayoutManager(llManager);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerview, int newState) {
                super.onScrollStateChanged(recyclerview, newState);
                if (IMSBroadcastReceiver.isConnected()) {
                    try {
                        // onScrollStateChanged fires on every scroll state change, so one swipe
                        // can reach this code several times; alPageRequests keeps that from
                        // repeating a request.
                        int totalItemCount = llManager.getItemCount();
                        int lastVisibleItem = llManager.findLastVisibleItemPosition();

                        // Fetches only when the last row is visible and more records remain. With
                        // recordCount 25 and pageSize 10, pageIndex 3 gives 35 > 30, so page 3 is
                        // requested; after it arrives pageIndex is 4, and 35 > 40 stops further
                        // requests.
                        if (((recordCount + pageSize) > (pageIndex * pageSize)) && (lastVisibleItem == (totalItemCount - 1))) {
                            postJSON.put("Page", pageIndex);
                            performGetEntityRegisterGridData(serviceURL, postJSON, coordinatorLayout);
                        }
                    } catch (Exception ex) {
                        Snackbar
                                .make(coordinatorLayout, "Error, please contact administrator.", Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
        return multipleRegistersFragmentLayout;
    }

    public void performGetEntityRegisterGridData(String serviceURL, JSONObject postJSON, CoordinatorLayout coordinatorLayout) throws Exception {
        this.serviceURL = serviceURL;
        this.postJSON = postJSON;
        this.coordinatorLayout = coordinatorLayout;

        //Getting the page index and then comparing it with already stored ones
        pageIndex = postJSON.getInt("Page");
        pageSize = postJSON.getInt("PageSize");

        // Only request if it is not already fetched
        if (!alPageRequests.contains(pageIndex) || (pageIndex == 1)) {
            if (pageIndex == 1) {
                alPageRequests = new ArrayList<Integer>();
            }

            //Add page index to already request queue
            alPageRequests.add(pageIndex);
            GetEntityRegisterGridData(serviceURL, postJSON, coordinatorLayout);
        }
    }

    private void GetEntityRegisterGridData(String serviceURL, JSONObject postJSON, final CoordinatorLayout coordinatorLayout) throws Exception {
        // The progress dialog opened here is closed in both the success and the error listener.
        showPDialog();
        String url = serviceURL + "/Home/GetEntityRegisterGridData";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, postJSON,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        GetEntityRegisterGridData getEntityRegisterGridData =
                                new Gson().fromJson(response.toString(), GetEntityRegisterGridData.class);

                        recordCount = getEntityRegisterGridData.getRecordCount();

                        //If page index is one, clear out the last content
                        if (pageIndex == 1) {
                            alRegisters = new ArrayList<HashMap<String, String>>();
                        }

                        //If dataset is available (i.e. > 0) go ahead and add the dataset
                        if (getEntityRegisterGridData.getData().size() > 0) {
                            for (List<IncidentRegisterPair> irpData : getEntityRegisterGridData.getData()) {
                                HashMap<String, String> alIncidentRegisterValues = new HashMap<String, String>();
                                for (IncidentRegisterPair irpDataRow : irpData) {
                                    // Only the nine listed column names are kept and any other
                                    // column is dropped. If a row repeats a column, the later
                                    // value overwrites the earlier one.
                                    switch (irpDataRow.getColumnName()) {
                                        case INCIDENT_ID:
                                        case INCIDENT_CODE:
                                        case INCIDENT_TITLE:
                                        case INCIDENT_DESCRIPTION:
                                        case INCIDENT_PRIORITY_NAME:
                                        case INCIDENT_COLOR_CODE:
                                        case INCIDENT_SEVERITY_COLOR_CODE:
                                        case INCIDENT_TYPE_ID:
                                        case INCIDENT_REPORTED_DATE:
                                            alIncidentRegisterValues.put(irpDataRow.getColumnName(), irpDataRow.getColumnValue());
                                            break;
                                    }
                                }

                                alRegisters.add(alIncidentRegisterValues);
                            }

                            // A new adapter is created only for page 1; for later pages the
                            // existing adapter is just told that its data changed.
                            if (pageIndex == 1) {
                                adapter = new MultipleRegisters_RecycleView_Adapter(alRegisters);

                                if ( rv != null) {
                                    rv.setAdapter(adapter);
                                }
                            }

                            adapter.notifyDataSetChanged();
                            pageIndex++;
                        } else {
                            // An empty first page still installs an adapter over the empty list,
                            // so rows from an earlier load are cleared before the message appears.
                            if (pageIndex == 1) {
                                adapter = new MultipleRegisters_RecycleView_Adapter(alRegisters);

                                if (rv != null) {
                                    rv.setAdapter(adapter);
                                }

                                adapter.notifyDataSetChanged();
                                Snackbar
                                        .make(coordinatorLayout, "No incidents available.", Snackbar.LENGTH_LONG).show();

                            } else {
                                // An empty later page leaves pageIndex one below the page that was
                                // asked for.
                                pageIndex--;
                            }
                        }

                        hidePDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The page was not had: it stays the next to fetch, and may be asked for again.
                alPageRequests.remove(Integer.valueOf(pageIndex));
                hidePDialog();
                if (error instanceof TimeoutError) {
                    Snackbar
                            .make(coordinatorLayout, "Timeout error, please try again later.", Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar
                            .make(coordinatorLayout, "Error, please contact administrator.", Snackbar.LENGTH_LONG).show();
                }
            }
        });

        //Wait 12 seconds per attempt and retry once on timeout
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(12 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Volley runs both listeners on the main thread, so they can update the views and the
        // dialog directly.
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Each call creates a new dialog and overwrites pDialog, so hidePDialog dismisses only the
     * most recent one.
     */
    private void showPDialog() {
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading, Please wait...");
        pDialog.show();
    }

    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }
}
