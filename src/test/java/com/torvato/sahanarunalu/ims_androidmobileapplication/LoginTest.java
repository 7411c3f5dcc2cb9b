/*
 * Drives the login screen through its form and checks each outcome. The login helper fills the
 * three fields of a freshly set-up Login_Activity and clicks the button. Each test then waits for
 * the snackbar the screen shows and checks the result. A success must leave a saved session,
 * finish the activity and start Home_Activity. A wrong password leaves neither, and an empty
 * organisation is rejected before any request reaches server.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Home_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Login_Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Online login from the login screen, against the incident service stand-in. */
public class LoginTest extends AppTest {

    /**
     * Returns right after the click without waiting, so every caller must wait for the snackbar
     * before asserting anything about the answer.
     */
    private Login_Activity login(String org, String user, String password) {
        Login_Activity activity = Robolectric.buildActivity(Login_Activity.class).setup().get();
        ((EditText) activity.findViewById(R.id.input_organization)).setText(org);
        ((EditText) activity.findViewById(R.id.input_email)).setText(user);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    @Test
    public void loginSucceedsThenOpensTheMainPage() {
        Login_Activity activity = login("Northwind", "alice", "alice-pass");
        waitFor(() -> showsSnackbar(activity, "Login successful."));
        // A new SessionManager on the application context checks the saved login state from
        // outside the activity, not state the activity holds.
        assertTrue(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
        waitFor(activity::isFinishing);
        assertEquals(Home_Activity.class.getName(), nextStarted());
    }

    @Test
    public void aPasswordWithSpacesAndSignsLogsIn() {
        // The space and ampersand must reach the server unchanged for this password to match, so
        // this checks how the form encodes the request.
        Login_Activity activity = login("Contoso", "carol", "carol pass&7");
        waitFor(() -> showsSnackbar(activity, "Login successful."));
    }

    @Test
    public void wrongPasswordFailsAndStays() {
        Login_Activity activity = login("Northwind", "alice", "wrong");
        waitFor(() -> showsSnackbar(activity, "Login failed."));
        assertFalse(activity.isFinishing());
        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
    }

    @Test
    public void emptyOrganisationSendsNoRequest() {
        Login_Activity activity = login("", "alice", "alice-pass");
        waitFor(() -> showsSnackbar(activity, "Enter login details correctly."));
        // A request count of zero shows the empty organisation was caught on the device, before
        // anything was sent.
        assertEquals(0, server.requestCount());
    }
}
