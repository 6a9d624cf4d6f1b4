/*
 * Handles each restart broadcast. It records the application context once, respects the paused
 * setting, and otherwise starts WakeActivity in its own task, flagged as a background wake.
 */
package l;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenrilor.evsoundbyd.WakeActivity;

/**
 * A guarda que reabre o app: cada broadcast do RestartReceiver (a central ligou, o app foi atualizado, ou um
 * pedido direto) acorda o app em segundo plano pela WakeActivity, menos com o app em pausa.
 */
public final class AppGuard {
    /** O context do app, guardado no primeiro broadcast. */
    public static volatile Context context;

    private AppGuard() {}

    public static void handle(Context ctx, Intent intent) {
        Context app = ctx.getApplicationContext();
        // Only the first broadcast sets it; later ones keep the same application context.
        if (context == null) context = app;
        String why = intent.getAction() == null ? "pedido direto" : intent.getAction();
        if (PrefsHelper.get(app).getBoolean("paused", false)) {
            Log.i("EvsGuard", why + ": app em pausa, fica parado");
            return;
        }
        Log.i("EvsGuard", why + ": acordo o app");
        // NEW_TASK is needed because an application context has no activity task to start into.
        app.startActivity(new Intent(app, WakeActivity.class).putExtra("evs_bg", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
