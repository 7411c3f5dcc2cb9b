/*
 * Robolectric tests of an incident's actions, documents and linkages tabs, and of discarding an
 * incident from the drawer. tab builds any tab's intent from the user's incident entry by setting
 * DataId to the tab's index, so a test can open that screen directly. guest replaces the session
 * after that intent is built, and discard answers the confirm dialog and checks that a blank
 * incident screen follows. Offline cases turn the connection off before building a screen, then
 * check that a later DataSyncService run sends what was queued.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.IncidentActions_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.IncidentDetails_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.IncidentDocuments_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.IncidentLinkages_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.IncidentNewDocuments_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.DataSyncService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** An incident's actions, documents and linkages tabs, and discarding an incident. */
public class IncidentTabsTest extends AppTest {

    /** The intent for a tab of the user's first incident, as its previous tab hands it on. */
    private Intent tab(String incident, int index, Class<? extends Activity> screen) {
        Intent first = tapMyIncident(0, incident);
        first.getBundleExtra("DataSet").putInt("DataId", index);
        // putExtras copies every extra of the entry's intent, including the DataSet bundle holding
        // the tab index, into an intent aimed at the wanted screen.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(first);
    }

    private static boolean addShown(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The add item can be missing from the menu or present but hidden; either way it counts as
        // not shown.
        return toolbar.getMenu().findItem(R.id.action_add) != null && toolbar.getMenu().findItem(R.id.action_add).isVisible();
    }

    @Test
    public void actionsComeFromTheServerAndOfflineFromTheCache() throws Exception {
        loginAs("Northwind", "bob", "bob-pass");
        Intent actionsTab = tab("Forklift scraped racking", 2, IncidentActions_Activity.class);
        IncidentActions_Activity actions = Robolectric.buildActivity(IncidentActions_Activity.class, actionsTab).setup().get();
        // The add item can appear later than the rows, so both are awaited before add is used.
        waitFor(() -> shows(actions, "Repair racking") && addShown(actions));
        actions.onOptionsItemSelected(((Toolbar) actions.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_add));
        // Add opens the details screen with IncidentActionId "0", which is the value for a new
        // action.
        assertEquals("0", waitForStarted(IncidentDetails_Activity.class).getBundleExtra("DataSet").getString("IncidentActionId"));

        // Downloading while online fills the stored data; the same intent then opens a second
        // screen, which must list the action with no connection.
        downloadOfflineData();
        setConnected(false);
        IncidentActions_Activity offline = Robolectric.buildActivity(IncidentActions_Activity.class, actionsTab).setup().get();
        waitFor(() -> shows(offline, "Repair racking"));
    }

