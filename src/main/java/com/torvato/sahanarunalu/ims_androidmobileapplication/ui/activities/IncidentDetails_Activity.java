package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

/**
 * The incident form screen; SyncReceiver reports the sync's progress to the shown instance.
 */
public class IncidentDetails_Activity extends BaseActivity {

    public static IncidentDetails_Activity incidentDetails_activity;

    public void performOfflineProgress(int iResultCode) {
    }
}
