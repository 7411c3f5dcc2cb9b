package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.SelectListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-select list with a text filter. Selection is kept both in each item's selected flag and in
 * lisSelectedIds.
 */
public class MultiChoiceSpinnerRecycleAdapter extends RecyclerView.Adapter<MultiChoiceSpinnerRecycleAdapter.MultiChoiceSpinnerViewHolder> implements Filterable
{
    private List<SelectListItem> arrayList;
    private List<String> lisSelectedIds;
    private List<SelectListItem> mOriginalValues; // Original Values

    /**
     * Provide a suitable constructor (depends on the kind of dataset)
     *
     * @param arrayList
     */
    public MultiChoiceSpinnerRecycleAdapter(List<SelectListItem> arrayList, List<String> lisSelectedIds)
    {
        // Both lists are kept by reference. Clicks change the caller's item flags and the caller's
        // lisSelectedIds directly.
        this.arrayList = arrayList;
        this.lisSelectedIds = lisSelectedIds;
    }

    /**
     * Callback invoked by the layout manager to create a new MultiChoiceSpinnerViewHolder
     * which represents an item and should be updated with the content
     * of the dataset at the given position.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new MultiChoiceSpinnerViewHolder that holds a View of the given view type.
     */
    @Override
    public MultiChoiceSpinnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        CheckedTextView ctv = (CheckedTextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_choice_listitem, parent, false);
        return new MultiChoiceSpinnerViewHolder(ctv);
    }

    /**
     * Callback invoked by the layout manager to replace the contents of the
     * MultiChoiceSpinnerViewHolder's View with the element from the dataset at the given position
     *
     * @param holder   The MultiChoiceSpinnerViewHolder which should be updated to represent
     *                 the contents of the item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(MultiChoiceSpinnerViewHolder holder, final int position)
    {
        SelectListItem item = this.arrayList.get(position);
        holder.textView.setText(item.getText());
        holder.textView.setTag(item.getValue());

        // Both branches must set the check and the typeface because holders are recycled. A row
        // left unset would show a previous item's state.
        if (item.isSelected()) //Use selected flag to set following properties
        {
            holder.textView.setChecked(true);
            holder.textView.setTypeface(null, Typeface.BOLD);
        }
        else
        {
            holder.textView.setChecked(false);
            holder.textView.setTypeface(null, Typeface.NORMAL);
        }
        holder.textView.setOnClickListener(new View.OnClickListener()
        {
            // position is captured at bind time. Every change calls notifyDataSetChanged, so rows
            // are rebound and the index matches the current arrayList.
            @Override
            public void onClick(View v)
            {
                //Get memory location for the clicked position
                SelectListItem selected_item = arrayList.get(position);
                // Read once: the loop flips the clicked item itself before it reaches later
                // entries with the same value.
                final boolean wasSelected = selected_item.isSelected();

                //Match arraylist item value with adapter list and reverse status
                for (int i = 0; i < arrayList.size(); i++)
                {
                    // Items are matched by value, not by identity, so every entry sharing the
                    // clicked value is toggled.
                    if (selected_item.getValue().equals(arrayList.get(i).getValue()))
                    {
                        //Use flag to check select/unselect
                        if (wasSelected) {arrayList.get(i).setSelected(false);}
                        else {arrayList.get(i).setSelected(true);}
                    }
                }

                //Get item selected value and add to list of selected values
                String item_id = arrayList.get(position).getValue();
                // An id is added once when its item is checked, and removed when it is unchecked.
                if (wasSelected)
                {
                    lisSelectedIds.remove(item_id);
                }
                else if (!lisSelectedIds.contains(item_id))
                {
                    lisSelectedIds.add(item_id);
                }
                // A full refresh redraws every row that shares the toggled value.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getSelectedValues()
    {
        return lisSelectedIds;
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {return this.arrayList == null ? 0 : this.arrayList.size();}

    /**
     * Filters the items by text, ignoring case.
     */
    @Override
    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                // Filter runs this on a worker thread. publishResults runs on the main thread.
                FilterResults results = new FilterResults();
                final List<SelectListItem> list = new ArrayList<>();
                // The first filter saves the full list. Later filters search that saved list. It
                // holds the same item objects, so selection flags survive filtering.
                if (mOriginalValues == null) // saves the original data in mOriginalValues
                    mOriginalValues = new ArrayList<>(arrayList);

                // A null or empty query restores every item, and arrayList then becomes the saved
                // list itself.
                if (constraint == null || constraint.length() == 0)
                {
                    // set the Original result to return
                    results.count = mOriginalValues.size();
                    results.values = mOriginalValues;
                }
                else
                {
                    // This is a case-insensitive substring match using the default locale. For
                    // example, "fire" matches "Bushfire".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < mOriginalValues.size(); i++)
                    {
                        String title = mOriginalValues.get(i).getText();
                        if (title.toLowerCase().contains(constraint.toString()))
                            list.add(mOriginalValues.get(i));
                        else
                            list.remove(mOriginalValues.get(i)); // if not match while filtering remove that item from the list
                    }
                    // set the Filtered result to return
                    results.count = list.size();
                    results.values = list;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Replaces the shown list. Positions captured by earlier binds refer to the old
                // list until the rebind completes.
                arrayList = (List<SelectListItem>) results.values; // has the filtered values
                notifyDataSetChanged();  // notifies the data with new filtered values
            }
        };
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
        // The id equals the position, so it shifts when filtering changes the list.
        return position;
    }


    public static class MultiChoiceSpinnerViewHolder extends RecyclerView.ViewHolder
    {
        // each data item is just a string in this case
        public CheckedTextView textView;
        public MultiChoiceSpinnerViewHolder(CheckedTextView v)
        {
            super(v);
            textView = v;
        }
    }
}
