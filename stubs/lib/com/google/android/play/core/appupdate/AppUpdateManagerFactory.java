// Stand-in for Play Core in-app updates, which the registry does not serve: only the members the app calls.
// As an app-store stand-in it never offers an update.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;

import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.tasks.Task;

public final class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {
    }

    /** A manager whose store has no update: no flow starts and no install completes. */
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager() {
            @Override
            public Task<AppUpdateInfo> getAppUpdateInfo() {
                return new Task<>(new AppUpdateInfo(), null);
            }

            @Override
            public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode)
                    throws IntentSender.SendIntentException {
                return false;
            }

            @Override
            public void completeUpdate() {
            }

            @Override
            public void registerListener(InstallStateUpdatedListener listener) {
            }

            @Override
            public void unregisterListener(InstallStateUpdatedListener listener) {
            }
        };
    }
}
