/*
 * Covers the offline user's path. An online login as bob starts MetaDataDownloadService, which
 * loginAndDownload runs by hand and follows through its progress dialog to the single screen it
 * opens. Afterwards, the local DataSource is checked for the downloaded incident types, menu items
 * and staff. A later login must show the shorter user-data message, and a database left at an
 * older version must be rebuilt and end the session. With no connection, only a user already
 * cached for offline use can log in.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Home_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Login_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.MetaDataDownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** An offline user's data download at login, and login without a connection. */
public class OfflineTest extends AppTest {

    /**
     * Fills the form the same way as the online login test, with the organisation fixed to
     * Northwind. The caller does the waiting.
     */
    private Login_Activity login(String user, String password) {
        Login_Activity activity = Robolectric.buildActivity(Login_Activity.class).setup().get();
        ((EditText) activity.findViewById(R.id.input_organization)).setText("Northwind");
        ((EditText) activity.findViewById(R.id.input_email)).setText(user);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    /** Logs in online and runs the download the login starts, up to the screen it opens. */
    private String loginAndDownload(String expectedMessage) {
        Login_Activity activity = login("bob", "bob-pass");
        waitFor(() -> showsSnackbar(activity, "Login successful."));
        // The login only starts the service, so the test runs it itself before the progress dialog
        // can appear.
        runStartedService(MetaDataDownloadService.class);
        // The dialog text is matched by prefix, so extra text after the expected message is
        // accepted.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith(expectedMessage)));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(activity::isFinishing);
        // The progress dialog must be closed by the time the login screen finishes.
        assertFalse(progress.isShowing());
        String opened = nextStarted();
        // A second nextStarted returning null proves the next screen was started exactly once.
        assertNull("the next screen opens once", nextStarted());
        return opened;
    }

    @Test
    public void offlineUsersLoginDownloadsTheOfflineDataThenOpensTheMainPage() {
        assertEquals(Home_Activity.class.getName(), loginAndDownload("Downloading offline data, Please wait..."));
        // Uid is kept as a string in the session details and is parsed to query the local tables.
        int uid = Integer.parseInt(new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails().get("Uid"));
        DataSource data = new DataSource(RuntimeEnvironment.getApplication());
        // The expected counts come from bob's seeded data: 2 incident types, 4 menu items for menu
        // 1, and 5 staff on a first page of up to 20.
        assertEquals(2, data.getIncidentTypes(String.valueOf(uid)).size());
        assertEquals(4, data.getMenuItems(uid, 1).size());
        assertEquals(5, data.getStaffList(uid, "", "", 0, 20).getRecordCount());
    }

    @Test
    public void aDatabaseUpgradeFirstOpenedByAServiceThreadRebuildsItAndLogsOut() throws Exception {
        loginAs("Northwind", "bob", "bob-pass");
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Creates the database file under the app's name and stamps it at version 23, one below
        // the 24 asserted after, so the next open has to upgrade it.
        SQLiteDatabase earlier = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("IncidentManagerDB.db"), null);
        earlier.setVersion(23);
        earlier.close();
        // The first open happens on a plain worker thread, so the upgrade and logout run off the
        // main thread.
        Thread worker = new Thread(() -> new DataSource(app).open());
        worker.start();
        worker.join();
        SQLiteDatabase upgraded = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("IncidentManagerDB.db"), null);
        assertEquals(24, upgraded.getVersion());
        upgraded.close();
        assertFalse(new SessionManager(app).isLoggedIn());
        // The expiry toast is only seen after the main looper is idled, since it is shown from
        // there.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Your session has expired, please login again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laterLoginUpdatesTheUserDataOnce() {
        loginAndDownload("Downloading offline data, Please wait...");
        // With the session cleared, the next login must show the user-data message instead of the
        // full offline download, and still open Home_Activity once.
        new SessionManager(RuntimeEnvironment.getApplication()).clearData();
        assertEquals(Home_Activity.class.getName(), loginAndDownload("Downloading user data, Please wait..."));
    }

    @Test
    public void withoutConnectionOnlyACachedOfflineUserLogsIn() throws Exception {
        // Both users log in online first, but only bob is an offline user, so only bob can log in
        // later without a connection.
        loginAs("Northwind", "alice", "alice-pass");
        loginAs("Northwind", "bob", "bob-pass");
        new SessionManager(RuntimeEnvironment.getApplication()).clearData();
        setConnected(false);

        // Passwords are left empty. Offline, bob is let in without one, while alice is refused
        // with the offline-user message.
        Login_Activity refused = login("alice", "");
        waitFor(() -> showsSnackbar(refused, "Cannot login as an offline user."));
        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());

        Login_Activity accepted = login("bob", "");
        // The offline login finishes at once, so no wait is needed before checking.
        assertTrue(accepted.isFinishing());
        assertEquals(Home_Activity.class.getName(), nextStarted());
        assertEquals("bob", new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails().get("UserName"));
    }
}
