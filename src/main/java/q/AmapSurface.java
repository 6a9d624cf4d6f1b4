package q;

import android.content.Context;

/** Compile-only declaration (issue D), so that CarPowerTestReceiver compiles: filled by issue E, whose file replaces this one. */
public final class AmapSurface {
    public static void apply(Context ctx, boolean on, int mode, boolean inspect) {}
    public static String describe() { return ""; }
}
