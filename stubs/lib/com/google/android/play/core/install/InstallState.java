// Stand-in for Play Core in-app updates, which the registry does not serve: only the members the app calls.
// As an app-store stand-in it never offers an update.
package com.google.android.play.core.install;

public interface InstallState {
    int installStatus();
}
