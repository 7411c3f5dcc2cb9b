/*
 * Lists an incident's documents, showing each one's name, description and Url value as its type.
 * Tapping a row opens the document screen with the incident id, the three permission flags passed
 * in, the document id and a 1-based index. The session, user details and settings are loaded when
 * a row view is created. The holder constructor reads that session, so it must run after
 * onCreateViewHolder has set it. The caller's extras Bundle is shared by every row and refilled on
 * each tap.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.IncidentNewDocuments_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashMap;

public class IncidentDocuments_RecycleView_Adapter extends RecyclerView.Adapter<IncidentDocuments_RecycleView_Adapter.IncidentsViewHolder> {

    private ArrayList<HashMap<String, String>> incidentList = new ArrayList<>();
    private static ArrayList<HashMap<String, String>> getAlMenuItems = new ArrayList<>();
    private String uriGetMenuItems = "";
    private String serviceURL = "";
    private String incidentId = "";
    /**
     * Both maps come from SessionManager; LoggedUser must contain GuestMode, because its value is
     * compared with equals.
     */
    private HashMap<String, String> LoggedUser, UserSettings;
    private boolean isGuestMode = false;
    private SessionManager session;
    private boolean addPermission = false;
    private boolean editPermission = false;
    private boolean readOnlyPermission = false;
    private Bundle extras;
    private Context context;

    /**
     * The three flags are only stored here and passed on unchanged to the document screen.
     */
    public IncidentDocuments_RecycleView_Adapter(ArrayList<HashMap<String, String>> incidents, String incidentid, Bundle pgextras, boolean readPermission, boolean addPermissionFlag, boolean editPermissionFlag) {
        this.incidentList = incidents;
        this.incidentId = incidentid;
        this.extras = pgextras;
        this.readOnlyPermission = readPermission;
        this.addPermission = addPermissionFlag;
        this.editPermission = editPermissionFlag;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public IncidentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View documentview = LayoutInflater.from(parent.getContext()).inflate(R.layout.incidentdocuments_listitem_layout, parent, false);
        session = new SessionManager(documentview.getContext());
        LoggedUser = session.getUserDetails();
        // The login check runs only for guest sessions, where GuestMode is the string "true".
        if (LoggedUser.get("GuestMode").equals("true")) {
            session.checkLogin();
        }
        // ServiceURL is read from the settings again on each click and in each holder constructor,
        // so it always holds the latest stored value.
        UserSettings = session.getUserSettings();
        serviceURL = UserSettings.get("ServiceURL");
        if (LoggedUser.get("GuestMode").equals("true")) {
            isGuestMode = true;
        } else {
            isGuestMode = false;
        }
        return new IncidentsViewHolder(documentview);
    }

    @Override
    public void onBindViewHolder(final IncidentsViewHolder incidentsViewHolder, final int position) {

        incidentsViewHolder.documentname.setText(incidentList.get(position).get("Name"));
        incidentsViewHolder.documentdescription.setText(incidentList.get(position).get("Description"));
        // The Url field is shown under the "Type" label.
        incidentsViewHolder.documenttype.setText("Type: " + incidentList.get(position).get("Url"));

        incidentsViewHolder.mView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps are dropped while there is no connection, unless the user is marked as an
                // offline user.
                if (IMSBroadcastReceiver.isConnected() == false && Boolean.valueOf(LoggedUser.get("IsOfflineUser")) == false) {
                    return;
                }
                // The context is taken from the tapped view so that the activity starts from the
                // screen that hosts the list.
                context = v.getContext();
                UserSettings = session.getUserSettings();
                serviceURL = UserSettings.get("ServiceURL");
                final Intent incidentdocumentintent = new Intent(context, IncidentNewDocuments_Activity.class);
                extras.putString("IncidentId", incidentId);
                extras.putBoolean("readOnlyPermission", readOnlyPermission);
                extras.putBoolean("addPermission", addPermission);
                extras.putBoolean("editPermission", editPermission);
                extras.putString("Title", "Document");
                // DocumentId is stored as text and parsed to an int, so "57" is sent as 57.
                extras.putInt("DocumentId", Integer.valueOf(incidentList.get(position).get("DocumentId")));
                // The index is 1-based, so position 0 is sent as 1.
                extras.putInt("DocumentIndex", position + 1);
                incidentdocumentintent.putExtra("DataSet", extras);
                context.startActivity(incidentdocumentintent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return incidentList.size();
    }

    /**
     * This is a non-static inner class so its constructor can use the adapter's session and
     * settings fields.
     */
    public class IncidentsViewHolder extends RecyclerView.ViewHolder {
        private final View mView;
        private TextView documentname;
        private TextView documentdescription;
        private TextView documenttype;

        IncidentsViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            // This uses the session that onCreateViewHolder assigned just before it constructs the
            // holder; built any other way, the session would be null.
            UserSettings = session.getUserSettings();
            serviceURL = UserSettings.get("ServiceURL");
            documentname = itemView.findViewById(R.id.documentname);
            documentdescription = itemView.findViewById(R.id.documentdescription);
            documenttype = itemView.findViewById(R.id.documenttype);
        }
    }
}
