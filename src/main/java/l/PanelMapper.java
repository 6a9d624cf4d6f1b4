package l;

import android.content.Context;

/** Compile-only declaration (issue D), so that CarPowerTestReceiver compiles: filled by issue E, whose file replaces this one. */
public final class PanelMapper {
    public static void turnOff(String reason, Context ctx) {}
    public static void openEditor(Context ctx) {}
    public static void apply(Context ctx, String app, boolean freeform) {}
    public static String currentApp() { return ""; }
}
