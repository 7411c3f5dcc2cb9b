/*
 * Lists support menu labels from a caller-supplied array, each with an icon chosen by its index
 * from 0 to 4. Tapping a row opens the support screen for that index: getting started, FAQ, report
 * an issue, contact support or suggestions. The icons and targets are fixed by index, so the order
 * of the label array must match them. Rows at index 5 or above show text, but no icon is set for
 * them and tapping them does nothing.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.FAQ_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Support_GetingStarted;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.support_ContactSupport;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.support_ReportAnIssue;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.support_Suggestions;

public class SupportActivity_RecycleView_Adapter extends RecyclerView.Adapter<SupportActivity_RecycleView_Adapter.IncidentsViewHolder> {

    /**
     * The five-slot default is replaced by the constructor argument, and the row count is that
     * array's length.
     */
    private String[] stArrayData = new String[5];
    public SupportActivity_RecycleView_Adapter(String[] stSupport){
        stArrayData = stSupport;
    }
    public class IncidentsViewHolder extends RecyclerView.ViewHolder {
        private TextView tvSupport;
        private ImageView ivSupport;
        /**
         * The row's root view; the click listener goes on the whole row, not on the text or image
         * alone.
         */
        private final View mView;

        IncidentsViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            tvSupport = itemView.findViewById(R.id.tvSupport);
            ivSupport = itemView.findViewById(R.id.ivSupportImage);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public IncidentsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.supportactivity_listitem_layout, viewGroup, false);
        return new IncidentsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final IncidentsViewHolder incidentsViewHolder, final int i) {
        incidentsViewHolder.tvSupport.setText(stArrayData[i]);

        // Only indexes 0 to 4 set an image; any other row keeps the image from the layout or from
        // an earlier bind of the recycled view.
        if(i == 0){
            incidentsViewHolder.ivSupport.setImageResource(R.drawable.ic_startsupport);
        }else if(i == 1){
            incidentsViewHolder.ivSupport.setImageResource(R.drawable.ic_faqsupport);
        }else if(i == 2){
            incidentsViewHolder.ivSupport.setImageResource(R.drawable.ic_bugsupport);
        }else if(i == 3){
            incidentsViewHolder.ivSupport.setImageResource(R.drawable.ic_contactsupport);
        }else if(i == 4){
            incidentsViewHolder.ivSupport.setImageResource(R.drawable.ic_suggetionssupport);
        }

        incidentsViewHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Reads the position at click time instead of using the bind-time index;
                    // RecyclerView gives NO_POSITION (-1) for an unbound holder, which matches no
                    // branch, so nothing opens.
                    int iPosition = incidentsViewHolder.getAdapterPosition();
                    if(iPosition == 0)
                    {
                        // The intent is built with the application context, but it is started from
                        // the view's own context.
                        Intent intGetingStarted = new Intent(v.getContext().getApplicationContext(), Support_GetingStarted.class);
                        v.getContext().startActivity(intGetingStarted);
                    }
                    else if(iPosition == 1)
                    {
                        Intent intFAQActivity = new Intent(v.getContext().getApplicationContext(), FAQ_Activity.class);
                        v.getContext().startActivity(intFAQActivity);
                    }
                else if(iPosition == 2)
                {
                    Intent intReportIssue = new Intent(v.getContext().getApplicationContext(), support_ReportAnIssue.class);
                    v.getContext().startActivity(intReportIssue);
                }
                else if(iPosition == 3)
                {
                    Intent intContactSupport = new Intent(v.getContext().getApplicationContext(), support_ContactSupport.class);
                    v.getContext().startActivity(intContactSupport);
                }
                else if(iPosition == 4)
                {
                    Intent intSuggestions = new Intent(v.getContext().getApplicationContext(), support_Suggestions.class);
                    v.getContext().startActivity(intSuggestions);
                }
            }
        });
    }
    @Override
    public int getItemCount() {
        // The row count comes straight from the supplied array, so a null array fails here.
        return stArrayData.length;
    }
}
