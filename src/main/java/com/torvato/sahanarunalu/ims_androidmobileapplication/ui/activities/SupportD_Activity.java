/*
 * Shows a short support menu of two fixed entries in a list, with a toolbar but no drawer setup
 * and no login check. onCreate builds the list once and hands the labels to the adapter.
 * Connectivity changes arrive through onNetworkConnectionChanged, which reports them in a snackbar
 * anchored to the coordinator layout looked up in onCreate.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters.SupportDActivity_RecycleView_Adapter;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;

public class SupportD_Activity extends BaseActivity implements IMSBroadcastReceiver.ConnectivityReceiverListener {

    private SupportDActivity_RecycleView_Adapter adapter;
    private RecyclerView rv;
    private String[] stArrayData;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager llm;
    private CoordinatorLayout coordinatorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.supportdactivity_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Support");
        setSupportActionBar(toolbar);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        //for swipe refresh layout implementation
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Nothing here changes, so the spinner stops at once.
                swipeRefreshLayout.setRefreshing(false);
            }
        });


        //setting the recycler view layout
        rv = findViewById(R.id.rv);
        llm = new LinearLayoutManager(this);

        rv.setLayoutManager(llm);
        rv.setHasFixedSize(true);

        // The labels are fixed in code, so the adapter always gets exactly these two entries, in
        // this order.
        stArrayData = new String[]{"GET STARTED", "FAQ"};

        //adapter for the support menu entries
        adapter = new SupportDActivity_RecycleView_Adapter(stArrayData);
        rv.setAdapter(adapter);
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Every connectivity change, whether online or offline, produces a snackbar; nothing else
        // on this screen reacts to it.
        showSnack(isConnected);
    }

    /**
     * Method to display snackbar message
     */
    private void showSnack(boolean isConnected) {
        // Picks one of two fixed messages by the flag and shows it through the base class helper.
        String message;
        if (isConnected) {
            message = "Connected to internet, you are working online.";
        } else {
            message = "No internet connection, you are working offline.";
        }
        // Relies on coordinatorLayout having been looked up in onCreate.
        showSnackBar(coordinatorLayout, message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // register connection status listener
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Runs each time the activity comes back to the foreground, so this call is repeated on
        // every return to the screen.
        CommonUtils.getInstance().onActivityResume(this, drawer, this);
    }
}
