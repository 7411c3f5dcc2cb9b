/*
 * Robolectric tests that drive the incident details screen from opening to the server's stored
 * data. Each test logs in and builds an intent from the my-incidents list, the actions list or
 * newIncident. It opens the screen with open, edits the controls that inputs returns, then saves
 * and runs the sync before checking the server's JSON. Offline tests switch the connection off
 * before opening, so the screen works from stored data and a save is queued until a later sync.
 * Save must be clicked before runStartedService, because that click is what starts
 * DataSyncService.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.IncidentActions_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.IncidentDetails_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.MyIncident_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.OfflineErrorLog;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.DataSyncService;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.SyncReceiver;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.NetworkSchedulerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The incident form: a tab of an incident, a new incident, an action, and saving them to the server. */
public class DetailsTest extends AppTest {

    /** The form's inputs, in the order of its visible controls. */
    protected static List<View> inputs(IncidentDetails_Activity details) {
        // Collects the children at odd indices 1, 3, 5 and so on, skipping those at even indices;
        // a form of 20 children yields 10 inputs, indexed 0 to 9 by the tests.
        List<View> inputs = new ArrayList<>();
        LinearLayout form = details.findViewById(R.id.llForm);
        for (int i = 1; i < form.getChildCount(); i += 2) {
            inputs.add(form.getChildAt(i));
        }
        return inputs;
    }

    protected static String shown(View input) {
        // A spinner is read as its adapter's first item, not its current selection. Any other view
        // is cast to EditText, so passing a CheckBox throws ClassCastException; tests read
        // checkboxes directly instead.
        return input instanceof Spinner ? String.valueOf(((Spinner) input).getAdapter().getItem(0)) : ((EditText) input).getText().toString();
    }

    /** Opens the screen, and waits for the form and the choices of its lists. */
    protected static IncidentDetails_Activity open(Intent intent) {
        // The form can still be empty after setup, so the wait holds until at least one child
        // exists, and settle then lets remaining work, such as filling the lists' choices, finish.
        IncidentDetails_Activity details = Robolectric.buildActivity(IncidentDetails_Activity.class, intent).setup().get();
        waitFor(() -> ((LinearLayout) details.findViewById(R.id.llForm)).getChildCount() > 0);
        settle();
        return details;
    }

    /** Saves, runs the sync the screen starts, and waits until the screen has taken in its end. */
    protected static void saveAndSync(IncidentDetails_Activity details) {
        // The click starts DataSyncService, and runStartedService runs it. The screen finishes
        // only after handling the sync's end, so isFinishing marks that the whole round trip is
        // done.
        details.findViewById(R.id.btnSave).performClick();
        runStartedService(DataSyncService.class);
        waitFor(details::isFinishing);
    }

