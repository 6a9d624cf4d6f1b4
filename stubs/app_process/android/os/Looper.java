// Stand-in (stubs/app_process, a program's own JVM only): Looper of the head unit's framework, whose message
// queue is native; here a queue of Runnables that loop() runs on its thread.
package android.os;

import java.util.concurrent.LinkedBlockingQueue;

public final class Looper {
    private static final ThreadLocal<Looper> MINE = new ThreadLocal<>();
    private static Looper main;
    final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private boolean quit;

    public static void prepare() {
        if (MINE.get() != null) {
            throw new RuntimeException("Only one Looper may be created per thread");
        }
        MINE.set(new Looper());
    }

    public static synchronized void prepareMainLooper() {
        if (main != null) {
            throw new IllegalStateException("The main Looper has already been prepared.");
        }
        prepare();
        main = myLooper();
    }

    public static Looper myLooper() {
        return MINE.get();
    }

    public static void loop() {
        // Unprepared, me is null and this throws NullPointerException; Android throws
        // RuntimeException instead.
        Looper me = myLooper();
        try {
            while (!me.quit) {
                me.queue.take().run();
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs what is queued, then ends loop(). */
    public void quitSafely() {
        // Later posts still queue but never run; Android rejects them.
        queue.add(() -> quit = true);
    }
}
