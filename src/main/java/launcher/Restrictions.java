/*
 * Reads a per-feature boolean from the home preferences; a null context or an unset key means not
 * blocked.
 */
package launcher;

import android.content.Context;

/** A home feature switched off in the home's settings ("home" file, key "block_" + feature). */
public final class Restrictions {
    private Restrictions() {}

    public static boolean isBlocked(String feature, Context context) {
        return context != null && context.getSharedPreferences("home", Context.MODE_PRIVATE).getBoolean("block_" + feature, false);
    }
}
