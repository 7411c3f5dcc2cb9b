package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

/**
 * The settings screen; DownloadReceiver reports the offline download it starts to the shown
 * instance.
 */
public class Settings_Activity extends BaseActivity {

    public static Settings_Activity settings_activity;

    public void performOfflineProgress(int iResultCode, int iDownloadUid, int iProgress) {
    }
}
