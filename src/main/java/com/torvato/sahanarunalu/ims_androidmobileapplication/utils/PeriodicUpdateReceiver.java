/*
 * Handles two kinds of broadcast. After the device boots, it rebuilds each stored user's periodic
 * update alarm from the user's saved period and next update time. Any other broadcast, such as an
 * alarm set through CommonUtils, starts MetaDataDownloadService to download metadata for the user
 * named in the intent extras.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class PeriodicUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            DataSource dataSource = new DataSource(context);
            ArrayList<HashMap<String,String>> allUserDetails = dataSource.getAllUserDetails();
            // Users whose period is zero or negative get no alarm.
            for (int i=0;i<allUserDetails.size();i++){
                HashMap<String,String> userdetails = allUserDetails.get(i);
                String token = userdetails.get("token");
                // Integer.valueOf throws NumberFormatException if the stored uid is missing or not
                // a number, which ends the whole loop.
                int uid = Integer.valueOf(userdetails.get("uid"));
                // Shows the user id and list index as a short on-screen message for each user.
                Toast.makeText(context,uid+" | "+i,Toast.LENGTH_SHORT).show();
                String serviceUrl = userdetails.get("serviceurl");
                String uname = userdetails.get("uname");
                int period = dataSource.getPeriod(uid);
                if(period>0){
                    Calendar now = Calendar.getInstance();
                    Date currentTime = now.getTime();
                    Date updateTime = null;
                    // This pattern matches Date.toString() output, whose names are English
                    // whatever the device's language, so the next update time must be stored in
                    // that form. If parsing fails, updateTime stays null and this user is skipped.
                    SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
                    try {
                        updateTime = formatter.parse(dataSource.getNextUpdate(uid));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if(updateTime!=null){
                        // The update is due when now is at or after the stored time.
                        if(currentTime.compareTo(updateTime)>=0){
                            // A due update is rescheduled with true and a zero delay.
                            CommonUtils.getInstance().setAlarmTime(context,period,dataSource,uid,true,0L,token,serviceUrl,uname);
                        }else{
                            // Otherwise the delay is the time remaining in milliseconds. For
                            // example, a next update at 10:30 checked at 10:00 gives 1,800,000.
                            CommonUtils.getInstance().setAlarmTime(context,period,dataSource,uid,false,updateTime.getTime()-now.getTimeInMillis(),token,serviceUrl,uname);
                        }
                    }
                }
            }
        }else {
            String token = intent.getStringExtra("token");
            // uid defaults to 0 if the alarm intent does not carry one.
            int uid = intent.getIntExtra("uid",0);
            String serviceUrl = intent.getStringExtra("serviceurl");
            String username = intent.getStringExtra("username");
            Intent syncIntent = new Intent(context,MetaDataDownloadService.class);
            // The DownloadReceiver is created with a Handler on the current thread, so results
            // from the service are delivered there.
            syncIntent.putExtra("receiver",new DownloadReceiver(new Handler()));
            syncIntent.putExtra("className","PeriodicUpdateReceiver");
            syncIntent.putExtra("uid",uid);
            syncIntent.putExtra("token",token);
            syncIntent.putExtra("serviceurl",serviceUrl);
            syncIntent.putExtra("username",username);
            // Passes a download type of 0 for every periodic run.
            syncIntent.putExtra("downloadtype",0);
            // From Android O on, this starts the service as a foreground service, and the service
            // must then call startForeground within the system's time limit.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                context.startForegroundService(syncIntent);
            }else {
                context.startService(syncIntent);
            }
        }
    }

}
