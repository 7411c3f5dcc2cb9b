/*
 * Tests MultipleRegisters_Activity, whose registers are tabs over a ViewPager, each with a
 * fragment that holds a RecyclerView. It also tests the search panel that fills lilSearchParams
 * with one input per visible parameter. Helpers reach a tab's view through the pager adapter's
 * fragments and gather the panel's inputs in layout order. pressOk clicks a dialog's OK button and
 * then idles the main looper so posted work runs. The last tests build MultiChoiceSpinner,
 * HierarchyMultiChoiceSpinner and SingleChoiceSpinner directly on a Login_Activity host to check
 * ticking repeats, keeping choices across searches and pages, and an empty list.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.HierarchySelectListItem;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.SelectListItem;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.IncidentDetails_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Login_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.MultipleRegisters_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.adapters.MultipleRegisters_Pager_Adapter;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.utils.HierarchyMultiChoiceSpinner;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.utils.MultiChoiceSpinner;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.utils.SingleChoiceSpinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The incident register with its search panel, and the choice spinners it and the forms rest on. */
public class RegisterTest extends AppTest {

    private MultipleRegisters_Activity open(String user, String password, String rowText) throws Exception {
        // carol logs in under Contoso; every other user passed here logs in under Northwind.
        loginAs(user.equals("carol") ? "Contoso" : "Northwind", user, password);
        MultipleRegisters_Activity activity = Robolectric.buildActivity(MultipleRegisters_Activity.class).setup().get();
        // Only the tab on show is read, so rowText must be a row of the register that opens first.
        waitFor(() -> showsRow(activity, rowText));
        return activity;
    }

    private static TabLayout tabs(MultipleRegisters_Activity activity) {
        return activity.findViewById(R.id.tabs);
    }

    /** The search panel's input views, in the order of the register's visible parameters. */
    private static List<View> searchInputs(MultipleRegisters_Activity activity) {
        List<View> inputs = new ArrayList<>();
        collect(activity.findViewById(R.id.lilSearchParams), inputs);
        return inputs;
    }

