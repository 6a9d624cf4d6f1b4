/*
 * Builds the intent that opens the climate app's main screen in a new task.
 */
package ui;

import android.content.Intent;

/** The BYD climate app. */
public final class ClimateApp {
    private ClimateApp() {}

    public static Intent launchIntent() {
        return HomeIntents.componentIntent("com.byd.airconditioner", "com.byd.airconditioner.MainActivity");
    }
}
