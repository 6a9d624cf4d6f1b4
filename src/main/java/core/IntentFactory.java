/*
 * Builds the main/launcher intent for a component; NEW_TASK lets it start from a context that is
 * not an activity, and RESET_TASK_IF_NEEDED applies the launcher's handling of an existing task.
 */
package core;

import android.content.ComponentName;
import android.content.Intent;

/** Starts an installed app as the launcher does. */
public final class IntentFactory {
    private IntentFactory() {}

    public static Intent launchIntent(ComponentName component) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(component)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }
}
