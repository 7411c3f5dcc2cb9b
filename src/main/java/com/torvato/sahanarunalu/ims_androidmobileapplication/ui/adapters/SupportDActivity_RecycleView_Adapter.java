/*
 * Lists support labels from a caller-supplied array, and only the first two rows get behaviour:
 * index 0 shows the getting-started icon and opens that screen, and index 1 shows the FAQ icon and
 * opens the FAQ screen. Any further labels are shown as text without a set icon and do nothing
 * when tapped. The layout and view holder are the same as in the full support list adapter, but
 * this one has only these two entries.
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

public class SupportDActivity_RecycleView_Adapter extends RecyclerView.Adapter<SupportDActivity_RecycleView_Adapter.IncidentsViewHolder> {

    /**
     * The five-slot default is replaced by the constructor argument, whose length sets the row
     * count.
     */
    private String[] stArrayData = new String[5];
    public SupportDActivity_RecycleView_Adapter(String[] stSupportD){
        stArrayData = stSupportD;
    }
    public class IncidentsViewHolder extends RecyclerView.ViewHolder {
        private TextView tvSupport;
        private ImageView ivSupport;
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

        // Rows past index 1 keep whatever image the layout or a recycled view already had.
        if(i == 0){
            incidentsViewHolder.ivSupport.setImageResource(R.drawable.ic_startsupport);
        }else if(i == 1){
            incidentsViewHolder.ivSupport.setImageResource(R.drawable.ic_faqsupport);
        }

        incidentsViewHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time; NO_POSITION (-1) or any index above 1
                // matches no branch, so no screen opens.
                int iPosition = incidentsViewHolder.getAdapterPosition();
                if(iPosition == 0)
                {
                    Intent intGetingStarted = new Intent(v.getContext().getApplicationContext(), Support_GetingStarted.class);
                    v.getContext().startActivity(intGetingStarted);
                }
                else if(iPosition == 1)
                {
                    Intent intFAQActivity = new Intent(v.getContext().getApplicationContext(), FAQ_Activity.class);
                    v.getContext().startActivity(intFAQActivity);
                }
            }
        });
    }
    @Override
    public int getItemCount() {
        // The row count equals the supplied array's length, so passing more than two labels adds
        // rows that do nothing when tapped.
        return stArrayData.length;
    }
}
