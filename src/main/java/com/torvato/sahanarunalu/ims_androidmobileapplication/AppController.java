/*
 * Sets up the process on startup and serves as a shared handle for network requests. On API 26 and
 * above, onCreate schedules a persisted job for NetworkSchedulerService that needs charging and
 * any network, then creates a notification channel. The static getInstance returns this object and
 * only works once onCreate has run. A single Volley queue is created on first use, and each
 * request gets a tag so cancelPendingRequests can drop matching ones later. The connectivity
 * listener is stored in a static field on IMSBroadcastReceiver.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.NetworkSchedulerService;

public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    private RequestQueue mRequestQueue;

    private static AppController baseApplication;
    @Override
    public void onCreate() {
        super.onCreate();
        // Until this line runs, getInstance returns null.
        baseApplication = (AppController) getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ComponentName serviceComponent = new ComponentName(this, NetworkSchedulerService.class);
            // Job id 0 is fixed, so scheduling again with the same id replaces the earlier job
            // rather than adding one.
            JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
            builder.setRequiresCharging(true);
            builder.setMinimumLatency(1 * 1000); // wait at least
            // Because of the override deadline, the job runs about 2 seconds in even if the
            // charging or network condition is not met.
            builder.setOverrideDeadline(2 * 1000); // maximum delay
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY); //require any network
            builder.setPersisted(true);
            JobInfo myJobInfo = builder.build();
            JobScheduler mJobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (mJobScheduler != null) {
                mJobScheduler.schedule(myJobInfo);
            }
        }
        CommonUtils.getInstance().createNotificationChannel(getResources().getString(R.string.ChannelIdForground), getApplicationContext());
    }

    public static AppController getInstance() {
        return baseApplication;
    }

    public RequestQueue getRequestQueue() {
        // Built on the first call using the application context, so the queue does not hold on to
        // any Activity.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // The default TAG is always used, so cancelPendingRequests(TAG) also cancels these
        // requests.
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // Does nothing if no queue has been created yet, because no request can be pending then.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public void setConnectivityListener(IMSBroadcastReceiver.ConnectivityReceiverListener listener) {
        // This static field is shared across the process, so only the most recently set listener
        // is notified.
        IMSBroadcastReceiver.connectivityReceiverListener = listener;
    }
}
