package l;

import android.content.Context;

/** Compile-only declaration (issue D), so that CarPowerTestReceiver compiles: filled by issue E, whose file replaces this one. */
public final class AccessGate {
    public static boolean isAllowed(Context ctx) { return false; }
}
