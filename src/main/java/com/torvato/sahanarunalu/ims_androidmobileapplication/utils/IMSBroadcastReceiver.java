/*
 * Reports connectivity to a registered listener on each broadcast it receives. When a network is
 * up and a user is signed in, it also starts DataSyncService with a SyncReceiver that gets the
 * sync's results.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;

import com.torvato.sahanarunalu.ims_androidmobileapplication.AppController;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;

public class IMSBroadcastReceiver extends BroadcastReceiver {

    public static ConnectivityReceiverListener connectivityReceiverListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (connectivityReceiverListener != null) {
            // The listener is a single static slot; it is told the current state even when no sync
            // starts.
            connectivityReceiverListener.onNetworkConnectionChanged(isConnected());
        }
        SessionManager session = new SessionManager(context);
        // A Uid above 0 means a user is signed in; a Uid that is null or not a number makes
        // Integer.valueOf throw.
        if (isConnected() && Integer.valueOf(session.getUserDetails().get("Uid")) > 0) {
            final Intent serviceIntent = new Intent(context, DataSyncService.class);
            serviceIntent.putExtra("receiver",new SyncReceiver(new Handler()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O a foreground-service start must be followed by startForeground,
                // which DataSyncService calls on both of its paths.
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }

    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) AppController.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting already counts as connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
