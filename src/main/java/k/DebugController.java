/*
 * Gates and emits the setup watchdog's debug trace under one logcat tag.
 */
package k;

import android.util.Log;

/** O rastreio do vigia de configuração, ligado no aparelho com "setprop log.tag.EvsSetup DEBUG". */
public final class DebugController {
    static final String TAG = "EvsSetup";

    private DebugController() {}

    public static boolean isEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * The new Throwable is never thrown; it only makes logcat print the caller's stack trace.
     */
    public static void trace() {
        Log.d(TAG, "vigia interrompido", new Throwable("onInterrupt"));
    }
}
