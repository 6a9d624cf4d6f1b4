/*
 * Starts an app on the mirror display whose id MirrorEngine reports, either directly or by opening
 * AppMirrorActivity on the main screen with the package as an extra. It also logs a ping that
 * counts calls and shows the mirror state.
 */
package l;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenrilor.evsoundbyd.nav.AppMirrorActivity;

import q.CaptureState;
import q.MirrorEngine;

/** Abre um app no display do espelho. */
public final class MirrorLauncher {
    private MirrorLauncher() {}

    /** pkg: um pacote, ou "evsound" para este app. */
    public static void launch(Context ctx, String pkg) {
        if (pkg == null) return;
        if ("evsound".equals(pkg)) pkg = ctx.getPackageName();
        int id = MirrorEngine.displayId();
        // A negative id means no mirror display exists, so nothing is launched.
        if (id < 0) {
            Log.w("EvsAppScreen", "sem display do espelho para " + pkg);
            return;
        }
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            // Packages without a launcher entry still get a MAIN/LAUNCHER intent limited to that
            // package; if nothing matches, the start below throws and the failure is only logged.
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        }
        // NEW_TASK is needed when ctx is not an Activity, and with MULTIPLE_TASK a fresh task is
        // always made instead of reusing one already running.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            ctx.startActivity(intent, ActivityOptions.makeBasic().setLaunchDisplayId(id).toBundle());
            Log.i("EvsAppScreen", "abrindo " + pkg + " no display " + id);
        } catch (RuntimeException e) {
            Log.w("EvsAppScreen", "não abriu " + pkg + ": " + e);
        }
    }

    /** full: a tela do espelho (que abre o app) na tela central; senão só o app no display do espelho. */
    public static void launch(Context ctx, String pkg, boolean full) {
        if (!full) {
            launch(ctx, pkg);
            return;
        }
        ctx.startActivity(new Intent(ctx, AppMirrorActivity.class).putExtra("central_display_app", pkg)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Registra um ping (contado nos ajustes) e diz se o espelho está vivo. */
    public static void sendPing(SharedPreferences prefs) {
        // The counter persists across restarts, so the first ping ever logs 1.
        int n = prefs.getInt("mirror_ping", 0) + 1;
        prefs.edit().putInt("mirror_ping", n).apply();
        int id = MirrorEngine.displayId();
        Log.i("EvsAppScreen", "ping " + n + ": " + (id < 0 ? "sem display do espelho" : "display do espelho " + id)
                + (MirrorEngine.projection == null ? ", sem token" : ", com token") + ", quadros " + CaptureState.frameCount);
    }
}
