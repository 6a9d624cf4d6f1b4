package l;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import q.MirrorEngine;

/** Abre um app no display do espelho. */
public final class MirrorLauncher {
    private MirrorLauncher() {}

    // Compile-only declarations (issue D), so that CarPowerTestReceiver compiles: filled by issue E.
    public static void launch(Context ctx, String pkg, boolean full) {}
    public static void sendPing(android.content.SharedPreferences prefs) {}

    /** pkg: um pacote, ou "evsound" para este app. */
    public static void launch(Context ctx, String pkg) {
        if (pkg == null) return;
        if ("evsound".equals(pkg)) pkg = ctx.getPackageName();
        int id = MirrorEngine.displayId();
        if (id < 0) {
            Log.w("EvsAppScreen", "sem display do espelho para " + pkg);
            return;
        }
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            ctx.startActivity(intent, ActivityOptions.makeBasic().setLaunchDisplayId(id).toBundle());
            Log.i("EvsAppScreen", "abrindo " + pkg + " no display " + id);
        } catch (RuntimeException e) {
            Log.w("EvsAppScreen", "não abriu " + pkg + ": " + e);
        }
    }
}
