// Stand-in for Play's in-app update AppUpdateInfo: whether an update is there and how far its
// install has come.
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    private final int updateAvailability;
    private final int installStatus;

    AppUpdateInfo(int updateAvailability, int installStatus) {
        this.updateAvailability = updateAvailability;
        this.installStatus = installStatus;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public int installStatus() {
        return installStatus;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        // This is always false here; the real one checks the update types allowed.
        return false;
    }
}
