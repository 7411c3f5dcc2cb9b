/*
 * Groups app-wide helpers behind one lazily created shared instance: a connectivity check, date
 * formatting and parsing, notifications and channels, repeating per-user alarms, permission maps,
 * server-response decoding and an incident-type picker. Date text moves through a chain:
 * getOutDateString parses with the culture-specific input pattern from getDateInputFormat, then
 * getStringDate re-renders it with getDateFormat's display pattern; both patterns depend on the
 * "Culture" value held by SessionManager, which getNetworkResponse can update from a response
 * header. setAlarmTime records the schedule in DataSource, then uses the private cancelAlarm and
 * scheduleAlarm pair so that each user id keeps at most one pending PeriodicUpdateReceiver
 * broadcast. SelectIncidentType loads incident types from the server or the local DataSource and
 * hands them to setIncidentTypeBox, which either shows a picker or opens IncidentDetails_Activity
 * directly.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvato.sahanarunalu.ims_androidmobileapplication.AppController;
import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.SelectListItem;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.IncidentDetails_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters.IncidentTypesRecycleAdapter;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.NetworkSchedulerService;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.PeriodicUpdateReceiver;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless helper class; every method works only on its arguments, the application context and
 * Android system services, so the single instance carries no data between calls.
 */
public class CommonUtils {
    /**
     * Created on first use by getInstance; there is no synchronization, so the null check and the
     * assignment are not atomic.
     */
    private static CommonUtils instance = null;

    private CommonUtils() {
    }

    public static CommonUtils getInstance() {
        if (instance == null)
            instance = new CommonUtils();
        return instance;
    }

    /**
     * Reads the connectivity service from the application context, so it works without an
     * Activity.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) AppController.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Reports true whenever the system has any active network entry, without checking whether
        // that network is actually connected.
        return activeNetwork != null;
    }

    /**
     * A new formatter is built on each call, so callers never share formatter state. The pattern
     * is 12-hour clock (hh) with an AM/PM marker (aa) and no seconds.
     */
    public SimpleDateFormat getDateTimeFormatter() {
        return new SimpleDateFormat("dd/MM/yyyy hh:mm aa", Locale.getDefault());
    }

    /**
     * Unpadded day and month, so single-digit values print as one digit, e.g. day 3 of month 7
     * prints as 3/7.
     */
    public SimpleDateFormat getDateFormatter() {
        return new SimpleDateFormat("d/M/yyyy", Locale.getDefault());
    }

    /**
     * Formatting and then re-parsing with the minute-precision pattern drops seconds and
     * milliseconds: a current time of 10:15:42.318 comes back as 10:15:00.000 on the same day.
     */
    public Date getCurrentDateAndTime() throws ParseException {
        SimpleDateFormat sdf = getDateTimeFormatter();
        return sdf.parse(sdf.format(Calendar.getInstance().getTime()));
    }

    public String getCurrentDateAndTimeString() {
        return getDateTimeFormatter().format(Calendar.getInstance().getTime());
    }

    public String getCurrentDate() {
        return getDateFormatter().format(Calendar.getInstance().getTime());
    }

    /**
     * Expects text in the getDateTimeFormatter pattern; other text throws ParseException to the
     * caller.
     */
    public Date formatDate(String strDate) throws ParseException {
        return getDateTimeFormatter().parse(strDate);
    }

    /**
     * Same as the other overload, but the caller supplies the pattern.
     */
    public Date formatDate(String datDate, SimpleDateFormat simpleDateFormat) throws ParseException {
        return simpleDateFormat.parse(datDate);
    }

