/*
 * Runs as a scheduled job that listens for network connectivity changes through an
 * IMSBroadcastReceiver while the job is active.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.utils;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class NetworkSchedulerService extends JobService {

    private IMSBroadcastReceiver mConnectivityReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // A single instance is kept so that the receiver unregistered in onStopJob is the one
        // registered in onStartJob.
        mConnectivityReceiver = new IMSBroadcastReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {return START_NOT_STICKY;}

    @Override
    public boolean onStartJob(JobParameters params) {
        registerReceiver(mConnectivityReceiver, new IntentFilter (ConnectivityManager.CONNECTIVITY_ACTION));
        // Returning true keeps the job running after this method returns, so the receiver stays
        // registered.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        unregisterReceiver(mConnectivityReceiver);
        // Returning true asks the scheduler to run the job again later.
        return true;
    }
}
