/*
 * Tests the four personal list screens (incidents, actions, investigations and approvals). The
 * open helper logs in, builds the list activity and waits for a known row. The tap helper clicks a
 * row and returns the DataSet bundle of the IncidentDetails_Activity it starts, and tabType reads
 * which workflow tab that bundle points at. Several tests edit server.data() before or during the
 * test to shape what the list receives. Others switch connectivity with setConnected to cover
 * offline taps and paging, and the assertions rest on the seeded ids, titles and counts.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.IncidentDetails_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.MyAction_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.MyIncident_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.MyInvestigation_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.MyPendingApproval_Activity;

import com.sun.net.httpserver.HttpServer;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

/** The four personal lists and a tap on their rows, against the incident service stand-in. */
public class MyListsTest extends AppTest {

    /** Opens the list as the user, waiting for the row that shows this text. */
    private <T extends Activity> T open(Class<T> list, String user, String password, String rowText) throws Exception {
        // The login has to come first so the list activity finds a session when it is set up and
        // starts loading.
        loginAs("Northwind", user, password);
        T activity = Robolectric.buildActivity(list).setup().get();
        // Waiting for one specific row text, rather than any content, makes sure the first page
        // has arrived before callers look at rows.
        waitFor(() -> shows(activity, rowText));
        return activity;
    }

    /** Taps the row and gives the "DataSet" of the incident screen it opens. */
    private static Bundle tap(Activity activity, int row) {
        RecyclerView rv = activity.findViewById(R.id.rv);
        // findViewHolderForAdapterPosition only gives a holder for a row that is laid out, so the
        // row index must be one already on screen.
        rv.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The bundle under "DataSet" is what the details screen receives: the incident id, the tab
        // index under DataId and the tab list under MenuItems.
        return waitForStarted(IncidentDetails_Activity.class).getBundleExtra("DataSet");
    }

    /** Adds ten copies of the seed's incident at this index to the server, with ids 100 to 109. */
    private void addTenCopiesOf(int index) {
        JsonArray incidents = server.data().getAsJsonArray("incidents");
        for (int i = 100; i < 110; i++) {
            // deepCopy keeps each copy separate from the seeded object, so setting IncidentId on
            // it leaves the original row untouched.
            JsonObject copy = incidents.get(index).getAsJsonObject().deepCopy();
            copy.addProperty("IncidentId", i);
            incidents.add(copy);
        }
    }

    @SuppressWarnings("unchecked")
    private static String tabType(Bundle dataSet) {
        // MenuItems is the list of workflow tabs put in the bundle, and DataId indexes into it.
        // For example, DataId 0 with a first tab of type IncidentObject gives "IncidentObject".
        List<HashMap<String, String>> tabs = (List<HashMap<String, String>>) dataSet.getSerializable("MenuItems");
        return tabs.get(dataSet.getInt("DataId")).get("WorkflowElementTypeName");
    }

    @Test
    public void myIncidentsListsTheReportedIncidentsAndOpensTheFirstTab() throws Exception {
        MyIncident_Activity activity = open(MyIncident_Activity.class, "alice", "alice-pass", "Slip in warehouse");
        assertTrue(shows(activity, "Back strain lifting boxes"));
        assertTrue(shows(activity, "Cut finger on packing knife"));
        // The forklift incident shows in alice's investigations and approvals, but it must not be
        // among the incidents she reported.
        assertFalse(shows(activity, "Forklift scraped racking"));
        Bundle dataSet = tap(activity, 0);
        assertEquals("1", dataSet.getString("IncidentId"));
        assertEquals(0, dataSet.getInt("DataId"));
        assertEquals("IncidentObject", tabType(dataSet));
    }

    @Test
    public void missingReportedDateShowsNoText() throws Exception {
        MyIncident_Activity activity = open(MyIncident_Activity.class, "alice", "alice-pass", "Cut finger on packing knife");
        // The "Reported on " label is still shown with nothing after it, and a missing date must
        // never be printed as the text NULL.
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Reported on "));
        assertFalse(shows(activity, "NULL"));
    }

