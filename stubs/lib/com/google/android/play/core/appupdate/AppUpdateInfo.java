// Stand-in for Play Core in-app updates, which the registry does not serve: only the members the app calls.
// As an app-store stand-in it never offers an update.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

/** What the store says of this app: never an update, so no update type is allowed. */
public class AppUpdateInfo {
    public int updateAvailability() {
        return UpdateAvailability.UPDATE_NOT_AVAILABLE;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return false;
    }
}
