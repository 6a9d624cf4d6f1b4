/*
 * Runs a test job picked by code: code 0 blocks the running thread for ms and logs before and
 * after.
 */
package l;

import android.os.SystemClock;
import android.util.Log;

/** Tarefas de teste com uma duração; o código vem primeiro. */
public final class FreezeTask implements Runnable {
    private final int code;
    private final long ms;

    public FreezeTask(int code, long ms) {
        this.code = code;
        this.ms = ms;
    }

    @Override
    public void run() {
        switch (code) {
            case 0:
                // "freeze_test": trava a thread em que roda (a principal) por ms
                Log.w("EvsCrash", "teste: travando a thread " + Thread.currentThread().getName() + " por " + ms + " ms");
                // SystemClock.sleep ignores interrupts, so the thread stays blocked for the full
                // ms.
                SystemClock.sleep(ms);
                Log.w("EvsCrash", "teste: destravou");
                break;
            default:
                break;
        }
    }
}
