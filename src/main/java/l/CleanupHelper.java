/*
 * Runs the first, immediate step of the car-off cleanup and owns the worker thread on which the
 * later steps are posted.
 */
package l;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.fenrilor.evsoundbyd.EngineService;

import q.SessionCleaner;

/** Quando o carro desliga: solta o que o app segura (som do motor, espelho); o resto segue no handler. */
public final class CleanupHelper {
    private CleanupHelper() {}

    /** A thread da limpeza ("EvsCleanup"). */
    public static final Handler handler;

    static {
        // The thread starts once, when the class loads, and nothing here quits it, so handler
        // stays usable for the life of the process.
        HandlerThread thread = new HandlerThread("EvsCleanup");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static void cleanup(Context ctx) {
        EngineService svc = EngineService.instance;
        // turnOff is only requested here; GuardTask code 4 then waits on this handler until the
        // service stops running.
        if (svc != null) svc.turnOff();
        SessionCleaner.stop();
        Log.i("EvsPerf", "limpeza: " + (svc == null ? "sem serviço" : "som do motor desligando"));
    }
}
