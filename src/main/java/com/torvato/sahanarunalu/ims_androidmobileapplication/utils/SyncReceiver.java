/*
 * Receives result codes from a background sync and forwards each code to one incident screen. The
 * screens are checked through their static instance fields in a fixed order: details, actions,
 * documents, new documents. Only the first non-null screen gets the code, and if none is set the
 * result is dropped.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.IncidentActions_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.IncidentDetails_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.IncidentDocuments_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.IncidentNewDocuments_Activity;

public class SyncReceiver extends ResultReceiver {

    /**
     * The handler decides which thread onReceiveResult runs on. With a null handler,
     * ResultReceiver runs it on an arbitrary thread.
     */
    public SyncReceiver(Handler handler) {
        super(handler);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode,resultData);
        // Checks the screens in priority order, so a later screen is skipped whenever an earlier
        // one is still set.
        if(IncidentDetails_Activity.incidentDetails_activity != null){
            IncidentDetails_Activity.incidentDetails_activity.performOfflineProgress(resultCode);
        }else if(IncidentActions_Activity.incidentActions_activity != null){
            IncidentActions_Activity.incidentActions_activity.performOfflineProgress(resultCode);
        }else if(IncidentDocuments_Activity.incidentDocuments_activity != null){
            IncidentDocuments_Activity.incidentDocuments_activity.performOfflineProgress(resultCode);
        }else if(IncidentNewDocuments_Activity.incidentDocumentDetails_activity != null){
            IncidentNewDocuments_Activity.incidentDocumentDetails_activity.performOfflineProgress(resultCode);
        }
    }
}
