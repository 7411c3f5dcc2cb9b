/*
 * Robolectric tests of the home screen for a user logged in online. openHome logs in and builds
 * the screen before each test. The tests check the four badge counts loaded from the server, that
 * each tile and its drawer item open the same screen, the incident-type dialog, and logging out.
 * Counts, dialogs and menu items appear after setup, so those checks go through waitFor; clicks
 * that only start an activity are checked at once through nextStarted.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Home_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Login_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.MultipleRegisters_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.MyAction_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.MyIncident_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.MyInvestigation_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.MyPendingApproval_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Report_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Settings_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Support_Activity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The home screen of a user logged in online, against the incident service stand-in. */
public class HomeTest extends AppTest {

    /**
     * Rebuilt by openHome before every test, so no screen state carries over between tests.
     */
    private Home_Activity home;

    @Before
    public void openHome() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        home = Robolectric.buildActivity(Home_Activity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void badgesCountTheUsersItemsAtTheServer() {
        // Each badge stays empty until its count arrives, so all four must be filled before any of
        // them is compared.
        waitFor(() -> !text(R.id.tvMyIncidentsCount).isEmpty() && !text(R.id.tvMyActionsCount).isEmpty()
                && !text(R.id.tvMyApprovalsCount).isEmpty() && !text(R.id.tvMyInvestigationsCount).isEmpty());
        assertEquals("3", text(R.id.tvMyIncidentsCount));
        assertEquals("3", text(R.id.tvMyActionsCount));
        assertEquals("2", text(R.id.tvMyApprovalsCount));
        assertEquals("2", text(R.id.tvMyInvestigationsCount));
    }

    @Test
    public void eachTileAndDrawerItemOpensItsScreen() {
        // Each row pairs a tile with the drawer item for the same screen, and screens holds the
        // expected activity at the same index, so both arrays must keep the same order and length.
        int[][] tiles = {{R.id.ivMyIncidents, R.id.nav_myincidents}, {R.id.ivMyActions, R.id.nav_myactions},
                {R.id.ivIncidentRegister, R.id.nav_incidentregister}, {R.id.ivMyApprovals, R.id.nav_myapprovals},
                {R.id.ivMyInvestigations, R.id.nav_myinvestigations}, {R.id.ivReports, R.id.nav_reporting},
                {R.id.ivSupport, R.id.nav_support}, {R.id.ivSettings, R.id.nav_settings}};
        Class<?>[] screens = {MyIncident_Activity.class, MyAction_Activity.class, MultipleRegisters_Activity.class,
                MyPendingApproval_Activity.class, MyInvestigation_Activity.class, Report_Activity.class,
                Support_Activity.class, Settings_Activity.class};
        NavigationView drawer = home.findViewById(R.id.nav_view);
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i][0]).performClick();
            // The started activity is taken after each single click, so each assertion sees only
            // what that click opened.
            assertEquals(screens[i].getName(), nextStarted());
            home.onNavigationItemSelected(drawer.getMenu().findItem(tiles[i][1]));
            assertEquals(screens[i].getName(), nextStarted());
        }
        // New incident asks for the incident type among those the server offers for adding.
        home.findViewById(R.id.ivNewIncident).performClick();
        // The dialog can be present before its list is filled, so the wait holds until one
        // expected type shows. A type the server does not offer for adding must be absent.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Property Damage"));
        List<String> types = texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertTrue(types.contains("Injury"));
        assertFalse(types.contains("Audit Finding"));
    }

    @Test
    public void showsOnlineAndLogsOut() {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The toolbar's online item is awaited before logging out.
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_online) != null);
        NavigationView drawer = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_logout));
        assertEquals(Login_Activity.class.getName(), nextStarted());
        // Logging out must clear the session as well as open the login screen.
        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
    }
}
