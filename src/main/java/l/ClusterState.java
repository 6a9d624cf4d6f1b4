package l;

import android.content.Context;

/** Compile-only declaration (issue D), so that CarPowerTestReceiver compiles: filled by issue E, whose file replaces this one. */
public final class ClusterState {
    public static Object reader;
    public static String error;
    public static boolean enabled(Context ctx) { return false; }
    public static String dump(Context ctx) { return ""; }
}
