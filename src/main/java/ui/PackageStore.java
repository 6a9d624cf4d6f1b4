package ui;

import android.content.Intent;

/** The BYD climate app. */
public final class PackageStore {
    private PackageStore() {}

    public static Intent launchIntent() {
        return HomeGuardState.componentIntent("com.byd.airconditioner", "com.byd.airconditioner.MainActivity");
    }
}
