/*
 * Collects Runnables and runs all of them on every screen-on broadcast. A single receiver is
 * registered on the application context at the first registration and serves every later hook.
 */
package r;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Ganchos que rodam quando a tela da central volta a ligar (o carro ligado de novo sem reiniciar a central). */
public final class HookRegistry {
    /**
     * A copy-on-write set lets a hook register another hook while a broadcast is iterating,
     * without disturbing the loop.
     */
    private static final Set<Runnable> hooks = new CopyOnWriteArraySet<>();
    private static BroadcastReceiver receiver;

    private HookRegistry() {}

    /** Um gancho igual a outro já registrado (equals) não entra de novo. */
    public static synchronized void register(Context ctx, Runnable hook) {
        hooks.add(hook);
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Hooks run one after another on the receiver's thread; an exception from one
                // stops the rest.
                for (Runnable h : hooks) h.run();
            }
        };
        // Registered on the application context, so the receiver does not depend on the caller's
        // context staying alive.
        ctx.getApplicationContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }
}
