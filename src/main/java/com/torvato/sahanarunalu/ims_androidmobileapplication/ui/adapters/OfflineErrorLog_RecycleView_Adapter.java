/*
 * Shows offline error log entries in a RecyclerView, each row giving an error message and an
 * object name. Creating a holder loads the session's user details and settings, and the holder's
 * constructor then reads the settings again through that session. Each row gets a click listener
 * whose body is empty, so taps have no effect.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

public class OfflineErrorLog_RecycleView_Adapter extends RecyclerView.Adapter<OfflineErrorLog_RecycleView_Adapter.IncidentsViewHolder>  {
    private Context context;
    private ArrayList<HashMap<String, String>> incidentList = new ArrayList<>();

    private HashMap<String, String> LoggedUser;
    private HashMap<String, String> UserSettings;

    private SessionManager session;

    private String uriGetMenuItems = "";
    private String serviceURL = "";
    private String incidentId = "";
    private String actionId = "";
    private int actionmenuid = 0;
    private String pref;
    private static SharedPreferences sharedPreferences;

    private static ArrayList<HashMap<String, String>> getAlMenuItems = new ArrayList<>();

    public class IncidentsViewHolder extends RecyclerView.ViewHolder {

        private TextView error;
        private TextView objectName;

        private final View mView;

        IncidentsViewHolder(View v) {
            super(v);
            mView = v;

            // Reads the adapter's session field, so session must be assigned before any holder is
            // constructed; onCreateViewHolder does this just before creating one.
            UserSettings = session.getUserSettings();
            serviceURL = UserSettings.get("ServiceURL");

            error = v.findViewById(R.id.error);
            objectName = v.findViewById(R.id.objectname);
        }
    }

    /**
     * Holds the caller's list itself rather than a copy, so the adapter shows whatever that list
     * contains at bind time.
     */
    public  OfflineErrorLog_RecycleView_Adapter(ArrayList<HashMap<String, String>> incidents) {
        this.incidentList = incidents;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }
    @Override
    public OfflineErrorLog_RecycleView_Adapter.IncidentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.offlineerrorlog_listitem_layout, parent, false);
        // Has to precede the holder construction below, whose constructor uses this session.
        session = new SessionManager(v.getContext());
        session.checkLogin();

        LoggedUser = session.getUserDetails();
        UserSettings = session.getUserSettings();
        serviceURL = UserSettings.get("ServiceURL");
        return new  OfflineErrorLog_RecycleView_Adapter.IncidentsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final  OfflineErrorLog_RecycleView_Adapter.IncidentsViewHolder holder, final int position) {

        // Item maps use the lowercase keys errormsg and objectname.
        holder.error.setText(incidentList.get(position).get("errormsg"));
        holder.objectName.setText(incidentList.get(position).get("objectname"));

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public int getItemCount() {
        // Follows the size of the caller's list, since that list is held directly.
        return incidentList.size();
    }



}
