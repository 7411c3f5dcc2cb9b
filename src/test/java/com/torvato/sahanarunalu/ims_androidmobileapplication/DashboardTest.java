/*
 * Logs in as a user of the test server, opens Home, and checks the dashboard charts and the
 * location fragment it hosts. Both tests rely on AppTest having started the server and pointed the
 * app's settings at it before login. The first test reads each chart's labels and values through
 * figures and compares them with what the server counts. The second test checks that the map and
 * location fragments are attached and resumed.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BubbleChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.google.android.gms.maps.SupportMapFragment;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Home_Activity;
import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.fragments.LocationAnalysis_Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The dashboard and the location map on Home. */
public class DashboardTest extends AppTest {

    /** The chart's x labels, each with the value drawn for it. */
    private static List<String> figures(ChartData<?> data) {
        List<String> figures = new ArrayList<>();
        for (Entry entry : data.getDataSet().getEntries()) {
            // Each entry's x index picks its label, and the value is cast to int. For example, an
            // entry at index 1 with value 2.0 under the severity labels gives "Moderate=2".
            figures.add(data.getXVals().get(entry.getXIndex()) + "=" + (int) entry.getVal());
        }
        return figures;
    }

    @Test
    public void theChartsShowWhatTheServerCountsAndTheDialogCloses() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        Home_Activity home = Robolectric.buildActivity(Home_Activity.class).setup().get();
        // The loading dialog is taken as the first dialog shown during setup, before it closes, so
        // waiting on it stands for waiting on the server's answers.
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        BarChart riskRating = home.findViewById(R.id.barChartRiskRatingType);
        PieChart severity = home.findViewById(R.id.pieChartSeverity);
        BarChart types = home.findViewById(R.id.barChartIncidentType);
        BubbleChart risks = home.findViewById(R.id.bubbleChartDegreeOfRisks);
        PieChart actions = home.findViewById(R.id.pieChartActionsByStatus);
        // The charts are filled only once the answers are taken in, which needs waitFor to drive
        // the main looper.
        waitFor(() -> !loading.isShowing());
        assertEquals(List.of("Low=1", "Moderate=2", "Medium=1", "High=1"), figures(severity.getData()));
        assertEquals(List.of("Injury=4", "Property Damage=1"), figures(types.getData()));
        assertEquals(List.of("Acceptable=1", "Tolerable=3", "Unacceptable=1"), figures(riskRating.getData()));
        assertEquals(List.of("Not started=2", "In progress=1", "Completed=1"), figures(actions.getData()));
        // One bubble a severity and priority met, sized by its incidents: Moderate and Medium twice.
        assertEquals(4, risks.getData().getDataSet().getEntries().size());
        assertEquals(2, (int) risks.getData().getDataSet().getEntries().stream().mapToDouble(b -> b.getSize()).max().getAsDouble());
        // Priority and close status are only checked for having data, not for their values.
        assertNotNull(((PieChart) home.findViewById(R.id.pieChartPriority)).getData());
        assertNotNull(((PieChart) home.findViewById(R.id.pieChartCloseStatus)).getData());
    }

    @Test
    public void theLocationFragmentFindsTheMapOnHome() throws Exception {
        loginAs("Northwind", "alice", "alice-pass");
        Home_Activity home = Robolectric.buildActivity(Home_Activity.class).setup().get();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
        LocationAnalysis_Fragment location = (LocationAnalysis_Fragment) home.getSupportFragmentManager().findFragmentById(R.id.locationAnalysis);
        // Being resumed shows the fragment followed Home through setup's resume.
        assertTrue(location.isResumed());
        assertFalse(location.getView() == null);
    }
}
