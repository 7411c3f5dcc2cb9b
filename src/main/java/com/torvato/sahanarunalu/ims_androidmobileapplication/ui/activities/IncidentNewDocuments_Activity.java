package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

/**
 * The document screen of an incident; SyncReceiver reports the sync's progress to the shown
 * instance.
 */
public class IncidentNewDocuments_Activity extends BaseActivity {

    public static IncidentNewDocuments_Activity incidentDocumentDetails_activity;

    public void performOfflineProgress(int iResultCode) {
    }
}