    private static void collect(View view, List<View> inputs) {
        // An EditText, MultiChoiceSpinner or CheckBox counts as one input and is not searched
        // further. Any other ViewGroup is walked in child order, so the list keeps layout order.
        if (view instanceof EditText || view instanceof MultiChoiceSpinner || view instanceof android.widget.CheckBox) {
            inputs.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), inputs);
            }
        }
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void pressOk(AlertDialog choice) {
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the OK click posted before the caller checks the
        // result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The view of this register tab. */
    private static View tab(MultipleRegisters_Activity activity, int index) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The fragment for an index comes from the pager adapter, not from the pager's child
        // views.
        return ((MultipleRegisters_Pager_Adapter) pager.getAdapter()).getFragment(index).getView();
    }

    /** The texts of the register tab on show. */
    private static List<String> rows(MultipleRegisters_Activity activity) {
        // Only the current pager item is read, so rows on neighbouring tabs the pager keeps alive
        // do not count.
        return texts(tab(activity, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem()));
    }

    private static boolean showsRow(MultipleRegisters_Activity activity, String text) {
        // Matching with contains finds the text inside a longer row label.
        return rows(activity).stream().anyMatch(t -> t.contains(text));
    }

    /** The search panel's multi-select lists, in the order of the register's parameters. */
    private static List<MultiChoiceSpinner> spinners(MultipleRegisters_Activity activity) {
        List<MultiChoiceSpinner> spinners = new ArrayList<>();
        for (View input : searchInputs(activity)) {
            if (input instanceof MultiChoiceSpinner) {
                spinners.add((MultiChoiceSpinner) input);
            }
        }
        return spinners;
    }


    @Test
    public void registersAreTabsAndTheSelectedOneOpensFirst() throws Exception {
        MultipleRegisters_Activity activity = open("alice", "alice-pass", "Slip in warehouse");
        // Alice has four registers. The one that opens is Open incidents, which shows the forklift
        // row but not the back-strain one.
        assertEquals(4, tabs(activity).getTabCount());
        assertEquals("Open incidents", tabs(activity).getTabAt(tabs(activity).getSelectedTabPosition()).getText().toString());
        assertFalse(showsRow(activity, "Back strain lifting boxes"));
        assertTrue(showsRow(activity, "Forklift scraped racking"));
        // The first tab, selected on the way, loads nothing once the flagged one is chosen.
        settle();
        // Tab 0 was passed on the way to the selected tab. After settling, its list must still
        // have no child views.
        assertEquals(0, ((RecyclerView) tab(activity, 0).findViewById(R.id.rv)).getChildCount());
    }

    @Test
    public void aTurnedRegisterShowsItsRowsAgain() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        ActivityController<MultipleRegisters_Activity> register = Robolectric.buildActivity(MultipleRegisters_Activity.class).setup();
        waitFor(() -> showsRow(register.get(), "Slip in warehouse"));
        // recreate rebuilds the activity the way a rotation does. The new instance must load its
        // rows again.
        register.recreate();
        waitFor(() -> showsRow(register.get(), "Slip in warehouse"));
    }

    @Test
    public void aFailedRefreshIsAskedForAgainFromTheFirstPage() throws Exception {
        MultipleRegisters_Activity activity = open("alice", "alice-pass", "Slip in warehouse");
        View shown = tab(activity, 1);
        JsonArray incidents = server.data().getAsJsonArray("incidents");
        // Removing the incidents makes the refresh fail. They are put back afterwards with the
        // first title changed.
        server.data().remove("incidents");
        pullToRefresh(shown.findViewById(R.id.srlRefresh));
        settle();
        server.data().add("incidents", incidents);
        incidents.get(0).getAsJsonObject().addProperty("IncidentTitle", "Slip on the loading dock");
        ((RecyclerView) shown.findViewById(R.id.rv)).smoothScrollBy(0, 10);
        waitFor(() -> showsRow(activity, "Slip on the loading dock"));
        assertFalse(showsRow(activity, "Slip in warehouse"));
    }

    @Test
    public void anEmptyRegisterSaysSo() throws Exception {
        MultipleRegisters_Activity activity = open("carol", "carol pass&7", "Chemical spill in plant 7");
        // carol's fourth register has no incidents, and this is reported by snackbar.
        tabs(activity).getTabAt(3).select();
        waitFor(() -> showsSnackbar(activity, "No incidents available."));
    }

    @Test
    public void searchSendsWhatTheUserEnteredAndShowsWhatTheServerFinds() throws Exception {
        MultipleRegisters_Activity activity = open("alice", "alice-pass", "Slip in warehouse");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lilRegisterSearch).getVisibility());
        List<View> inputs = searchInputs(activity);
        ((EditText) inputs.get(0)).setText("racking");
        activity.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> !showsRow(activity, "Slip in warehouse") && showsRow(activity, "Forklift scraped racking"));
        // Running the search hides the panel again.
        assertEquals(View.GONE, activity.findViewById(R.id.lilRegisterSearch).getVisibility());
    }

    @Test
    public void aDateSearchFindsTheIncidentsReportedFromThatDay() throws Exception {
        MultipleRegisters_Activity activity = open("alice", "alice-pass", "Slip in warehouse");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        // The reported-from field is found inside the panel by view id 1.
        TextView reportedFrom = activity.findViewById(R.id.lilSearchParams).findViewById(1);
        reportedFrom.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        // The month argument counts from zero, so 10 is November. The field shows it as day,
        // three-letter upper-case month, then year.
        picker.updateDate(2026, 10, 10);
        pressOk(picker);
        assertEquals("10-NOV-2026", reportedFrom.getText().toString());
        activity.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> !showsRow(activity, "Slip in warehouse") && showsRow(activity, "Forklift scraped racking"));
    }

    @Test
    public void multiChoiceSpinnerChoosesAndSearchesTheServersStaff() throws Exception {
        MultipleRegisters_Activity activity = open("alice", "alice-pass", "Slip in warehouse");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        // Index 2 in parameter order is the reported-by list. It stays disabled until its items
        // arrive.
        MultiChoiceSpinner reportedBy = spinners(activity).get(2);
        waitFor(reportedBy::isEnabled);
        reportedBy.performClick();
        AlertDialog choice = latestDialog();
        EditText search = choice.findViewById(R.id.et);
        search.setText("bob");
        // The search action sends the typed text to the server's staff search. Only Bob Green must
        // come back.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> texts(choice.findViewById(R.id.listView)).equals(Arrays.asList("Bob Green")));
        tapChoice(choice, "Bob Green");
        pressOk(choice);
        // The selected ids come back as a joined string; S2 is Bob Green's id.
        assertEquals("S2", reportedBy.getSelectedIdsString());
        activity.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> !showsRow(activity, "Slip in warehouse") && showsRow(activity, "Forklift scraped racking"));
    }

    @Test
    public void aRegisterOfOwnIncidentsLocksTheReporterToTheUser() throws Exception {
        MultipleRegisters_Activity activity = open("alice", "alice-pass", "Slip in warehouse");
        // The own-incidents register (index 2) presets reported-by to alice's id S1 and disables
        // it, so the reporter cannot be changed.
        tabs(activity).getTabAt(2).select();
        waitFor(() -> showsRow(activity, "Back strain lifting boxes") && !showsRow(activity, "Forklift scraped racking"));
        MultiChoiceSpinner reportedBy = spinners(activity).get(2);
        waitFor(() -> reportedBy.getSelectedIdsString().equals("S1"));
        assertFalse(reportedBy.isEnabled());
    }

    @Test
    public void aTapOpensTheIncidentOnItsFirstTab() throws Exception {
        MultipleRegisters_Activity activity = open("alice", "alice-pass", "Slip in warehouse");
        RecyclerView rv = tab(activity, 1).findViewById(R.id.rv);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Bundle dataSet = waitForStarted(IncidentDetails_Activity.class).getBundleExtra("DataSet");
        assertEquals("1", dataSet.getString("IncidentId"));
        assertEquals(0, dataSet.getInt("DataId"));
        // Register rows open on tab 0, with all four workflow tabs passed in MenuItems.
        assertEquals(4, ((List<?>) dataSet.getSerializable("MenuItems")).size());
    }

    @Test
    public void twoRowsTappedBeforeEitherAnswersOpenEachItsOwnIncident() throws Exception {
        MultipleRegisters_Activity activity = open("alice", "alice-pass", "Slip in warehouse");
        RecyclerView rv = tab(activity, 1).findViewById(R.id.rv);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        String one = waitForStarted(IncidentDetails_Activity.class).getBundleExtra("DataSet").getString("IncidentId");
        // The two taps were made before either answer, yet each screen must carry a different
        // incident id.
        assertNotEquals(one, waitForStarted(IncidentDetails_Activity.class).getBundleExtra("DataSet").getString("IncidentId"));
    }

    @Test
    public void aRepeatedValueIsTickedWithTheClickedOne() {
        Login_Activity host = Robolectric.buildActivity(Login_Activity.class).setup().get();
        MultiChoiceSpinner spinner = new MultiChoiceSpinner(host, "Reported by");
        List<SelectListItem> items = new ArrayList<>();
        // S1 appears twice. Ticking the first row must tick its repeat as well, giving "S1,S1".
        for (String[] staff : new String[][]{{"S1", "Alice Brown"}, {"S2", "Bob Green"}, {"S1", "Alice Brown"}}) {
            SelectListItem item = new SelectListItem();
            item.setValue(staff[0]);
            item.setText(staff[1]);
            items.add(item);
        }
        spinner.setItems(items, "", "", "", true);
        spinner.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((RecyclerView) latestDialog().findViewById(R.id.listView)).getChildAt(0).performClick();
        pressOk(latestDialog());
        assertEquals("S1,S1", spinner.getSelectedIdsString());
    }

    @Test
    public void aHierarchySearchWithNothingTickedKeepsTheEarlierChoice() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        Login_Activity host = Robolectric.buildActivity(Login_Activity.class).setup().get();
        HierarchyMultiChoiceSpinner spinner = new HierarchyMultiChoiceSpinner(host, "Staff");
        HierarchySelectListItem bob = new HierarchySelectListItem();
        bob.setPropertyGuidId("S2");
        bob.setPropertyName("Bob Green");
        // S2 is passed as the preselected id.
        spinner.setItems(new ArrayList<>(Arrays.asList(bob)), "S2", "Staff", "", true);
        spinner.performClick();
        EditText search = HierarchyMultiChoiceSpinner.ad.findViewById(R.id.et);
        search.setText("dan");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> texts(HierarchyMultiChoiceSpinner.ad.findViewById(R.id.listView)).contains("Dan Black (null)"));
        // A search for "dan" and then an empty search replace the list with results where nothing
        // is ticked. The earlier S2 choice must survive both.
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> texts(HierarchyMultiChoiceSpinner.ad.findViewById(R.id.listView)).contains("Alice Brown (null)"));
        assertEquals("S2", spinner.getSelectedIdsString());
    }

    @Test
    public void aSelectionRepeatedOnALaterPageStaysSelected() throws Exception {
        // Twenty-five extra staff, T01 to T25, are added so the server's staff list runs over
        // several pages, with T22 on a later one.
        for (int i = 1; i <= 25; i++) {
            JsonObject staff = new JsonObject();
            staff.addProperty("StaffId", String.format("T%02d", i));
            staff.addProperty("PropertyName", String.format("Temp %02d", i));
            staff.addProperty("Organization", "Northwind");
            server.data().getAsJsonArray("staff").add(staff);
        }
        loginAs("Northwind", "alice", "alice-pass");
        Login_Activity host = Robolectric.buildActivity(Login_Activity.class).setup().get();
        SingleChoiceSpinner spinner = new SingleChoiceSpinner(host, "Staff");
        List<SelectListItem> items = new ArrayList<>();
        for (String[] staff : new String[][]{{"00000000-0000-0000-0000-000000000000", "Please select"}, {"T22", "Temp 22"}}) {
            SelectListItem item = new SelectListItem();
            item.setValue(staff[0]);
            item.setText(staff[1]);
            items.add(item);
        }
        // Index 1 preselects T22, which is then also sent back by the server on a later page.
        spinner.setItems(items, 1, true, "Staff", "");
        spinner.performClick();
        EditText search = latestDialog().findViewById(R.id.et);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty search loads the server's list, and waiting for more than 30 items means later
        // pages were merged in.
        waitFor(() -> spinner.getItems().size() > 30);
        assertEquals("T22", spinner.getSelectedItemValue());
        // T22 stays selected and appears once, so the server's copy was matched to the preselected
        // item, not added beside it.
        assertEquals(1, spinner.getItems().stream().filter(item -> item.getValue().equals("T22")).count());
    }

    @Test
    public void aSingleChoiceWithNoItemsShowsPleaseSelect() {
        Login_Activity host = Robolectric.buildActivity(Login_Activity.class).setup().get();
        SingleChoiceSpinner spinner = new SingleChoiceSpinner(host, "Location");
        spinner.setItems(new ArrayList<SelectListItem>(), 0, true, "", "");
        // With no items at all, position 0 of the adapter still shows "Please select".
        assertEquals("Please select", spinner.getAdapter().getItem(0));
    }
}
