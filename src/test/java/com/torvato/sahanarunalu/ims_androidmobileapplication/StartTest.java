/*
 * Checks the dialog that the manifest's launcher activity shows at start-up, depending on the
 * month and day the device reports. Calendar.getInstance is replaced with a fixed date while the
 * activity is built, and the latest AlertDialog Robolectric recorded is returned, or null when
 * none was made. The tests use 10 February, 20 February and 20 March and expect, in turn, no
 * dialog, a dialog with both update and skip, and one with update only.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities.Intro_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** The start: the manifest's launcher and its expiry dialog, by the date of the day. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the launcher activity as the device would on the given day of this year. */
    private AlertDialog startOn(int month, int day) {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        assertEquals(Intro_Activity.class.getName(), launcher.getComponent().getClassName());
        // CALLS_REAL_METHODS keeps every other static Calendar method real. Closing the try block
        // removes the mock, so the fixed date holds only while the activity is built.
        try (MockedStatic<Calendar> calendar = mockStatic(Calendar.class, CALLS_REAL_METHODS)) {
            calendar.when(Calendar::getInstance).thenAnswer(invocation -> {
                // A new GregorianCalendar keeps the current year and time of day, and only the
                // month and day are overwritten; startOn(FEBRUARY, 20) gives 20 February of the
                // current year.
                Calendar date = new GregorianCalendar();
                date.set(Calendar.MONTH, month);
                date.set(Calendar.DAY_OF_MONTH, day);
                return date;
            });
            // The activity is set up inside the block, so any Calendar.getInstance call it makes
            // during setup sees the fixed date.
            Robolectric.buildActivity(Intro_Activity.class, launcher).setup();
        }
        // Returns null when no AlertDialog was created during this test.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void beforeFourteenthOfFebruaryNoDialog() {
        assertNull(startOn(Calendar.FEBRUARY, 10));
    }

    @Test
    public void fromFourteenthOfFebruaryTheDialogOffersUpdateAndSkip() {
        AlertDialog dialog = startOn(Calendar.FEBRUARY, 20);
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lilUpdateLayout).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lilSkipLayout).getVisibility());
    }

    @Test
    public void fromFourteenthOfMarchTheDialogHasNoSkip() {
        AlertDialog dialog = startOn(Calendar.MARCH, 20);
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lilUpdateLayout).getVisibility());
        // From 20 March the dialog keeps the update row but hides the skip row, so the user has no
        // way past it.
        assertEquals(View.GONE, dialog.findViewById(R.id.lilSkipLayout).getVisibility());
    }
}
