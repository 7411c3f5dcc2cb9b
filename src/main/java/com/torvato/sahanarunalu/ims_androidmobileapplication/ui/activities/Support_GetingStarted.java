/*
 * Displays a fixed getting-started layout with no logic of its own. Connectivity changes are
 * received but ignored, and onResume makes the same connectivity call as the other screens.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.os.Bundle;

import androidx.drawerlayout.widget.DrawerLayout;

import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;

public class Support_GetingStarted extends BaseActivity implements IMSBroadcastReceiver.ConnectivityReceiverListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_getting_started);
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // register connection status listener
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        CommonUtils.getInstance().onActivityResume(this, drawer, this);
    }
}
