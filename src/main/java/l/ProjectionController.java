/*
 * Opens an app on the mirror display. It first starts a MirrorEngine session when a capture token
 * exists but no session does; if no mirror display results, it opens ProjectionGrantActivity to
 * obtain a token instead. done runs only on the path that launched the app.
 */
package l;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenrilor.evsoundbyd.nav.ProjectionGrantActivity;

import q.MirrorEngine;

/** Projeta um app no display do espelho: cria o display com o token, ou pede o token primeiro. */
public final class ProjectionController {
    private ProjectionController() {}

    /** target: um pacote (null ou "evsound": este app); done roda depois de abrir o app. */
    public static void start(Context ctx, String target, Runnable done) {
        synchronized (MirrorEngine.class) {
            // Holding the MirrorEngine class lock keeps two callers from both starting a session.
            if (MirrorEngine.session == null && MirrorEngine.projection != null) MirrorEngine.startSession();
        }
        if (MirrorEngine.displayId() < 0) {
            Log.i("EvsAppScreen", "projeção de " + target + ": sem token de captura, pedindo");
            ctx.startActivity(new Intent(ctx, ProjectionGrantActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        MirrorLauncher.launch(ctx, target == null ? "evsound" : target);
        if (done != null) done.run();
    }
}
