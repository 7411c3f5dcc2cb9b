/*
 * Shows SelectListItem entries as checkable rows in which tapping a row makes it the one selected
 * item, and offers a Filter that narrows the rows to those whose text contains the typed string,
 * ignoring case. arrayList is the list on screen, and filtering replaces it. mOriginalValues is a
 * copy of the full list, taken the first time filtering runs. A click clears the selection flags
 * in both lists, marks the matching items and stores the chosen value in strValue, which
 * getSelectedValue returns.
 */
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

public class SingleChoiceSpinnerRecycleAdapter extends RecyclerView.Adapter<SingleChoiceSpinnerRecycleAdapter.SingleChoiceSpinnerViewHolder> implements Filterable {
    /**
     * The rows on screen; after filtering, positions index into the filtered list rather than the
     * full one.
     */
    private List<SelectListItem> arrayList;
    /**
     * Null until the first filtering; the copy holds the same item objects as the list, so a
     * selection flag set through either list shows in both.
     */
    private List<SelectListItem> mOriginalValues;
    /**
     * Starts as the value passed to the constructor and changes only on a click; the constructor
     * does not mark any item as selected, so checked rows come only from each item's own flag.
     */
    private String strValue = "";
    public SingleChoiceSpinnerRecycleAdapter(List<SelectListItem> arrayList, String strValue)
    {
        this.arrayList = arrayList;
        this.strValue = strValue;
    }
    @Override
    public SingleChoiceSpinnerRecycleAdapter.SingleChoiceSpinnerViewHolder onCreateViewHolder(ViewGroup parent, int i)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_choice_listitem, parent, false);
        return new SingleChoiceSpinnerViewHolder((CheckedTextView) v);
    }
    @Override
    public void onBindViewHolder(SingleChoiceSpinnerRecycleAdapter.SingleChoiceSpinnerViewHolder singleChoiceSpinnerViewHolder, final int position)
    {
        // The checked state and bold text come from the item's flag, so each rebind redraws the
        // selection from the data.
        SelectListItem selectListItem = arrayList.get(position);
        singleChoiceSpinnerViewHolder.textView.setText(selectListItem.getText());
        singleChoiceSpinnerViewHolder.textView.setTag(selectListItem.getValue());
        if (selectListItem.isSelected())
        {
            singleChoiceSpinnerViewHolder.textView.setChecked(true);
            singleChoiceSpinnerViewHolder.textView.setTypeface(null, Typeface.BOLD);
        }
        else
        {
            singleChoiceSpinnerViewHolder.textView.setChecked(false);
            singleChoiceSpinnerViewHolder.textView.setTypeface(null, Typeface.NORMAL);
        }
        singleChoiceSpinnerViewHolder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured at this bind; the notifyDataSetChanged call below
                // rebinds every row, which gives each row a listener with a current position.
                SelectListItem selectListItem = arrayList.get(position);
                // Clears every visible flag first, so at most one visible item stays selected once
                // the clicked one is set below.
                for (int i =0; i < arrayList.size(); i++){
                    arrayList.get(i).setSelected(false);
                }
                // the filtered list may be shorter than the original one, so walk the whole original list
                if (mOriginalValues != null) {
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        mOriginalValues.get(i).setSelected(false);
                        // Matches by value, not by object, so if two original items share a value,
                        // both end up selected.
                        if (selectListItem.getValue().equals(mOriginalValues.get(i).getValue())) {
                            mOriginalValues.get(i).setSelected(true);
                        }
                    }
                }
                arrayList.get(position).setSelected(true);
                strValue = arrayList.get(position).getValue();
                // Rebinds all rows so the previously selected row loses its check mark and bold
                // text.
                notifyDataSetChanged();
            }
        });
    }
    public String getSelectedValue(){
        return  strValue;
    }
    @Override
    public int getItemCount()
    {
        // A null list shows as zero rows instead of failing.
        return arrayList == null?0:arrayList.size();
    }
    public static class SingleChoiceSpinnerViewHolder extends RecyclerView.ViewHolder
    {
        public CheckedTextView textView;

        public SingleChoiceSpinnerViewHolder(CheckedTextView v)
        {
            super(v);
            textView = v;
        }
    }
    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // For an empty constraint this is mOriginalValues itself, so from then on both
                // fields point to one list object.
                arrayList = (List<SelectListItem>) results.values; // has the filtered values
                notifyDataSetChanged();  // notifies the data with new filtered values
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
                List<SelectListItem> FilteredArrList = new ArrayList<SelectListItem>();

                // The copy is taken only once, on the first filtering, while arrayList still holds
                // the full list; later filters always search this full copy.
                if (mOriginalValues == null) {
                    mOriginalValues = new ArrayList<SelectListItem>(arrayList); // saves the original data in mOriginalValues
                }

                /********
                 *
                 *  If constraint(CharSequence that is received) is null returns the mOriginalValues(Original) values
                 *  else does the Filtering and returns FilteredArrList(Filtered)
                 *
                 ********/
                if (constraint == null || constraint.length() == 0) {

                    // set the Original result to return
                    results.count = mOriginalValues.size();
                    results.values = mOriginalValues;
                } else {
                    // Lowercases once so the test below is case-insensitive, e.g. "Ab" matches the
                    // text "Cab".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        String data = mOriginalValues.get(i).getText();
                        if (data.toLowerCase().contains(constraint.toString())) {
                            FilteredArrList.add(mOriginalValues.get(i));
                        }
                        else{
                            FilteredArrList.remove(mOriginalValues.get(i));
                        }
                    }
                    // set the Filtered result to return
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }
                return results;
            }
        };
    }
    @Override
    public long getItemId(int position) {
        // The id is just the row index, so it changes when filtering reorders or shortens the
        // list.
        return position;
    }
}
