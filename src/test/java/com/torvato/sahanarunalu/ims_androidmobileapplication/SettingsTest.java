/*
 * Drives the settings screen, the login screen's sign-on path and the offline download service
 * under Robolectric against the test server that AppTest provides. Each test builds its activities
 * fresh, taps their views and then reads the results back through new SessionManager and
 * DataSource instances, the alarm manager or the notification manager. That way it checks what was
 * stored rather than what the screen's fields hold. The download helper starts
 * MetaDataDownloadService directly with the extras its callers would pass, then runs the queued
 * work before returning bob's uid. Tests that read a uid or token log in with loginAs first.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Home_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Login_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.OfflineErrorLog;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.SSO_Authentication_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Settings_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.MetaDataDownloadService;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.PeriodicUpdateReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The settings screen, single sign-on through the portal stand-in, and the periodic update. */
public class SettingsTest extends AppTest {

    /**
     * The application context of the current test, used to build sessions and data sources and to
     * reach system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start, resume and visible, so its views exist and
     * their listeners are attached before a test touches them.
     */
    private Settings_Activity settings() {
        return Robolectric.buildActivity(Settings_Activity.class).setup().get();
    }

    @Test
    public void settingsPointTheAppAtAServerAndKeepSignOn() {
        Settings_Activity settings = settings();
        Spinner region = settings.findViewById(R.id.spRegion);
        // Index 2 of the region spinner is expected to fill the service URL with the UK / Europe
        // Test address. The looper is idled first because the spinner delivers its selection
        // through a posted event, so the field would still be stale without it.
        region.setSelection(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        EditText service = settings.findViewById(R.id.etServiceUrl);
        assertEquals(app.getString(R.string.UrlUkEuropeTest), service.getText().toString());
        // The region's address is replaced by the test server's, so the saved ServiceURL below is
        // the server's while Region still records the spinner's choice.
        service.setText(server.url());
        ((Spinner) settings.findViewById(R.id.spMainPage)).setSelection(3);
        ((CheckBox) settings.findViewById(R.id.cbSSOEnabled)).setChecked(true);
        ((EditText) settings.findViewById(R.id.etPortalUrl)).setText(server.url() + "/sso/portal?OrganizationName=Northwind");
        ((EditText) settings.findViewById(R.id.etSSOOrganization)).setText("Northwind");
        // No user is logged in during this test, and the offline-user block is expected to be
        // hidden in that case.
        assertEquals(View.GONE, settings.findViewById(R.id.llOfflineUser).getVisibility());
        settings.findViewById(R.id.btnSave).performClick();

        // A fresh SessionManager reads back what Save persisted, so these checks cover stored
        // values, not the activity's fields.
        SessionManager session = new SessionManager(app);
        HashMap<String, String> saved = session.getUserSettings();
        assertEquals(server.url(), saved.get("ServiceURL"));
        assertEquals("UK / Europe Test", saved.get("Region"));
        // Main-page index 3, chosen above, is expected to be saved as My Incidents.
        assertEquals("My Incidents", saved.get("MainPage"));
        assertTrue(session.getBoolean("ISSSOEnabled"));
        assertEquals("Northwind", session.getString("SSOOrganization"));
        // Save also closes the screen.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void offlineUserSetsThePeriodDownloadsNowAndOpensTheErrorLog() throws Exception {
        // Logging in gives a session with a Uid, and the incident types and update period below
        // are looked up by that uid.
        loginAs("Northwind", "bob", "bob-pass");
        int uid = Integer.parseInt(new SessionManager(app).getUserDetails().get("Uid"));
        Settings_Activity settings = settings();
        settings.findViewById(R.id.btnErrorLog).performClick();
        assertEquals(OfflineErrorLog.class.getName(), nextStarted());

        // The button only queues the service; runStartedService runs it, and waiting for the
        // snackbar makes sure the run has ended before the database is counted.
        settings.findViewById(R.id.btnDownloadNow).performClick();
        runStartedService(MetaDataDownloadService.class);
        waitFor(() -> showsSnackbar(settings, "Offline data downloaded."));
        assertEquals(2, new DataSource(app).getIncidentTypes(String.valueOf(uid)).size());

        ((EditText) settings.findViewById(R.id.etUpdatePeriod)).setText("3");
        // Saving with 3 in the period field stores 3 for bob and arms a repeating alarm: 3 ×
        // INTERVAL_DAY = 3 × 86,400,000 = 259,200,000 ms.
        settings.findViewById(R.id.btnSave).performClick();
        assertEquals(3, new DataSource(app).getPeriod(uid));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(3 * AlarmManager.INTERVAL_DAY, alarms.getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void signOnThroughThePortalLogsIn() throws Exception {
        SessionManager session = new SessionManager(app);
        // The flag is set before Login_Activity is built, so the screen starts with the password
        // form hidden and only the sign-on button in use.
        session.setValue("ISSSOEnabled", true);
        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.form_auth_container).getVisibility());
        login.findViewById(R.id.btn_sso_login).performClick();
        // With no PortalURL stored, the sign-on button is expected to report the missing address
        // instead of opening the portal.
        waitFor(() -> showsSnackbar(login, "SSO Url is missing, please contact administrator."));

        session.setValue("PortalURL", server.url() + "/sso/portal?OrganizationName=Northwind");
        session.setValue("SSOOrganization", "Northwind");
        login.findViewById(R.id.btn_sso_login).performClick();
        // The portal is started for a result, which is what lets the test hand its answer back
        // through receiveResult further down.
        Intent portal = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(SSO_Authentication_Activity.class.getName(), portal.getComponent().getClassName());

        // The portal page signs the user in and sends the browser on with the user's name.
        HttpURLConnection signIn = (HttpURLConnection) new URL(server.url() + "/sso/signin?OrganizationName=Northwind&UserName=alice").openConnection();
        // Redirects are not followed, so the Location header of the sign-in response can be read;
        // it holds a path that is appended to the server address to give the page the browser
        // would go to next.
        signIn.setInstanceFollowRedirects(false);
        String done = server.url() + signIn.getHeaderField("Location");
        // Building the portal activity from the same intent makes it load the SSO_PORTAL_URL
        // extra, which the next assertion checks against the web view.
        SSO_Authentication_Activity sso = Robolectric.buildActivity(SSO_Authentication_Activity.class, portal).setup().get();
        WebView web = sso.findViewById(R.id.wvPortal);
        assertEquals(portal.getStringExtra("SSO_PORTAL_URL"), shadowOf(web).getLastLoadedUrl());
        // When the web view is sent to that follow-on address, its client is expected to intercept
        // it by returning true and to set RESULT_OK on the portal activity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, done));
        assertEquals(Activity.RESULT_OK, shadowOf(sso).getResultCode());

        // The portal's result intent is handed back to the login screen, as the framework would do
        // once the portal finishes.
        shadowOf(login).receiveResult(portal, Activity.RESULT_OK, shadowOf(sso).getResultIntent());
        waitFor(() -> showsSnackbar(login, "Login successful."));
        assertEquals("alice", session.getUserDetails().get("UserName"));
        // The login screen finishes only after its sign-in work completes, so the test waits for
        // that rather than checking at once.
        waitFor(login::isFinishing);
        assertEquals(Home_Activity.class.getName(), nextStarted());
    }

    /** Runs bob's full download as its callers start it, with this receiver or none, and gives bob's uid. */
    private int download(ResultReceiver receiver) throws Exception {
        // The token comes from the JSON that loginAs returns, and it is passed to the service as
        // the "token" extra.
        String token = loginAs("Northwind", "bob", "bob-pass").get("Token").getAsString();
        int uid = Integer.parseInt(new SessionManager(app).getUserDetails().get("Uid"));
        Intent start = new Intent(app, MetaDataDownloadService.class).putExtra("className", "Settings_Activity").putExtra("uid", uid)
                .putExtra("serviceurl", server.url()).putExtra("token", token).putExtra("username", "bob").putExtra("downloadtype", 0);
        if (receiver != null) {
            start.putExtra("receiver", receiver);
        }
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1, without going
        // through the framework's service start.
        Robolectric.buildService(MetaDataDownloadService.class, start).create().startCommand(0, 1);
        settle();
        // Idling the main looper delivers any results the service posted there before the uid is
        // returned to the test.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return uid;
    }

    @Test
    public void aFailedOfflineDataDownloadStaysReportedAsFailed() throws Exception {
        // Removing workflowElements from the server's data makes that part of the download fail
        // while the other parts can still succeed.
        server.data().remove("workflowElements");
        List<Integer> ends = new ArrayList<>();
        download(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Only result codes 1 and 2 are recorded. The assertion below requires a single 2
                // and no 1, so a part that succeeds later must not replace the failure as the
                // reported end.
                if (resultCode == 1 || resultCode == 2) {
                    ends.add(resultCode);
                }
            }
        });
        assertEquals(Arrays.asList(2), ends);
    }

    @Test
    public void aDownloadStartedWithoutAReceiverPostsItsEnd() throws Exception {
        int uid = download(null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no receiver, the end of the run is expected as a notification whose id is the uid
        // plus 4000; for uid 7 that is 4007.
        assertNotNull(shadowOf(notifications).getNotification(uid + 4000));
    }

    @Test
    public void theAlarmDownloadsAgainAndBootRearmsIt() throws Exception {
        loginAs("Northwind", "bob", "bob-pass");
        int uid = Integer.parseInt(new SessionManager(app).getUserDetails().get("Uid"));
        DataSource data = new DataSource(app);
        // Arms bob's periodic update with a period of 2, which the last assertion reads back as
        // two days.
        com.torvato.sahanarunalu.ims_androidmobileapplication.common.CommonUtils.getInstance()
                .setAlarmTime(app, 2, data, uid, false, 0L, "token", server.url(), "bob");
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();

        // Sending the alarm's PendingIntent does what the alarm would do when it fires, and idling
        // the looper lets the receiver run.
        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Other services may have been started first, so they are skipped until the download
        // service's intent turns up; download stays null if none was started.
        while (download != null && !download.getComponent().getClassName().equals(MetaDataDownloadService.class.getName())) {
            download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull(download);
        // The className extra marks where the download came from: the alarm path passes
        // PeriodicUpdateReceiver, while download() above passes Settings_Activity.
        assertEquals("PeriodicUpdateReceiver", download.getStringExtra("className"));
        assertEquals(uid, download.getIntExtra("uid", 0));

        // The alarm is cancelled first, so the alarm found at the end can only have come from the
        // boot broadcast.
        am.cancel(alarm.operation);
        assertNull(shadowOf(am).getNextScheduledAlarm());
        // A device set to another language re-arms it too.
        java.util.Locale language = java.util.Locale.getDefault();
        // The default locale is a JVM-wide setting, so the finally block restores it and later
        // tests do not run under French.
        java.util.Locale.setDefault(java.util.Locale.FRANCE);
        try {
            new PeriodicUpdateReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        } finally {
            java.util.Locale.setDefault(language);
        }
        // Boot re-arms the alarm with the stored two-day period: 2 × 86,400,000 = 172,800,000 ms.
        assertEquals(2 * AlarmManager.INTERVAL_DAY, shadowOf(am).getNextScheduledAlarm().getIntervalMs());
    }
}
