/*
 * Shows one incident's actions as cards, each with its name, description, comment, date range,
 * status and percent-complete bar, read from string maps. Tapping a card opens the incident
 * details screen with the incident id, the action id and a 1-based position. The extras Bundle
 * passed in is shared by every card and filled in just before each launch. The logged-in user's
 * details are loaded when a row view is created, and the click handler reads them to block taps
 * while offline.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.IncidentDetails_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.daasuu.ahp.AnimateHorizontalProgressBar;

import java.util.ArrayList;
import java.util.HashMap;

public class IncidentActions_RecycleView_Adapter extends RecyclerView.Adapter<IncidentActions_RecycleView_Adapter.IncidentsViewHolder> {

    /**
     * Each map holds the keys read in onBindViewHolder: ActionName, Description, Comment,
     * StartDateString, EndDateString, ActionStatus, PercentCompleted and IncidentActionId.
     */
    private ArrayList<HashMap<String, String>> incidentList = new ArrayList<>();
    private String incidentId = "";
    private SessionManager session;
    private HashMap<String, String> LoggedUser;
    /**
     * The same Bundle is reused on every click, so each launch overwrites the keys written by the
     * one before.
     */
    private Bundle extras;

    public IncidentActions_RecycleView_Adapter(ArrayList<HashMap<String, String>> incidents, String incidentid, Bundle pgextras) {
        this.incidentList = incidents;
        this.incidentId = incidentid;
        this.extras = pgextras;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public IncidentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View actionview = LayoutInflater.from(parent.getContext()).inflate(R.layout.incidentactions_listitem_layout, parent, false);
        // RecyclerView always creates a holder before binding it, so LoggedUser is set before any
        // click listener can read it.
        session = new SessionManager(actionview.getContext());
        session.checkLogin();
        LoggedUser = session.getUserDetails();
        return new IncidentsViewHolder(actionview);
    }

    @Override
    public void onBindViewHolder(final IncidentsViewHolder incidentsViewHolder, final int position) {
        // The labels go through Html.fromHtml so the action name is shown in bold and the field
        // captions in black.
        incidentsViewHolder.actioname.setText(Html.fromHtml("Action: <b>" + incidentList.get(position).get("ActionName") + "</b>"));
        incidentsViewHolder.actiondescription.setText(Html.fromHtml("<font color=\"black\">Description: </font>" + incidentList.get(position).get("Description")));
        incidentsViewHolder.actioncomment.setText(Html.fromHtml("<font color=\"black\">Comment: </font>" + incidentList.get(position).get("Comment")));
        incidentsViewHolder.date.setText(incidentList.get(position).get("StartDateString") + " to " + incidentList.get(position).get("EndDateString"));
        incidentsViewHolder.actionstatus.setText(incidentList.get(position).get("ActionStatus"));
        // An empty PercentCompleted gives 0; otherwise the text is parsed, so "40" fills 40 of the
        // 100 steps set in the holder.
        incidentsViewHolder.progressbar.setProgress(incidentList.get(position).get("PercentCompleted").equals("") ? 0 : Integer.valueOf(incidentList.get(position).get("PercentCompleted")));
        incidentsViewHolder.actionprogress.setText(incidentList.get(position).get("PercentCompleted") + "%");

        incidentsViewHolder.mView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps do nothing while the receiver reports no connection, unless IsOfflineUser
                // parses to true; Boolean.valueOf gives false for any other text.
                if (IMSBroadcastReceiver.isConnected() == false && Boolean.valueOf(LoggedUser.get("IsOfflineUser")) == false) {
                    return;
                }
                final HashMap<String, String> incidentdetails = incidentList.get(position);
                Intent incidentintent = new Intent(v.getContext(), IncidentDetails_Activity.class);
                extras.putString("IncidentId", incidentId);
                extras.putString("IncidentActionId", incidentdetails.get("IncidentActionId"));
                // The index is 1-based, so the first row (position 0) is sent as 1.
                extras.putInt("ActionIndex", position+1);
                incidentintent.putExtra("DataSet", extras);
                v.getContext().startActivity(incidentintent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return incidentList.size();
    }

    public class IncidentsViewHolder extends RecyclerView.ViewHolder {
        private final View mView;
        private TextView actioname;
        private TextView actiondescription;
        private TextView actioncomment;
        private TextView date;
        private TextView actionstatus;
        private AnimateHorizontalProgressBar progressbar;
        private TextView actionprogress;

        IncidentsViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            actioname = itemView.findViewById(R.id.actioname);
            actiondescription = itemView.findViewById(R.id.actiondescription);
            actioncomment = itemView.findViewById(R.id.actioncomment);
            date = itemView.findViewById(R.id.date);
            actionstatus = itemView.findViewById(R.id.actionstatus);
            progressbar = itemView.findViewById(R.id.progressbar);
            // A maximum of 100 lets PercentCompleted be used directly as the progress value.
            progressbar.setMax(100);
            actionprogress  = itemView.findViewById(R.id.actionprogress);

        }
    }
}
