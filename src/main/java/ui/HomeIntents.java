/*
 * Builds the intents the home starts, each flagged FLAG_ACTIVITY_NEW_TASK so it can be started
 * from any context.
 */
package ui;

import android.content.Context;
import android.content.Intent;

/** Intents the home starts: a given screen, an installed app, EvSound's own screen. */
public final class HomeIntents {
    private HomeIntents() {}

    /**
     * An explicit MAIN intent for one activity, named by package and class.
     */
    public static Intent componentIntent(String pkg, String cls) {
        return new Intent(Intent.ACTION_MAIN).setClassName(pkg, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** The app's launch intent; null when the package is not installed (or has none). */
    public static Intent launchIntent(String pkg, Context context) {
        Intent i = context.getPackageManager().getLaunchIntentForPackage(pkg);
        return i == null ? null : i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static Intent guardIntent(Context context) {
        // Uses the running package's name, so the class resolves inside this app.
        return componentIntent(context.getPackageName(), "com.fenrilor.evsoundbyd.MainActivity");
    }
}
