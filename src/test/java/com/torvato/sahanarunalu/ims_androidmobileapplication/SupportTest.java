/*
 * Walks the support screens before and after login. It covers the support menu's rows, the shorter
 * list shown before login, the help pages that need no session, the three mail forms that post
 * through the test server's outbox, their drawers' new-incident item, and the report screen that
 * hands off to a browser. Rows are tapped through the RecyclerView's view holders. Started
 * activities are read back from Robolectric's record, and mail is checked in server.outbox.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.FAQ_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Login_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Report_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.SupportD_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Support_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Support_GetingStarted;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.support_ContactSupport;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.support_ReportAnIssue;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.support_Suggestions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Support, its pages and messages, and the report link. */
public class SupportTest extends AppTest {

    /**
     * findViewHolderForAdapterPosition gives null for a row that has not been laid out, so this
     * works only for rows visible once the activity is set up; any other row fails with a
     * NullPointerException.
     */
    private static void tapRow(Activity activity, int row) {
        ((RecyclerView) activity.findViewById(R.id.rv)).findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    @Test
    public void theSupportMenuOpensItsFiveScreens() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        Support_Activity support = Robolectric.buildActivity(Support_Activity.class).setup().get();
        // The classes are listed in the menu's row order, so row i is expected to open screens[i].
        Class<?>[] screens = {Support_GetingStarted.class, FAQ_Activity.class, support_ReportAnIssue.class,
                support_ContactSupport.class, support_Suggestions.class};
        for (int row = 0; row < screens.length; row++) {
            tapRow(support, row);
            assertEquals(screens[row].getName(), nextStarted());
        }
    }

    @Test
    public void beforeLoginSupportOffersGettingStartedAndFaqAndItsPullStops() throws Exception {
        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        login.findViewById(R.id.linkGetSupport).performClick();
        // The intent the support link started is reused to build the pre-login support screen, so
        // that screen gets whatever extras the link sets.
        Intent open = org.robolectric.Shadows.shadowOf(login).getNextStartedActivity();
        SupportD_Activity support = Robolectric.buildActivity(SupportD_Activity.class, open).setup().get();
        // Before login the list has two rows, and row 1 is expected to open the FAQ.
        assertEquals(2, ((RecyclerView) support.findViewById(R.id.rv)).getAdapter().getItemCount());
        tapRow(support, 1);
        assertEquals(FAQ_Activity.class.getName(), nextStarted());

        SwipeRefreshLayout pull = support.findViewById(R.id.swipe_refresh_layout);
        pullToRefresh(pull);
        // After a pull the refresh indicator is expected to be off, so the screen has to stop it
        // itself.
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void gettingStartedAndFaqAreReadableWithoutASession() {
        // No loginAs is called here, so both pages must show their text without a session.
        assertTrue(shows(Robolectric.buildActivity(Support_GetingStarted.class).setup().get(), "Log in with your organisation"));
        assertTrue(shows(Robolectric.buildActivity(FAQ_Activity.class).setup().get(), "Can I work without a connection?"));
    }

    @Test
    public void eachMessageScreenSendsItsMailThroughTheServer() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        // Each row holds a screen's class followed by the ids of its email field, its message
        // field and its send button.
        Object[][] screens = {{support_ReportAnIssue.class, R.id.rIssueEmail, R.id.rIssueMessage, R.id.rIssueSendMail},
                {support_ContactSupport.class, R.id.csEmail, R.id.csMessage, R.id.csSendMaIL},
                {support_Suggestions.class, R.id.suggestionsEmail, R.id.suggestionsMessage, R.id.suggestionSendMail}};
        for (Object[] screen : screens) {
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen[0]).setup().get();
            // The email field is expected to be filled in with alice's address when the screen
            // opens.
            assertEquals("alice@northwind.example", ((EditText) activity.findViewById((int) screen[1])).getText().toString());
            activity.findViewById((int) screen[3]).performClick();
            // A send with an empty message is refused with a snackbar before anything reaches the
            // server.
            waitFor(() -> showsSnackbar(activity, "Please enter message and email address."));
            ((EditText) activity.findViewById((int) screen[2])).setText("The sync & the list!");
            // The outbox size is taken before sending, so the new mail is the one at that index.
            int sent = server.outbox.size();
            activity.findViewById((int) screen[3]).performClick();
            waitFor(() -> showsSnackbar(activity, "Message sent successfully."));
            JsonObject mail = server.outbox.get(sent);
            assertEquals("The sync & the list!", mail.get("body").getAsString());
            assertEquals("alice@northwind.example", mail.get("fromEmail").getAsString());
        }
    }

    @Test
    public void theirDrawersNewIncidentAsksTheServerBeforeAnyMail() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        for (Class<? extends Activity> screen : new Class[]{support_ReportAnIssue.class, support_ContactSupport.class, support_Suggestions.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            NavigationView drawer = activity.findViewById(R.id.nav_view);
            ((NavigationView.OnNavigationItemSelectedListener) activity).onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_newincident));
            // The test waits for a dialog whose texts include Injury before moving on.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Injury"));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            // Clearing Robolectric's latest-dialog record means the next screen's wait cannot be
            // satisfied by this screen's dialog.
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void reportsOpenTheReportAddressWithTheTokenAndClose() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        // A token such as Base64 gives, with signs that a query string reserves.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("PrefUserDetails", 0).edit().putString("Token", "ab+c/d==").commit();
        Report_Activity report = Robolectric.buildActivity(Report_Activity.class).setup().get();
        Intent browser = nextStarted(Intent.ACTION_VIEW);
        // Each reserved sign is expected to be percent-encoded: + as %2B, / as %2F and = as %3D.
        // The encoded token appears both as viewIncident and as token.
        assertEquals(server.url() + "/Security/Login?returnUrl=Report&Application=Mobile&ByPassTokenExpiration=true&section=IncidentReports&viewIncident="
                + "ab%2Bc%2Fd%3D%3D&token=ab%2Bc%2Fd%3D%3D", browser.getDataString());
        // getQueryParameter decodes the value, so the browser side gets the original token back.
        assertEquals("ab+c/d==", browser.getData().getQueryParameter("token"));
        assertTrue(report.isFinishing());
    }

    /**
     * Drains started activities until it finds one with the given action, dropping any others on
     * the way, and throws when none is left.
     */
    private static Intent nextStarted(String action) {
        for (Intent i; (i = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        throw new AssertionError("nothing started for " + action);
    }
}
