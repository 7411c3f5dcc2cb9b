/*
 * Routes result codes from a download to one of four activities, chosen by the "className" string
 * in the result bundle. Each activity is reached through its static instance field, and only when
 * that field is non-null; otherwise the result is dropped.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Home_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Intro_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Login_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Settings_Activity;

public class DownloadReceiver extends ResultReceiver {
    public DownloadReceiver(Handler handler){
        super(handler);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        // resultData must hold "className"; without it getString returns null and equals throws.
        // uid defaults to 0; a download is new (a full one) unless its downloadtype is 1.
        if(resultData.getString("className").equals("Settings_Activity") && Settings_Activity.settings_activity != null){
            // Settings gets the result code, uid and progress; Login and Intro also get whether
            // the download is full.
            Settings_Activity.settings_activity.performOfflineProgress(resultCode,resultData.getInt("uid",0),resultData.getInt("progress"));
        }
        else if(resultData.getString("className").equals("Home_Activity") && Home_Activity.home_activity != null){
            // Home gets only the result code and the uid.
            Home_Activity.home_activity.performOfflineProgress(resultCode,resultData.getInt("uid",0));
        }
        else if(resultData.getString("className").equals("Login_Activity") && Login_Activity.login_activity != null){
            Login_Activity.login_activity.performOfflineProgress(resultCode,resultData.getInt("uid",0),resultData.getInt("downloadtype",0) == 0,resultData.getInt("progress"));
        }
        else if(resultData.getString("className").equals("Intro_Activity") && Intro_Activity.intro_activity != null){
            Intro_Activity.intro_activity.performOfflineProgress(resultCode,resultData.getInt("uid",0),resultData.getInt("downloadtype",0) == 0,resultData.getInt("progress"));
        }
    }
}