    @Test
    public void myActionsOpenTheActionTabOfTheirIncident() throws Exception {
        MyAction_Activity activity = open(MyAction_Activity.class, "alice", "alice-pass", "Repair racking");
        RecyclerView rv = activity.findViewById(R.id.rv);
        // Alice has three actions in the seed. The one in row 1 is complete, so its bar reads 100.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals(100, ((ProgressBar) rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.progressbar)).getProgress());
        Bundle dataSet = tap(activity, 1);
        assertEquals("2", dataSet.getString("IncidentId"));
        // Action rows carry both their incident id and their own action id, and they open on the
        // ActionObject tab.
        assertEquals("3", dataSet.getString("IncidentActionId"));
        assertEquals("ActionObject", tabType(dataSet));
    }

    @Test
    public void anActionWithoutPercentageShowsAnEmptyBar() throws Exception {
        MyAction_Activity activity = open(MyAction_Activity.class, "alice", "alice-pass", "Replace packing knives");
        RecyclerView rv = activity.findViewById(R.id.rv);
        // Row 2 has no percentage, and its bar falls back to 0 instead of failing to bind.
        assertEquals(0, ((ProgressBar) rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.progressbar)).getProgress());
    }

    @Test
    public void myInvestigationsOpenTheInvestigationTab() throws Exception {
        MyInvestigation_Activity activity = open(MyInvestigation_Activity.class, "alice", "alice-pass", "Forklift scraped racking");
        Bundle dataSet = tap(activity, 0);
        assertEquals("2", dataSet.getString("IncidentId"));
        assertEquals("InvestigateObject", tabType(dataSet));
    }

    @Test
    @Config(qualifiers = "h470dp")
    public void myInvestigationsEndReachedOfflineLoadsTheNextPageBackOnline() throws Exception {
        // Ten copies of incident 1 join the two seeded investigations, so 12 rows are expected
        // once the next page is loaded.
        addTenCopiesOf(1);
        MyInvestigation_Activity activity = open(MyInvestigation_Activity.class, "alice", "alice-pass", "Forklift scraped racking");
        RecyclerView rv = activity.findViewById(R.id.rv);
        // Reaching the end while offline must not use up the load-more. Going back up and down
        // again once online triggers the next page, taking the count to 12.
        setConnected(false);
        rv.scrollBy(0, 10000);
        settle();
        setConnected(true);
        rv.scrollBy(0, -10000);
        rv.scrollBy(0, 10000);
        waitFor(() -> rv.getAdapter().getItemCount() == 12);
    }

    @Test
    public void myApprovalsOpenTheTabAwaitingApproval() throws Exception {
        MyPendingApproval_Activity activity = open(MyPendingApproval_Activity.class, "alice", "alice-pass", "Forklift scraped racking");
        Bundle dataSet = tap(activity, 1);
        assertEquals("2", dataSet.getString("IncidentId"));
        assertEquals("InvestigateObject", tabType(dataSet));
    }

    @Test
    public void myApprovalsRefreshedWhenNoneAreLeftListNone() throws Exception {
        MyPendingApproval_Activity activity = open(MyPendingApproval_Activity.class, "alice", "alice-pass", "Forklift scraped racking");
        // Moving every incident to another approver leaves nothing for alice to approve.
        for (JsonElement incident : server.data().getAsJsonArray("incidents")) {
            incident.getAsJsonObject().addProperty("Approver", "S9");
        }
        // The refresh must replace the list, not add to it, so the old row disappears and the
        // empty-list snackbar shows.
        pullToRefresh(activity.findViewById(R.id.swipe_refresh_layout));
        waitFor(() -> showsSnackbar(activity, "There are no approvals."));
        assertFalse(shows(activity, "Forklift scraped racking"));
    }

    @Test
    public void myApprovalsLeftAndReturnedToWhileLoadingCloseTheirDialog() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        // The slow server keeps the first load in flight, so the loading dialog is still showing
        // when the screen is left.
        HttpServer slow = pointAtASlowServer();
        ActivityController<MyPendingApproval_Activity> list = Robolectric.buildActivity(MyPendingApproval_Activity.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Pausing, stopping and restarting mimics leaving the screen and coming back. The dialog
        // from the first load must be dismissed, not left showing.
        list.pause().stop().restart();
        assertFalse(loading.isShowing());
        // Stopping with no delay shuts the slow server down at once, so it does not outlive the
        // test.
        slow.stop(0);
    }

    @Test
    public void twoRowsTappedBeforeEitherAnswersOpenEachItsOwnIncident() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        // My incidents is left out of this loop. Each of the other three screens is checked the
        // same way.
        for (Class<? extends Activity> list : new Class[]{MyAction_Activity.class, MyInvestigation_Activity.class, MyPendingApproval_Activity.class}) {
            Activity activity = Robolectric.buildActivity(list).setup().get();
            RecyclerView rv = activity.findViewById(R.id.rv);
            // The adapter can still be null before the first answer arrives, hence the null check
            // before counting rows.
            waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() >= 2);
            // Both taps go out before either answer comes back. Each must start its own details
            // screen rather than both opening the same one.
            rv.findViewHolderForAdapterPosition(0).itemView.performClick();
            rv.findViewHolderForAdapterPosition(1).itemView.performClick();
            Bundle one = waitForStarted(IncidentDetails_Activity.class).getBundleExtra("DataSet");
            Bundle other = waitForStarted(IncidentDetails_Activity.class).getBundleExtra("DataSet");
            // Ids are compared as incident/action pairs because two action rows can share an
            // incident id. The class name is the failure message, so a failure names the screen.
            assertNotEquals(list.getSimpleName(), one.getString("IncidentId") + "/" + one.getString("IncidentActionId"),
                    other.getString("IncidentId") + "/" + other.getString("IncidentActionId"));
        }
    }

    @Test
    public void offlineATapOpensTheCachedTabsOnlyAndBackOnlineEveryTapOpens() throws Exception {
        MyIncident_Activity activity = open(MyIncident_Activity.class, "bob", "bob-pass", "Pallet fell from racking");
        // The first tap, made online, lets row 0's tabs be kept for offline use. Offline, row 0
        // still opens on its IncidentObject tab.
        tap(activity, 0);
        setConnected(false);
        Bundle dataSet = tap(activity, 0);
        assertEquals("IncidentObject", tabType(dataSet));
        RecyclerView rv = activity.findViewById(R.id.rv);
        // Row 1 was never opened online, so offline it only shows a toast and starts nothing.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("No offline details available.", ShadowToast.getTextOfLatestToast());
        setConnected(true);
        // Once back online, the same row opens normally.
        assertEquals("IncidentObject", tabType(tap(activity, 1)));
    }

    @Test
    @Config(qualifiers = "h470dp")
    public void anEmptyLaterPageKeepsTheLoadedPagesSoAFailedRetryIsReported() throws Exception {
        addTenCopiesOf(0);
        MyIncident_Activity activity = open(MyIncident_Activity.class, "alice", "alice-pass", "Slip in warehouse");
        // Rows go between the count and the page: page 2 comes back empty, the count unchanged.
        HttpServer emptied = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        emptied.createContext("/", exchange -> {
            // The count of 13 matches the list as loaded: alice's three seeded incidents plus the
            // ten copies.
            byte[] page = "{\"RecordCount\":13,\"Data\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        emptied.start();
        // Points the session at the new server, so the next page request gets the empty answer.
        new SessionManager(activity).setUserSettings("http://127.0.0.1:" + emptied.getAddress().getPort(), "", "Home", "USA Test");
        RecyclerView rv = activity.findViewById(R.id.rv);
        rv.scrollBy(0, 10000);
        settle();
        // Stopping the server makes the retry fail. Because the empty page left the loaded rows in
        // place, scrolling can still reach the end and the failure shows as a snackbar.
        emptied.stop(0);
        rv.scrollBy(0, -10000);
        rv.scrollBy(0, 10000);
        waitFor(() -> showsSnackbar(activity, "Error, please contact administrator."));
    }
}