    @Test
    public void aTabShowsEachControlWithItsValue() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        IncidentDetails_Activity details = open(tapMyIncident(0, "Slip in warehouse"));
        assertTrue(shows(details, "Title"));
        assertTrue(shows(details, "Reported by"));
        List<View> inputs = inputs(details);
        // Indices 1, 5 and 7 are not checked here; index 9 is a CheckBox, which shown cannot read,
        // so its checked state is asserted directly.
        assertEquals("Slip in warehouse", shown(inputs.get(0)));
        assertEquals("2/11/2026 9:30:00 AM", shown(inputs.get(2)));
        assertEquals("Warehouse", shown(inputs.get(3)));
        assertEquals("High", shown(inputs.get(4)));
        assertEquals("Alice Brown", shown(inputs.get(6)));
        assertEquals("1", shown(inputs.get(8)));
        assertTrue(((CheckBox) inputs.get(9)).isChecked());
    }

    /** Opens a new incident as bob, offline, after his offline data has been downloaded. */
    private IncidentDetails_Activity openNewIncidentOffline() throws Exception {
        // Offline data is downloaded while still connected, so the workflow and list choices are
        // stored before the connection is turned off.
        loginAs("Northwind", "bob", "bob-pass");
        downloadOfflineData();
        setConnected(false);
        return open(newIncident("1"));
    }

    /** Opens the investigation tab of alice's first incident. */
    private IncidentDetails_Activity openInvestigationTab() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        Intent tab = tapMyIncident(0, "Slip in warehouse");
        // Overwriting DataId with 1 in the intent's DataSet bundle makes the screen open the
        // investigation tab of the same incident.
        tab.getBundleExtra("DataSet").putInt("DataId", 1);
        return open(tab);
    }

    @Test
    public void anInvestigationTabChoosesItsWitnessesAmongTheStaff() throws Exception {
        IncidentDetails_Activity details = openInvestigationTab();
        List<View> inputs = inputs(details);
        assertEquals("Bob Green", shown(inputs.get(0)));
        // Witnesses appear as staff names joined by a comma and a space, but they are saved below
        // as staff ids joined by a bare comma, for example S3,S4.
        assertEquals("Dan Black, Eve Grey", shown(inputs.get(2)));
        ((EditText) inputs.get(3)).setText("The gutter overflowed.");
        saveAndSync(details);
        JsonObject incident = server.data().getAsJsonArray("incidents").get(0).getAsJsonObject();
        assertEquals("S3,S4", incident.get("Witnesses").getAsString());
        assertEquals("The gutter overflowed.", incident.get("RootCause").getAsString());
    }

    @Test
    public void theWitnessesChosenStayChosenThroughASearch() throws Exception {
        IncidentDetails_Activity details = openInvestigationTab();
        View witnesses = inputs(details).get(2);
        // Each pair is the name to untick before searching (null unticks nothing) and the text
        // expected afterwards. In the second round one of the two witnesses is unticked, so only
        // the other remains, which shows that a search keeps earlier ticks.
        for (String[] untickAndShown : new String[][]{{null, "Dan Black, Eve Grey"}, {"Dan Black", "Eve Grey"}}) {
            witnesses.performClick();
            android.app.AlertDialog choice = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            if (untickAndShown[0] != null) {
                tapChoice(choice, untickAndShown[0]);
            }
            ((EditText) choice.findViewById(R.id.et)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
            settle();
            choice.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(untickAndShown[1], shown(witnesses));
        }
    }

    @Test
    public void offlineAnOfflineUserSeesTheTabHeOpenedBefore() throws Exception {
        loginAs("Northwind", "bob", "bob-pass");
        Intent tab = tapMyIncident(0, "Forklift scraped racking");
        // The first, online opening lets the screen keep the tab, and finish closes it before the
        // connection drops; the offline opening of the same intent must then show that kept copy.
        open(tab).finish();
        setConnected(false);
        IncidentDetails_Activity offline = open(tab);
        assertEquals("Forklift scraped racking", shown(inputs(offline).get(0)));
    }

    /** The intent the app opens a new incident of this type with, as the incident-type chooser does. */
    protected static Intent newIncident(String incidentTypeId) {
        // The incident type travels through the session, not the intent, so it must be set before
        // the screen is opened.
        new SessionManager(RuntimeEnvironment.getApplication()).setIncidentTypeId(incidentTypeId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IncidentDetails_Activity.class);
        Bundle bundle = new Bundle();
        // IncidentId "0", DataId 0 and IncidentActionId "-1", together with IsAddnew, ask for a
        // blank incident on its first tab with no action; another test sets IncidentActionId to
        // "0" to add an action instead.
        bundle.putString("IncidentId", "0");
        bundle.putBoolean("IsAddnew", true);
        bundle.putInt("DataId", 0);
        bundle.putString("IncidentActionId", "-1");
        intent.putExtra("DataSet", bundle);
        return intent;
    }

    private JsonObject incidentTitled(String title) {
        for (com.google.gson.JsonElement incident : server.data().getAsJsonArray("incidents")) {
            // Comparing against a JsonPrimitive means an incident without a title simply fails to
            // match rather than throwing; null is returned when no incident has this title.
            if (new JsonPrimitive(title).equals(incident.getAsJsonObject().get("IncidentTitle"))) {
                return incident.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void aNewIncidentIsSavedToTheServerAndReopensWithItsId() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        IncidentDetails_Activity details = open(newIncident("1"));
        List<View> inputs = inputs(details);
        assertEquals("", shown(inputs.get(0)));
        ((EditText) inputs.get(0)).setText("Ladder slipped");
        ((EditText) inputs.get(8)).setText("2");
        saveAndSync(details);
        JsonObject created = incidentTitled("Ladder slipped");
        // The reporter is not typed into the form; it comes out as the logged-in user's staff id,
        // S1 here and S2 for the other user in the offline test.
        assertEquals("S1", created.get("IncidentReportedBy").getAsString());
        assertEquals("2", created.get("PeopleInjured").getAsString());
        // After saving, the screen starts itself again on the created incident, carrying the
        // server's new id and a MenuItems list of 4 entries.
        Bundle reopened = waitForStarted(IncidentDetails_Activity.class).getBundleExtra("DataSet");
        assertEquals(created.get("IncidentId").getAsString(), reopened.getString("IncidentId"));
        assertEquals(4, ((List<?>) reopened.getSerializable("MenuItems")).size());
    }

    @Test
    public void offlineTheSavedIncidentWaitsForTheConnection() throws Exception {
        IncidentDetails_Activity details = openNewIncidentOffline();
        // The tabs of the stored workflow: the form has a next tab.
        assertEquals(View.VISIBLE, details.findViewById(R.id.btnNObject).getVisibility());
        ((EditText) inputs(details).get(0)).setText("Spill in the yard");
        details.findViewById(R.id.btnSave).performClick();
        // Without a connection, save keeps the incident locally and shows this snackbar instead of
        // syncing, so the server must not hold it yet.
        waitFor(() -> showsSnackbar(details, "Saved offline. It will be sent when the connection returns."));
        assertEquals(null, incidentTitled("Spill in the yard"));

        // The connection returns: the scheduled job's receiver tells the screen and starts the sync.
        setConnected(true);
        // The job is started by hand, with null parameters, before the connectivity broadcast is
        // sent, so that its receiver is already in place to hear it.
        Robolectric.buildService(NetworkSchedulerService.class).create().get().onStartJob(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> showsSnackbar(details, "Connected to internet, you are working online."));
        runStartedService(DataSyncService.class);
        waitFor(details::isFinishing);
        // The queued incident reaches the server under the staff id of the user who saved it
        // offline.
        assertEquals("S2", incidentTitled("Spill in the yard").get("IncidentReportedBy").getAsString());
    }

    /** The intent the actions list of incident 1 opens for its first action. */
    private Intent tapFirstAction() throws Exception {
        Intent tab = tapMyIncident(0, "Slip in warehouse");
        Bundle dataSet = tab.getBundleExtra("DataSet");
        // DataId 2 opens the actions tab. Tapping the first row starts the details screen, and its
        // intent is returned without opening it, so callers can change it first.
        dataSet.putInt("DataId", 2);
        IncidentActions_Activity actions = Robolectric.buildActivity(IncidentActions_Activity.class, tab).setup().get();
        waitFor(() -> shows(actions, "Put out wet floor signs"));
        ((RecyclerView) actions.findViewById(R.id.rv)).findViewHolderForAdapterPosition(0).itemView.performClick();
        return waitForStarted(IncidentDetails_Activity.class);
    }

    @Test
    public void anActionShowsItsCachedValuesAndSavesItsChanges() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        IncidentDetails_Activity details = open(tapFirstAction());
        List<View> inputs = inputs(details);
        assertEquals("Put out wet floor signs", shown(inputs.get(0)));
        assertEquals("In progress", shown(inputs.get(3)));
        assertEquals("50", shown(inputs.get(4)));
        ((EditText) inputs.get(4)).setText("80");
        saveAndSync(details);
        // The changed percentage is stored on the first action at the server, the one that was
        // tapped.
        assertEquals("80", server.data().getAsJsonArray("actions").get(0).getAsJsonObject().get("PercentCompleted").getAsString());
    }

    @Test
    public void aNewActionIsAddedToItsIncident() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        Intent intent = tapFirstAction();
        // Setting IncidentActionId to "0" turns the intent for an existing action into one for a
        // new action of the same incident.
        intent.getBundleExtra("DataSet").putString("IncidentActionId", "0");
        intent.getBundleExtra("DataSet").putInt("ActionIndex", 3);
        IncidentDetails_Activity details = open(intent);
        ((EditText) inputs(details).get(0)).setText("Check the gutters");
        saveAndSync(details);
        // A new action is appended, so it is the last element of the server's actions array, and
        // it carries the id of the incident whose actions were listed, 1.
        JsonObject added = server.data().getAsJsonArray("actions").get(server.data().getAsJsonArray("actions").size() - 1).getAsJsonObject();
        assertEquals("Check the gutters", added.get("ActionName").getAsString());
        assertEquals(1, added.get("IncidentId").getAsInt());
    }

    @Test
    public void aRefusedNewIncidentEndsItsSyncAsFailedAndGoesToTheOfflineErrorLog() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        IncidentDetails_Activity details = open(newIncident("1"));
        // The new incident is saved exactly as opened, with nothing typed, and the server refuses
        // it.
        details.findViewById(R.id.btnSave).performClick();
        runStartedService(DataSyncService.class);
        waitFor(() -> showsSnackbar(details, "Sync failed."));
        // Once the failure is reported, the latest dialog must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The error log is looked up by the session's numeric user id; a size of exactly 1 means
        // the refused incident was logged once.
        int uid = Integer.parseInt(new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails().get("Uid"));
        waitFor(() -> new DataSource(RuntimeEnvironment.getApplication()).getLogData(String.valueOf(uid)).size() == 1);
        OfflineErrorLog log = Robolectric.buildActivity(OfflineErrorLog.class).setup().get();
        waitFor(() -> shows(log, "IncidentObject"));
    }

    @Test
    public void aRefusedNewIncidentWithAnotherTabQueuedEndsItsSyncAsFailed() throws Exception {
        IncidentDetails_Activity details = openNewIncidentOffline();
        // Offline, the first save queues the incident, and btnNObject moves on to the next tab,
        // which is opened and saved too, so two records wait for the sync.
        details.findViewById(R.id.btnSave).performClick();
        details.findViewById(R.id.btnNObject).performClick();
        IncidentDetails_Activity next = open(waitForStarted(IncidentDetails_Activity.class));
        next.findViewById(R.id.btnSave).performClick();
        setConnected(true);
        // The sync is started by hand with a SyncReceiver on a Handler of the test thread's
        // looper. Its result must reach the screen now in front, which reports the failure even
        // though the refused record came from the earlier tab.
        Intent sync = new Intent(RuntimeEnvironment.getApplication(), DataSyncService.class).putExtra("receiver", new SyncReceiver(new Handler()));
        Robolectric.buildService(DataSyncService.class, sync).create().startCommand(0, 1);
        waitFor(() -> showsSnackbar(next, "Sync failed."));
    }

    @Test
    public void aSyncStartedAfterTheConnectionWentShowsItsNotificationAndStops() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        setConnected(false);
        // No receiver is passed and the connection is off, so this command is expected only to
        // post its foreground notification and stop itself.
        DataSyncService service = Robolectric.buildService(DataSyncService.class).create().startCommand(0, 1).get();
        assertTrue(org.robolectric.Shadows.shadowOf(service).getLastForegroundNotificationId() > 2000);
        assertTrue(org.robolectric.Shadows.shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aSecondSyncOfTheRunningServiceReportsItsEnd() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        List<Integer> results = new ArrayList<>();
        // With a null handler, ResultReceiver runs onReceiveResult on the thread that sends the
        // result; the list records every result code received.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultCode);
            }
        };
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DataSyncService.class).putExtra("receiver", receiver);
        // One service instance is created once and then given a second startCommand, to check that
        // a service that is already running still reports the end of each run.
        ServiceController<DataSyncService> service = Robolectric.buildService(DataSyncService.class, start).create();
        for (String title : new String[]{"First sync", "Second sync"}) {
            IncidentDetails_Activity details = open(newIncident("1"));
            ((EditText) inputs(details).get(0)).setText(title);
            details.findViewById(R.id.btnSave).performClick();
            // The codes are cleared before each command, so a code 1 left from the first run
            // cannot satisfy the second run's wait.
            results.clear();
            service.withIntent(start).startCommand(0, 1);
            waitFor(() -> results.contains(1));
            assertEquals(title, incidentTitled(title).get("IncidentTitle").getAsString());
            // The screen is finished before the next round, so only one details screen is open at
            // a time.
            details.finish();
        }
    }
}
