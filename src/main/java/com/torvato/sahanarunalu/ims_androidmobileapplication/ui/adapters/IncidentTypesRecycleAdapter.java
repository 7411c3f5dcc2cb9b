package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.SelectListItem;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.IncidentDetails_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;

import java.util.List;

/**
 * Single-choice list of incident types. Tapping a type opens IncidentDetails_Activity to add a new
 * incident of that type.
 */
public class IncidentTypesRecycleAdapter extends RecyclerView.Adapter<IncidentTypesRecycleAdapter.IncidentTypesViewHolder>
{
    private List<SelectListItem> lisIncidentTypes;

    /**
     * Provide a suitable constructor (depends on the kind of dataset)
     *
     * @param lisIncidentTypes
     */
    public IncidentTypesRecycleAdapter(List<SelectListItem> lisIncidentTypes)
    {
        this.lisIncidentTypes = lisIncidentTypes;
    }

    /**
     * Callback invoked by the layout manager to create a new IncidentTypesViewHolder
     * which represents an item and should be updated with the content
     * of the dataset at the given position.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new IncidentTypesViewHolder that holds a View of the given view type.
     */
    @Override
    public IncidentTypesViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
    {
        CheckedTextView v = (CheckedTextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.single_choice_listitem, parent, false);
        return new IncidentTypesViewHolder(v);
    }

    /**
     * Callback invoked by the layout manager to replace the contents of the
     * IncidentTypesViewHolder's View with the element from the dataset at the given position
     *
     * @param holder   The IncidentTypesViewHolder which should be updated to represent
     *                 the contents of the item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(IncidentTypesViewHolder holder, final int position)
    {
        final SelectListItem itIncidentType = lisIncidentTypes.get(position);
        holder.textView.setText(itIncidentType.getText());
        holder.textView.setOnClickListener(new View.OnClickListener()
        {
            // Boolean.valueOf gives false for a missing or non-"true" IsOfflineUser. Such users
            // need a connection, and without one the tap is ignored.
            @Override
            public void onClick(View view)
            {
                //Offline users may add incidents without a network connection
                if(IMSBroadcastReceiver.isConnected() || Boolean.valueOf(new SessionManager(view.getContext()).getUserDetails().get("IsOfflineUser")))
                {
                    // The chosen type is passed through the session, not through the bundle.
                    new SessionManager(view.getContext()).setIncidentTypeId(itIncidentType.getValue());
                    Intent openIncident = new Intent(view.getContext(), IncidentDetails_Activity.class);
                    Bundle bundle = new Bundle();
                    // IncidentId and IncidentActionId are Strings while DataId is an int. Each key
                    // must keep its type, or a typed getter on the other side will not find it.
                    bundle.putString("IncidentId", "0");
                    bundle.putBoolean("IsAddnew", true);
                    bundle.putInt("DataId", 0);
                    bundle.putString("IncidentActionId", "-1");
                    bundle.putBoolean("UniqueIncident", true);
                    // The values are nested under the single "DataSet" extra, not added as
                    // top-level extras.
                    openIncident.putExtra("DataSet", bundle);
                    view.getContext().startActivity(openIncident);
                }
            }
        });
    }

    /**
     * Returns the stable ID for the item at <code>position</code>. If {@link #hasStableIds()}
     * would return false this method should return {@link RecyclerView#NO_ID}. The default
     * implementation of this method returns {@link RecyclerView#NO_ID}.
     *
     * @param position Adapter position to query
     * @return the stable ID of the item at position
     */
    @Override
    public long getItemId(int position)
    {
        // The id equals the position, so it changes whenever the list changes.
        return position;
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount()
    {
        // A null list shows as empty.
        return this.lisIncidentTypes == null ? 0 : this.lisIncidentTypes.size();
    }

    /**
     * Static, so it holds only the view and no adapter state.
     */
    public static class IncidentTypesViewHolder extends RecyclerView.ViewHolder
    {
        //Provide a reference to the views for each data item.
        public CheckedTextView textView;

        public IncidentTypesViewHolder(CheckedTextView v)
        {
            super(v);
            textView = v;
        }
    }
}