    public void hideKeyboard(Activity activity) {
        // A null activity makes getSystemService throw NullPointerException; the catch below
        // prints the trace instead of crashing.
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            //Find the currently focused view, so we can grab the correct window token from it.
            View view = activity.getCurrentFocus();
            //If no view currently has focus, create a new one, just so we can grab a window token from it
            if (view == null) {
                view = new View(activity);
            }
            // A flags value of 0 passes no extra hide options.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    public void createNotification(String aMessage, Context context, int notifyId, String channelid, String username) {

        String name = context.getString(R.string.app_name);
        Notification notification = null;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = null;
        // On API 26 and above, importance comes from the channel, so a missing channel is created
        // here with high importance and vibration before the notification is posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // An existing channel with this id is reused as is, including one made earlier by
            // createNotificationChannel with default importance.
            if (manager.getNotificationChannel(channelid) == null)
            {
                NotificationChannel channel = new NotificationChannel(channelid, name, NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                manager.createNotificationChannel(channel);
            }
            builder = new NotificationCompat.Builder(context, channelid);
            builder.setContentTitle(aMessage)                           // required
                    .setSmallIcon(R.drawable.ic_notification)  // required
                    .setContentText(username)  // required
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setTicker(aMessage);
        }
        else
        {
            builder = new NotificationCompat.Builder(context, channelid);
            builder.setContentTitle(aMessage)                           // required
                    .setSmallIcon(R.drawable.ic_notification)  // required
                    .setContentText(username)  // required
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setTicker(aMessage)
                    .setPriority(Notification.PRIORITY_HIGH);
        }
        notification = builder.build();
        manager.notify(notifyId, notification);
    }

    /**
     * Splits on runs of whitespace and joins the pieces, so "a  b\tc" becomes "abc". Leading
     * whitespace yields an empty first piece that adds nothing. A null argument throws
     * NullPointerException.
     */
    public String removeSpace(String words) {
        String[] splitStr = words.split("\\s+");
        String result = "";
        // Repeated string concatenation builds a new String on every pass; this is fine for short
        // inputs.
        for (int i = 0; i < splitStr.length; i++) {
            result += splitStr[i];
        }
        return result;
    }

