/*
 * Test hook for faults: code 2 throws at once, code 3 blocks the running thread for 40 seconds,
 * and any other code does nothing.
 */
package app;

import android.os.SystemClock;

/** HomeShotReceiver's fault tests, posted on the main thread: 2 a crash, 3 the screen frozen for 40 s. */
public class FaultTask implements Runnable {
    final int code;

    public FaultTask(int code) {
        this.code = code;
    }

    @Override
    public void run() {
        if (code == 2) throw new IllegalStateException("teste: queda pedida pelo shell");
        if (code == 3) SystemClock.sleep(40000L);
    }
}
