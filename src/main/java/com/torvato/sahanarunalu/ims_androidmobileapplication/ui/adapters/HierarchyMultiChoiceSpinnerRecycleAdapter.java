package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.HierarchySelectListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists hierarchy items as checkable rows and filters them by property name. The check state lives
 * on each item, and the guid ids of tapped items are collected in the id list passed in.
 */
public class HierarchyMultiChoiceSpinnerRecycleAdapter extends RecyclerView.Adapter<HierarchyMultiChoiceSpinnerRecycleAdapter.HierarchyMultiChoiceSpinnerViewHolder> implements Filterable {

    private List<HierarchySelectListItem> arrayList;
    private List<String> lisSelectedIds;
    /**
     * Snapshot of the full list, taken on the first filter call and null until then; arrayList is
     * whatever is currently displayed.
     */
    private List<HierarchySelectListItem> mOriginalValues;

    public HierarchyMultiChoiceSpinnerRecycleAdapter(List<HierarchySelectListItem> arrayList,List<String> lisSelectedIds)
    {
        // Both lists are kept by reference, so the caller sees selection changes and added ids.
        this.arrayList = arrayList;
        this.lisSelectedIds = lisSelectedIds;
    }

    @Override
    public HierarchyMultiChoiceSpinnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.hierarchy_multi_choice_listitem, parent, false);
        return new HierarchyMultiChoiceSpinnerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final HierarchyMultiChoiceSpinnerViewHolder holder, final int position) {

        final HierarchySelectListItem item = arrayList.get(position);

        // For example, name "North" at level 2 shows "North (2)".
        holder.tvName.setText(item.getPropertyName()+" ("+item.getHierarchyNodeLevel()+")");
        holder.tvName.setTag(item.getPropertyGuidId());
        holder.tvDescription.setText(item.getDescription());

        // Both branches set the state because holders are recycled; a reused row would otherwise
        // keep its old check mark.
        if (item.isSelected()) {
            holder.tvName.setChecked(true);
        } else {
            holder.tvName.setChecked(false);
        }


        holder.lilParent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final HierarchySelectListItem clickedItem = arrayList.get(position);
                // state before the toggle, so shared or duplicate items all flip the same way
                final boolean wasSelected = clickedItem.isSelected();

                for(int i=0;i<arrayList.size();i++) {
                    if (clickedItem.getPropertyGuidId().equals(arrayList.get(i).getPropertyGuidId())) {

                        if (wasSelected) {
                            arrayList.get(i).setSelected(false);
                        } else {
                            arrayList.get(i).setSelected(true);
                        }

                    }

                    // Uses the same index as arrayList, bounded by the snapshot size. Filtered
                    // entries are the same objects as in the snapshot, so the flag set above
                    // already shows there.
                    if (mOriginalValues != null &&  mOriginalValues.size()> i) {
                        if (clickedItem.getPropertyGuidId().equals(mOriginalValues.get(i).getPropertyGuidId())) {
                            if (wasSelected) {
                                mOriginalValues.get(i).setSelected(false);
                            } else {
                                mOriginalValues.get(i).setSelected(true);
                            }
                        }
                    }
                }

                final String guidItem = arrayList.get(position).getPropertyGuidId();
                // Added only if absent, so repeated taps on one item record it once, and removed
                // when the item is unchecked.
                if(wasSelected)
                    lisSelectedIds.remove(guidItem);
                else if(!lisSelectedIds.contains(guidItem))
                    lisSelectedIds.add(guidItem);

                // A full refresh is needed because every row sharing the guid may have changed.
                HierarchyMultiChoiceSpinnerRecycleAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public List<String> getSelectedValues() {
        // Returns the live list, not a copy.
        return lisSelectedIds;
    }

    @Override
    public int getItemCount() {
        return (null != arrayList ? arrayList.size() : 0);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();  //create a results objects
                final List<HierarchySelectListItem> results = new ArrayList<>();  //create a list to store filtered values

                // Taken once, so every later search runs over the full set, not the previous
                // result. The copy shares item objects, so check flags stay in sync.
                if (mOriginalValues == null)
                    mOriginalValues = new ArrayList<>(arrayList); //save the original data

                // A null or empty constraint restores the full snapshot.
                if (constraint != null && constraint.length() != 0) {        //if a non-empty constraint(search criteria/string) is passed in

                    // The match is a case-insensitive substring, e.g. "nor" matches "North Area".
                    constraint = constraint.toString().toLowerCase();   //make the criteria(search string) toLowerCase()

                    for (int i = 0; i < mOriginalValues.size(); i++) {  //for loop through the original data
                        final String data = mOriginalValues.get(i).getPropertyName().toLowerCase();  //make the data to search criteria to data in toLowerCase()

                        if (data.contains(constraint.toString())) {         //if the data has the search criteria
                            results.add(mOriginalValues.get(i)); //add it to the list of results to display
                        }else{
                            results.remove(mOriginalValues.get(i));
                        }
                    }
                    filterResults.count = results.size();  //set the count of result list
                    filterResults.values = results;        //set the result list
                } else {
                    filterResults.count = mOriginalValues.size();  //set the count of result list
                    // The snapshot list itself is returned, so after clearing the search,
                    // arrayList and mOriginalValues are one list.
                    filterResults.values = mOriginalValues;        //set the result list
                }
                return filterResults;                          //return the results in filterResults(Filter Result)
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                arrayList = (List<HierarchySelectListItem>) results.values;  //set the items list with the value of filtered results(new items list)
                notifyDataSetChanged();  //notify there is a change to the list
            }
        };
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever the filter changes the list.
        return position;
    }


    public static class HierarchyMultiChoiceSpinnerViewHolder extends RecyclerView.ViewHolder {
        public LinearLayoutCompat lilParent;
        public CheckedTextView tvName;
        public AppCompatTextView tvDescription;


        public HierarchyMultiChoiceSpinnerViewHolder(View itemView) {
            super(itemView);

            lilParent = itemView.findViewById(R.id.lilParent);
            tvName = itemView.findViewById(R.id.tvSingleTextView);
            tvDescription = itemView.findViewById(R.id.tvDesTextView);
        }
    }
}