    /**
     * The user id serves as the PendingIntent request code, so each user has a separate alarm
     * slot. FLAG_UPDATE_CURRENT replaces the extras of an existing slot. The receiver gets uid,
     * token, serviceurl and username as extras.
     */
    private void scheduleAlarm(Context context, long intervalDays, long triggerTime, int uid, String token, String serviceurl, String username) {
        // Create an Intent to broadcast to the PeriodicUpdateReceiver
        Intent notificationReceiverIntent = new Intent(context, PeriodicUpdateReceiver.class);
        notificationReceiverIntent.putExtra("uid", uid);
        notificationReceiverIntent.putExtra("token", token);
        notificationReceiverIntent.putExtra("serviceurl", serviceurl);
        notificationReceiverIntent.putExtra("username", username);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, uid, notificationReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Get the AlarmManager Service
        AlarmManager am =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Repeating alarm notification
        am.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                intervalDays,
                pendingIntent);
    }

    /**
     * PendingIntent matching ignores extras and compares only the target component and request
     * code, so this bare intent with the same uid finds the alarm set by scheduleAlarm.
     */
    private void cancelAlarm(Context context, int uid) {
        Intent notificationReceiverIntent = new Intent(context, PeriodicUpdateReceiver.class);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, uid, notificationReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Get the AlarmManager Service
        AlarmManager am =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        //Cancel alarm
        am.cancel(pendingIntent);
    }

    /**
     * Intended to be called from each screen's onResume. It registers the screen as the
     * connectivity listener on AppController, closes the navigation drawer if it is open (a null
     * drawer is skipped), and starts NetworkSchedulerService.
     */
    public void onActivityResume(Context context, DrawerLayout drawer, IMSBroadcastReceiver.ConnectivityReceiverListener connectivityReceiverListener) {
        // register connection status listener
        AppController.getInstance().setConnectivityListener(connectivityReceiverListener);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        // Begin polling for changes in network connections
        Intent startServiceIntent = new Intent(context, NetworkSchedulerService.class);
        context.startService(startServiceIntent);
    }

    /**
     * Chooses when the first alarm fires; the repeat interval is always intPeriod days. With
     * intPeriod 2: IsStartnow fires now; otherwise a positive triggerTime fires triggerTime ms
     * from now; otherwise the first alarm fires two days from now. In every branch the calendar
     * ends at now plus intPeriod days, and that is the time recorded below.
     */
    public void setAlarmTime(Context context, int intPeriod, DataSource sqLiteAdapter, int userId, boolean IsStartnow, long triggerTime, String token, String serviceurl, String username) {
        //Set alarm time
        Calendar calendar = Calendar.getInstance();
        Long alarmStartTime = null;
        // The else-if test of IsStartnow is always true when reached; only triggerTime > 0 decides
        // that branch.
        if (IsStartnow) {
            alarmStartTime = calendar.getTimeInMillis();
            calendar.add(Calendar.DATE, intPeriod);
        } else if (!IsStartnow && triggerTime > 0) {
            // Start after the given delay from now
            alarmStartTime = calendar.getTimeInMillis() + triggerTime;
            calendar.add(Calendar.DATE, intPeriod);
        } else {
            calendar.add(Calendar.DATE, intPeriod);
            alarmStartTime = calendar.getTimeInMillis();
        }
        Date alarmTime = calendar.getTime();
        // The schedule is written to DataSource before any alarm change, so it is stored even when
        // intPeriod is 0 or negative. The stored value is the Date's toString text, together with
        // the user's last update from DataSource.
        sqLiteAdapter.addOfflineUpdate(userId, String.valueOf(intPeriod), sqLiteAdapter.getLastUpdate(userId), alarmTime.toString(), serviceurl);
        // Any earlier alarm for this user is cancelled first, so rescheduling never leaves two
        // alarms running.
        cancelAlarm(context, userId);
        // A period of 0 or less schedules nothing, which turns periodic updates off. INTERVAL_DAY
        // is a long, so the product is long: 2 days gives 172800000 ms.
        if (intPeriod > 0)
            scheduleAlarm(context, AlarmManager.INTERVAL_DAY * intPeriod, alarmStartTime, userId, token, serviceurl, username);
        else
            cancelAlarm(context, userId);
    }

    @SuppressWarnings("unused")
    public void setAlarmTimeInMinutes(Context context, int intPeriodInMinutes, int uid, String token, String serviceurl, String username) {
        //Set alarm time
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, intPeriodInMinutes);
        Long alarmStartTime = calendar.getTimeInMillis();
        cancelAlarm(context, uid);
        scheduleAlarm(context, 60000 * intPeriodInMinutes, alarmStartTime, uid, token, serviceurl, username);
    }

    /**
     * Does nothing below API 26. If a channel with this id already exists, its settings are left
     * unchanged.
     */
    public void createNotificationChannel(String channelId, Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Notification Service Channel";
            if (((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                // Register the channel with the system
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }
    }

    /**
     * Reads the permission text stored for this user, incident and save count. It returns an empty
     * map when that text is null, empty or "0"; otherwise Gson parses it as a JSON object of
     * string to string, such as the map produced by setStandardPermissions.
     */
    public HashMap<String, String> getStandardPermissionsFromTable(DataSource sqLiteAdapter, String uid, String incidentId, String SaveDataCount)
    {
        String strPermissions = sqLiteAdapter.getIncidentStandardPermissions(uid, incidentId, SaveDataCount);
        HashMap<String, String> hashMap = new HashMap<>();
        if (strPermissions != null && !strPermissions.equals("") && !strPermissions.equals("0"))
        {
            Type type = new TypeToken<HashMap<String, String>>() {}.getType();
            Gson gson = new Gson();
            hashMap = gson.fromJson(strPermissions, type);
        }
        return hashMap;
    }

    /**
     * The three permission flags start from the caller's values. Each role flag that is set looks
     * up that role's permission names for the incident type's workflow and object. A permission
     * found in the list becomes true; one not found keeps its current value. Roles can therefore
     * grant permissions but never revoke them: the result is the caller's flags OR every
     * applicable role's list.
     */
    public HashMap<String, String> setStandardPermissions(boolean IsIncidentCreator, boolean IsIncidentResponsibleOfficer, boolean IsIncidentPrimaryInvestigator, boolean IsIncidentSecondaryInvestigator, boolean IsIncidentActionResponsibleOfficer, DataSource sqLiteAdapter, String uid, Context context, String objectname, int incidenttypeid, boolean addPermission, boolean editPermission, boolean readOnlyPermission){
        HashMap<String, String> hashMap = new HashMap<>();
        if (IsIncidentCreator)
        {
            ArrayList<String> strPermissions = sqLiteAdapter.getStandardPermissions(uid, context.getResources().getString(R.string.IncidentCreator), sqLiteAdapter.getWorkflowId(uid, incidenttypeid), objectname);
            // The ternary yields true when the name is present and otherwise the previous value,
            // which is equivalent to addPermission || contains(...).
            addPermission = strPermissions.contains(context.getResources().getString(R.string.AddPermission)) ? strPermissions.contains(context.getResources().getString(R.string.AddPermission)): addPermission;
            editPermission = strPermissions.contains(context.getResources().getString(R.string.EditPermission)) ? strPermissions.contains(context.getResources().getString(R.string.EditPermission)): editPermission;
            readOnlyPermission = strPermissions.contains(context.getResources().getString(R.string.ReadOnlyPermission)) ? strPermissions.contains(context.getResources().getString(R.string.ReadOnlyPermission)): readOnlyPermission;
        }
        if (IsIncidentResponsibleOfficer)
        {
            ArrayList<String> strPermissions = sqLiteAdapter.getStandardPermissions(uid, context.getResources().getString(R.string.IncidentResponsibleOfficer), sqLiteAdapter.getWorkflowId(uid, incidenttypeid), objectname);
            addPermission = strPermissions.contains(context.getResources().getString(R.string.AddPermission)) ? strPermissions.contains(context.getResources().getString(R.string.AddPermission)): addPermission;
            editPermission = strPermissions.contains(context.getResources().getString(R.string.EditPermission)) ? strPermissions.contains(context.getResources().getString(R.string.EditPermission)): editPermission;
            readOnlyPermission = strPermissions.contains(context.getResources().getString(R.string.ReadOnlyPermission)) ? strPermissions.contains(context.getResources().getString(R.string.ReadOnlyPermission)): readOnlyPermission;
        }
        // Primary and secondary investigators share one investigator role, so the lookup runs once
        // even if both flags are set.
        if (IsIncidentPrimaryInvestigator || IsIncidentSecondaryInvestigator)
        {
            ArrayList<String> strPermissions = sqLiteAdapter.getStandardPermissions(uid, context.getResources().getString(R.string.IncidentInvestigator), sqLiteAdapter.getWorkflowId(uid, incidenttypeid), objectname);
            addPermission = strPermissions.contains(context.getResources().getString(R.string.AddPermission)) ? strPermissions.contains(context.getResources().getString(R.string.AddPermission)): addPermission;
            editPermission = strPermissions.contains(context.getResources().getString(R.string.EditPermission)) ? strPermissions.contains(context.getResources().getString(R.string.EditPermission)): editPermission;
            readOnlyPermission = strPermissions.contains(context.getResources().getString(R.string.ReadOnlyPermission)) ? strPermissions.contains(context.getResources().getString(R.string.ReadOnlyPermission)): readOnlyPermission;
        }
        if (IsIncidentActionResponsibleOfficer)
        {
            ArrayList<String> strPermissions = sqLiteAdapter.getStandardPermissions(uid, context.getResources().getString(R.string.IncidentActionResponsibleOfficer), sqLiteAdapter.getWorkflowId(uid, incidenttypeid), objectname);
            addPermission = strPermissions.contains(context.getResources().getString(R.string.AddPermission)) ? strPermissions.contains(context.getResources().getString(R.string.AddPermission)): addPermission;
            editPermission = strPermissions.contains(context.getResources().getString(R.string.EditPermission)) ? strPermissions.contains(context.getResources().getString(R.string.EditPermission)): editPermission;
            readOnlyPermission = strPermissions.contains(context.getResources().getString(R.string.ReadOnlyPermission)) ? strPermissions.contains(context.getResources().getString(R.string.ReadOnlyPermission)): readOnlyPermission;
        }

        // Keys are the localized permission resource strings and values are "true" or "false", the
        // same shape that getStandardPermissionsFromTable parses back.
        hashMap.put(context.getResources().getString(R.string.AddPermission), String.valueOf(addPermission));
        hashMap.put(context.getResources().getString(R.string.EditPermission), String.valueOf(editPermission));
        hashMap.put(context.getResources().getString(R.string.ReadOnlyPermission), String.valueOf(readOnlyPermission));
        return hashMap;
    }

    /**
     * Template type 6 is a date-time field and 17 is a date-only field; any other type gives "".
     * The US culture puts the month first, every other culture puts the day first. Values are
     * zero-padded with a 12-hour clock. A missing "Culture" entry makes the equals call throw
     * NullPointerException.
     */
    public String getDateFormat(Context context, int intTemplateType)
    {
        SessionManager sessionManager = new SessionManager(context);
        HashMap<String, String> user = sessionManager.getUserDetails();
        String strCulture = user.get("Culture");
        if (strCulture.equals(context.getResources().getString(R.string.culture_us)))
        {
            if (intTemplateType == 6)
                return "MM/dd/yyyy hh:mm aaa";
            else if (intTemplateType == 17)
                return "MM/dd/yyyy";
            else
                return "";
        }
        else {
            if (intTemplateType == 6)
                return "dd/MM/yyyy hh:mm aaa";
            else if (intTemplateType == 17)
                return "dd/MM/yyyy";
            else
                return "";
        }
    }

    /**
     * Unpadded counterpart of getDateFormat used for parsing incoming values; the date-time form
     * also has seconds. Unpadded parse patterns still accept padded input, so "03/07" and "3/7"
     * both parse.
     */
    public String getDateInputFormat(Context context, int intTemplateType)
    {
        SessionManager sessionManager = new SessionManager(context);
        HashMap<String, String> user = sessionManager.getUserDetails();
        String strCulture = user.get("Culture");
        if (strCulture.equals(context.getResources().getString(R.string.culture_us)))
        {
            if (intTemplateType == 6)
                return "M/d/yyyy h:mm:ss aaa";
            else if (intTemplateType == 17)
                return "M/d/yyyy";
            else
                return "";
        }
        else {
            if (intTemplateType == 6)
                return "d/M/yyyy h:mm:ss aaa";
            else if (intTemplateType == 17)
                return "d/M/yyyy";
            else
                return "";
        }
    }

    /**
     * Formats the current device time in the user's culture pattern for the template type.
     */
    public String getDeviceDate(Context context, int intTemplateType)
    {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        return getStringDate(context, intTemplateType, date).toUpperCase();
    }

    /**
     * The upper-casing makes the AM/PM marker always print as "AM" or "PM". If building or
     * applying the pattern throws, the Date's own toString text is returned upper-cased instead.
     */
    public String getStringDate(Context context, int intTemplateType, Date datDate)
    {
        String finalDateTime = "";
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(getDateFormat(context, intTemplateType));
            finalDateTime = dateFormat.format(datDate).toUpperCase();
        }
        catch(Exception ex)
        {
            finalDateTime = datDate.toString().toUpperCase();
        }
        return finalDateTime;
    }

    /**
     * Normalizes stored text for display: US date-only input "3/7/yyyy" is parsed with M/d/yyyy
     * and re-rendered as "03/07/yyyy". Text that fails to parse is returned unchanged except for
     * upper-casing.
     */
    public String getOutDateString(Context context, int intTemplateType, String datDate)
    {
        String finalDateTime = "";
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(getDateInputFormat(context, intTemplateType));
            Date date = dateFormat.parse(datDate);
            finalDateTime = getStringDate(context, intTemplateType, date).toUpperCase();
        }
        catch(Exception ex)
        {
            finalDateTime = datDate.toUpperCase();
        }
        return finalDateTime;
    }

    /**
     * Returns true only when the first date is strictly later than the second. An empty string on
     * either side gives false, equal or earlier dates give false, and any parse failure gives
     * true. Each string is parsed with its own template type, so a date-time field can be compared
     * with a date-only field.
     */
    public boolean getDateDiff(Context context, String strDate1, int intTemplateType1, String strDate2, int intTemplateType2)
    {
        if (strDate1.equals("") || strDate2.equals(""))
            return false;
        try {
            SimpleDateFormat dateFormat1 = new SimpleDateFormat(getDateFormat(context, intTemplateType1));
            SimpleDateFormat dateFormat2 = new SimpleDateFormat(getDateFormat(context, intTemplateType2));
            Date dateLeft = dateFormat1.parse(strDate1);
            Date dateRight = dateFormat2.parse(strDate2);
            if (dateLeft.compareTo(dateRight) > 0)
                return true;
        }
        catch(Exception ex)
        {
            return true;
        }
        return false;
    }

    /**
     * Decodes the body using the charset named in the response headers, with strProtocol as the
     * fallback charset. Any exception is swallowed: an unparsable body gives an empty JSONObject.
     */
    public JSONObject getNetworkResponse (NetworkResponse response, SessionManager sessionManager, final String strProtocol)
    {
        JSONObject objJson = new JSONObject();
        try {
            String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, strProtocol));
            objJson = new JSONObject(jsonString);
            // The culture header is read after the body has been parsed, so if this header is
            // missing, the NullPointerException is caught and the parsed body is still returned. A
            // header value of "null" keeps the culture already stored in the session.
            String strCulture = response.headers.get("CAMMSCulture").toLowerCase();
            sessionManager.setCulture(strCulture.equals("null") ? sessionManager.getUserDetails().get("Culture"): strCulture);
        } catch(Exception ex)
        {
        }
        return objJson;
    }

    /**
     * Compares dotted version strings by number, looking only at the first versionpoints parts. It
     * returns 1 if the current version is higher, 2 if the new one is higher, and 0 if they are
     * equal. Example: "2.3.1" against "2.4.0" with 3 points has equal first parts, then 3 < 4, so
     * it returns 2.
     */
    public int getApiSplit(final String currentApi, final String newApi, int versionpoints)
    {
        // A split limit of 4 caps the result at four parts, with any further dots left inside the
        // last part. Fewer parts than versionpoints throws ArrayIndexOutOfBoundsException, and a
        // non-numeric part throws NumberFormatException.
        String[] currentParts = currentApi.split("\\.", 4);
        String[] newParts = newApi.split("\\.", 4);
        // Identical strings skip the loop. Strings that differ only beyond versionpoints parts
        // still fall through to 0.
        if (!currentApi.equals(newApi))
        {
            for(int i=0; i<versionpoints; i++)
            {
                if (Integer.valueOf(currentParts[i]) > Integer.valueOf(newParts[i]))
                    return 1;
                else if (Integer.valueOf(currentParts[i]) < Integer.valueOf(newParts[i]))
                    return 2;
            }
        }
        return 0;
    }

    /**
     * Online, this posts to the server with the token in the query string; offline, it reads the
     * types cached in DataSource. Either way the list goes to setIncidentTypeBox, which shows the
     * picker or, if the list is empty, opens a new incident directly.
     */
    public void SelectIncidentType(final Context context, final DataSource sqLiteAdapter, String userId, String strServiceUrl, String strToken, boolean isOfflineUser)
    {
        if(IMSBroadcastReceiver.isConnected()) {
            // Loading Spinner View Control
            String url = strServiceUrl+"/Home/GetIncidentTypesBasedOnPermission?Token="+strToken;
            // Non-cancellable, so the user cannot interact until a response or error listener
            // dismisses it.
            final ProgressDialog pDialog = new ProgressDialog(context);
            pDialog.setCancelable(false);
            pDialog.setMessage("Loading, Please wait...");
            pDialog.show();
            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.POST,
                    url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response){
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    try {
                        JSONArray jsonArray = response.getJSONArray("Data");
                        List<SelectListItem> objList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            SelectListItem item = new SelectListItem();
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            // Only types flagged VisibleInAddButton are offered. PropertyId
                            // becomes the item value and PropertyName its label.
                            if (jsonObj.getBoolean("VisibleInAddButton")) {
                                item.setValue(jsonObj.getString("PropertyId"));
                                item.setText(jsonObj.getString("PropertyName"));
                                item.setSelected(false);
                                objList.add(item);
                            }
                        }
                        setIncidentTypeBox(objList, context, isOfflineUser);
                    }
                    catch (Exception ex){
                        // Missing keys or wrong types in the response land here, and the picker is
                        // not shown.
                        Toast.makeText(context, "Error, please contact administrator.", Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                }
            });
            // The timeout comes from an integer resource; retries and backoff use Volley's
            // defaults.
            jsonReq.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.InitialTimeOut),
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppController.getInstance().addToRequestQueue(jsonReq);
        }
        else
        {
            // Offline path: there is no spinner, and the list is passed to setIncidentTypeBox at
            // once.
            List<SelectListItem> selectListItems = sqLiteAdapter.getIncidentTypes(userId);
            setIncidentTypeBox(selectListItems, context, isOfflineUser);
        }
    }

    private void setIncidentTypeBox(List<SelectListItem> lisIncidentTypes, final Context context, boolean isOfflineUser)
    {
        // A null or empty list skips the picker.
        if (lisIncidentTypes != null && lisIncidentTypes.size() > 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // Inflated with a null parent because the dialog supplies the container once setView
            // attaches the layout.
            final View dialogView = inflater.inflate(R.layout.incidenttype_layout, null);
            builder.setView(dialogView);

            RecyclerView rv = dialogView.findViewById(R.id.listView);
            rv.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
            rv.setLayoutManager(layoutManager);
            // The list rows come from IncidentTypesRecycleAdapter; this dialog adds only a Cancel
            // button.
            IncidentTypesRecycleAdapter userAdapter = new IncidentTypesRecycleAdapter(lisIncidentTypes);
            rv.setAdapter(userAdapter);

            TextView tv = dialogView.findViewById(R.id.tv);
            tv.setText("Add New");
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Non-cancellable, so only the Cancel button closes the dialog; back presses and
            // outside taps do not.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            // Clearing these flags lets views inside the dialog take focus and receive the soft
            // keyboard, and ADJUST_RESIZE shrinks the window while the keyboard is open.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.show();
        }
        else
        {
            // With no types to choose from, a new incident is opened directly if the device is
            // connected or the user works offline; otherwise nothing happens.
            if(IMSBroadcastReceiver.isConnected() || isOfflineUser) {
                SessionManager sessionManager = new SessionManager(context);
                // The incident type is reset to "0" before the details screen opens. The bundle
                // marks add-new mode with incident id "0", data id 0 and action id "-1", and
                // travels under the "DataSet" extra.
                sessionManager.setIncidentTypeId("0");
                Intent incidentDetailsIntent = new Intent(context, IncidentDetails_Activity.class);
                Bundle bundle = new Bundle();
                bundle.putString("IncidentId", "0");
                bundle.putBoolean("IsAddnew", true);
                bundle.putInt("DataId", 0);
                bundle.putString("IncidentActionId", "-1");
                incidentDetailsIntent.putExtra("DataSet", bundle);
                context.startActivity(incidentDetailsIntent);
            }
        }
    }
}
