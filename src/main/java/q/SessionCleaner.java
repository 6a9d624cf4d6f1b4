/*
 * Releases the mirror's virtual display and clears the session under the MirrorEngine lock,
 * keeping the token so startSession can build a new display. It does nothing when there is no
 * session.
 */
package q;

import android.util.Log;

/** Fecha o display do espelho; o token fica para uma nova sessão. */
public final class SessionCleaner {
    private SessionCleaner() {}

    public static void stop() {
        synchronized (MirrorEngine.class) {
            if (MirrorEngine.session == null) return;
            MirrorEngine.session.release();
            MirrorEngine.session = null;
        }
        Log.i("EvsAppScreen", "espelho encerrado");
    }
}
