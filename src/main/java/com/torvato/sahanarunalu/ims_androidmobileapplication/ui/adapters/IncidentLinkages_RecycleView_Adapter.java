/*
 * Shows linked entities as rows of a name and an underlined object name, and opens a row's link in
 * a viewer app when it is tapped. onCreateViewHolder loads the session, the logged user and the
 * service base URL into adapter fields. A tap stores the view's context and a request URL in
 * shared fields, and only then calls getLinkage, which reads both. Volley posts the request, and
 * its callbacks either start an ACTION_VIEW intent for the returned "Url" or show a toast. Because
 * these fields live on the adapter, each tap overwrites the values left by the previous one.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvato.sahanarunalu.ims_androidmobileapplication.AppController;
import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IncidentLinkages_RecycleView_Adapter extends RecyclerView.Adapter<IncidentLinkages_RecycleView_Adapter.IncidentsViewHolder> {
    /**
     * Each row map is read with the keys LinkName, ObjectName and LinkageId; the constructor
     * replaces this default list with the caller's list.
     */
    private ArrayList<HashMap<String, String>> incidentList = new ArrayList<HashMap<String, String>>();
    /**
     * Base address taken from the session's user settings under "ServiceURL"; the linkage path and
     * query are appended to it.
     */
    private String serviceURL = "";
    /**
     * Session user details; "GuestMode" is checked when a holder is created and "Token" is sent
     * with each linkage request.
     */
    private HashMap<String, String> LoggedUser;
    private ProgressDialog pDialog;
    private HashMap<String, String> UserSettings;
    private SessionManager session;
    /**
     * Written by the click handler just before getLinkage runs, so the request always uses the
     * most recently tapped row.
     */
    private String urlGetLinkage;
    /**
     * Taken from the tapped view; the response callbacks use it later for toasts and to start the
     * viewer activity.
     */
    private Context context;
    private Bundle extras;

    public IncidentLinkages_RecycleView_Adapter(ArrayList<HashMap<String, String>> incidentList, Bundle extras) {
        this.incidentList = incidentList;
        this.extras = extras;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public IncidentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.incidentlinkages_listitem_layout, parent, false);
        // The session must be set before the holder is built, because the IncidentsViewHolder
        // constructor reads session.getUserSettings().
        session = new SessionManager(v.getContext());
        LoggedUser = session.getUserDetails();
        String isGuest = LoggedUser.get("GuestMode");
        // GuestMode is compared as the text "true"; only in that case is checkLogin run on the
        // session.
        if (isGuest.equals("true")) {
            session.checkLogin();
        }
        UserSettings = session.getUserSettings();
        serviceURL = UserSettings.get("ServiceURL");
        return new IncidentsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final IncidentsViewHolder holder, final int position) {
        // The position is captured at bind time, and the click listener below reads the same row's
        // map through it.
        holder.linkagename.setText(incidentList.get(position).get("LinkName"));
        // Html.fromHtml turns the u markup into an underline span, so the object name looks like a
        // link.
        final String htmlDescription = "<u>" + incidentList.get(position).get("ObjectName") + "<u>";
        holder.linkagedescription.setText(Html.fromHtml(htmlDescription));
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap does something only while IMSBroadcastReceiver.isConnected() returns true;
                // when offline, nothing happens and no message is shown.
                if (IMSBroadcastReceiver.isConnected()) {
                    context = view.getContext();
                    // For example, serviceURL S, LinkageId 12 and Token T give
                    // S/Home/GetEntityLinkageDetails?id=12&Token=T.
                    urlGetLinkage = serviceURL + "/Home/GetEntityLinkageDetails?id=" + incidentList.get(position).get("LinkageId") + "&Token=" + LoggedUser.get("Token");
                    getLinkage();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return incidentList.size();
    }

    /**
     * A non-static inner class, so its constructor can read the adapter's session and write
     * serviceURL.
     */
    public class IncidentsViewHolder extends RecyclerView.ViewHolder {
        private final View mView;
        private TextView linkagename;
        private TextView linkagedescription;

        IncidentsViewHolder(View view) {
            super(view);
            mView = view;
            UserSettings = session.getUserSettings();
            serviceURL = UserSettings.get("ServiceURL");
            linkagename = view.findViewById(R.id.linkagename);
            linkagedescription = view.findViewById(R.id.linkagedescription);
        }
    }

    /**
     * Opens the linkage URL returned by the service.
     */
    private void getLinkage() {
        // The request body is null; the id and token reach the service only through the query
        // string of urlGetLinkage.
        JsonObjectRequest linkageRequest = new JsonObjectRequest(Request.Method.POST, urlGetLinkage, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("CheckURL", response.toString());
                        try {
                            // An empty JSON object counts as no linkage details and goes to the
                            // else branch.
                            if (!response.toString().equals("{}")) {
                                // getString throws JSONException when "Url" is absent, which leads
                                // to the catch block and the administrator message.
                                String redirectURL = response.getString("Url");
                                // A JSON null in "Url" comes back from getString as the text
                                // "null", which is why it is compared as a string here.
                                if (redirectURL.equals("null")) {
                                    Toast.makeText(context.getApplicationContext(),
                                            "No url to display.",
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Uri webpage = Uri.parse(redirectURL);
                                    Intent openlinkage = new Intent(Intent.ACTION_VIEW, webpage);
                                    // The view's context is used for startActivity, so the viewer
                                    // is launched from the screen that holds this list.
                                    context.startActivity(openlinkage);
                                }
                            } else {
                                hidePDialog();
                                Toast.makeText(context.getApplicationContext(),
                                        "There are no linkage details.",
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            hidePDialog();
                            Toast.makeText(context.getApplicationContext(),
                                    "Error, please contact administrator.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("CheckURL", error.toString());
                // A timeout gets its own message asking the user to try again; every other Volley
                // error gets the administrator message.
                if (error instanceof TimeoutError) {
                    //Time exceed
                    Toast.makeText(context.getApplicationContext(),
                            "Timeout error, please try again later.",
                            Toast.LENGTH_LONG).show();
                } else {
                    //General error message
                    Toast.makeText(context.getApplicationContext(),
                            "Error, please contact administrator.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        //Increase timeout timing
        linkageRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.InitialTimeOut),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is added to the application-wide queue, and Volley delivers the listener
        // callbacks on the main thread.
        AppController.getInstance().addToRequestQueue(linkageRequest);
    }

    //Show loader
    private void showPDialog() {
        pDialog = new ProgressDialog(context.getApplicationContext());
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading, Please wait...");
        pDialog.show();
    }

    //Hide loader
    private void hidePDialog() {
        // The null check makes this safe to call when no dialog was ever created, and clearing the
        // field means a second call does nothing.
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }
}