    @Test
    public void aSyncEndingWhileTheActionsLoadLeavesNoDialogOpen() throws Exception {
        loginAs("Northwind", "bob", "bob-pass");
        Intent actionsTab = tab("Forklift scraped racking", 2, IncidentActions_Activity.class);
        // The slow server keeps the actions request pending while performOfflineProgress(1) is
        // called; after stopping the server, no dialog may be left showing.
        com.sun.net.httpserver.HttpServer slow = pointAtASlowServer();
        IncidentActions_Activity actions = Robolectric.buildActivity(IncidentActions_Activity.class, actionsTab).setup().get();
        actions.performOfflineProgress(1);
        settle();
        slow.stop(0);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));
    }

    @Test
    public void actionsOfAnIncidentTheUserHasNoPartInAreNotShown() throws Exception {
        loginAs("Northwind", "bob", "bob-pass");
        Intent actionsTab = tab("Forklift scraped racking", 2, IncidentActions_Activity.class);
        // Making another staff id the reporter of the second incident leaves this user no part in
        // it, so the screen shows the refusal and keeps add hidden.
        server.data().getAsJsonArray("incidents").get(1).getAsJsonObject().addProperty("IncidentReportedBy", "S3");
        IncidentActions_Activity actions = Robolectric.buildActivity(IncidentActions_Activity.class, actionsTab).setup().get();
        waitFor(() -> showsSnackbar(actions, "Sorry! You do not have permission to view this object."));
        assertFalse(addShown(actions));
    }

    @Test
    public void aNewDocumentWithAPickedFileReachesTheServerAndTheList() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        IncidentDocuments_Activity documents = Robolectric.buildActivity(IncidentDocuments_Activity.class, tab("Slip in warehouse", 3, IncidentDocuments_Activity.class)).setup().get();
        waitFor(() -> shows(documents, "Floor photo") && addShown(documents));
        documents.onOptionsItemSelected(((Toolbar) documents.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_add));
        Intent add = waitForStarted(IncidentNewDocuments_Activity.class);
        IncidentNewDocuments_Activity document = Robolectric.buildActivity(IncidentNewDocuments_Activity.class, add).setup().get();
        ((EditText) document.findViewById(R.id.etDocumentName)).setText("Witness note");
        document.findViewById(R.id.btnAttachFile).performClick();
        // The attach button starts a picker for a result; the test answers that request with a
        // content uri, as a picker would.
        Intent picker = shadowOf(document).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://com.example.files/note.txt");
        // The stream is registered before the result is delivered, so it is ready whenever the
        // screen reads the uri.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(file, new ByteArrayInputStream("The floor was wet.".getBytes(StandardCharsets.UTF_8)));
        shadowOf(document).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        // The picked file is shown by the last segment of its uri.
        assertTrue(shows(document, "note.txt"));
        document.findViewById(R.id.btnSave).performClick();
        runStartedService(DataSyncService.class);
        waitFor(document::isFinishing);

        JsonObject saved = null;
        // If several documents share the name, the last one is kept. FileString holds the file's
        // bytes in Base64, so decoding it must give back the registered text.
        for (JsonElement d : server.data().getAsJsonArray("documents")) {
            if (d.getAsJsonObject().get("Name").getAsString().equals("Witness note")) {
                saved = d.getAsJsonObject();
            }
        }
        assertEquals("The floor was wet.", new String(Base64.getDecoder().decode(saved.get("FileString").getAsString()), StandardCharsets.UTF_8));
        // Reopening the list with its original intent must show the new document fetched from the
        // server.
        IncidentDocuments_Activity back = Robolectric.buildActivity(IncidentDocuments_Activity.class, documents.getIntent()).setup().get();
        waitFor(() -> shows(back, "Witness note"));
    }

    @Test
    public void anExistingDocumentIsReadOnlyWithoutEditPermission() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        IncidentDocuments_Activity documents = Robolectric.buildActivity(IncidentDocuments_Activity.class, tab("Slip in warehouse", 3, IncidentDocuments_Activity.class)).setup().get();
        waitFor(() -> shows(documents, "Floor photo"));
        ((RecyclerView) documents.findViewById(R.id.rv)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = waitForStarted(IncidentNewDocuments_Activity.class);
        // editPermission is forced to false, so the screen must open read-only whatever the list
        // passed.
        open.getBundleExtra("DataSet").putBoolean("editPermission", false);
        IncidentNewDocuments_Activity document = Robolectric.buildActivity(IncidentNewDocuments_Activity.class, open).setup().get();
        assertEquals("Floor photo", ((EditText) document.findViewById(R.id.etDocumentName)).getText().toString());
        assertTrue(shows(document, "floor.txt"));
        assertFalse(document.findViewById(R.id.etDocumentName).isEnabled());
        assertFalse(document.findViewById(R.id.btnSave).isShown());
    }

    @Test
    public void aLinkageOpensItsAddressOrSaysThereIsNone() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        Intent linkagesTab = tab("Slip in warehouse", 3, IncidentLinkages_Activity.class);
        IncidentLinkages_Activity linkages = Robolectric.buildActivity(IncidentLinkages_Activity.class, linkagesTab).setup().get();
        // The first linkage carries an address and the second does not; tapping them must give a
        // view intent and a toast respectively.
        waitFor(() -> shows(linkages, "INC-0003") && shows(linkages, "RISK-7"));
        assertFalse(addShown(linkages));
        RecyclerView rv = linkages.findViewById(R.id.rv);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The view intent may be started only after further work, so the wait peeks without
        // removing it, and the intent is then taken for the address check.
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        assertEquals("https://ims.northwind.example/incidents/3", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> "No url to display.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void offlineAPullOnLinkagesStopsItsSpinner() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        Intent linkagesTab = tab("Slip in warehouse", 3, IncidentLinkages_Activity.class);
        setConnected(false);
        IncidentLinkages_Activity linkages = Robolectric.buildActivity(IncidentLinkages_Activity.class, linkagesTab).setup().get();
        SwipeRefreshLayout pull = linkages.findViewById(R.id.swipe_refresh_layout);
        // The spinner is switched on by hand, as a pull gesture would, so the test can see the
        // screen switch it off.
        pull.setRefreshing(true);
        // As a pull does: the layout hands the gesture to the screen's listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is private, so reflection is used to reach it; if the field does not exist,
        // getDeclaredField throws NoSuchFieldException.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        waitFor(() -> showsSnackbar(linkages, "No offline data available."));
        assertFalse(pull.isRefreshing());
    }

    /** A guest's session, as the guest link starts it. */
    private void guest() {
        // The guest's record uses the same server url as the logged-in user, so calls still reach
        // the test server; createLoginSession then makes the returned id the session's user.
        int uid = new DataSource(RuntimeEnvironment.getApplication()).onlineUserLoging("", "guest", "", "", "", "guest",
                "guest-token-northwind", "S9", server.url(), "true");
        new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession(uid, "false", "", "guest", "S9", "", "",
                "", "", "", "false", "guest-token-northwind", "1", "", "true");
    }

    private static void discard(Activity actions) {
        NavigationView drawer = actions.findViewById(R.id.nav_view);
        ((NavigationView.OnNavigationItemSelectedListener) actions).onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_newincident));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("Are you sure you want to discard this record?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive button posts, before the new screen is
        // looked for.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Bundle blank = waitForStarted(IncidentDetails_Activity.class).getBundleExtra("DataSet");
        // IncidentId "0" marks the blank incident that follows a discard.
        assertEquals("0", blank.getString("IncidentId"));
    }

    @Test
    public void aGuestDiscardsTheIncidentAtTheServer() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        Intent actionsTab = tab("Slip in warehouse", 2, IncidentActions_Activity.class);
        guest();
        IncidentActions_Activity actions = Robolectric.buildActivity(IncidentActions_Activity.class, actionsTab).setup().get();
        discard(actions);
        // Online, the discard reaches the server at once, so the first incident in the array stops
        // being incident 1.
        waitFor(() -> server.data().getAsJsonArray("incidents").get(0).getAsJsonObject().get("IncidentId").getAsInt() != 1);
    }

    @Test
    public void offlineTheDiscardIsSentWithTheNextSync() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        Intent actionsTab = tab("Slip in warehouse", 2, IncidentActions_Activity.class);
        guest();
        setConnected(false);
        IncidentActions_Activity actions = Robolectric.buildActivity(IncidentActions_Activity.class, actionsTab).setup().get();
        discard(actions);
        // Offline, the server keeps incident 1 until a sync runs after the connection returns.
        assertEquals(1, server.data().getAsJsonArray("incidents").get(0).getAsJsonObject().get("IncidentId").getAsInt());
        setConnected(true);
        // The sync is started with an empty intent, so no receiver is passed to it.
        Robolectric.buildService(DataSyncService.class, new Intent()).create().startCommand(0, 1);
        waitFor(() -> server.data().getAsJsonArray("incidents").get(0).getAsJsonObject().get("IncidentId").getAsInt() != 1);
    }

    private boolean held(int incidentId) {
        // Searches the array's JSON text, so the comma after the number keeps id 1 from also
        // matching 10 or 12.
        return server.data().getAsJsonArray("incidents").toString().contains("\"IncidentId\":" + incidentId + ",");
    }

    @Test
    public void theIncidentTabDiscardsOnlineAndOffline() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        Intent first = tab("Slip in warehouse", 0, IncidentDetails_Activity.class);
        // The bundle is copied, so changing the copy's IncidentId to "3" gives a second intent
        // without altering the first.
        Bundle other = new Bundle(first.getBundleExtra("DataSet"));
        other.putString("IncidentId", "3");
        Intent second = new Intent(first).putExtra("DataSet", other);
        guest();
        // The first discard is online and must remove incident 1 at the server; the second is
        // offline, so incident 3 must stay there until the sync started after the connection
        // returns.
        discard(Robolectric.buildActivity(IncidentDetails_Activity.class, first).setup().get());
        waitFor(() -> !held(1));
        setConnected(false);
        discard(Robolectric.buildActivity(IncidentDetails_Activity.class, second).setup().get());
        assertTrue(held(3));
        setConnected(true);
        Robolectric.buildService(DataSyncService.class, new Intent()).create().startCommand(0, 1);
        waitFor(() -> !held(3));
    }
}
