// Stand-in for Play Core in-app updates, which the registry does not serve: only the members the app calls.
// As an app-store stand-in it never offers an update.
package com.google.android.play.core.install.model;

public final class ActivityResult {
    /** Apart from Activity.RESULT_OK (-1) and RESULT_CANCELED (0). */
    public static final int RESULT_IN_APP_UPDATE_FAILED = 1;

    private ActivityResult() {
    }
}
