/*
 * A two-thread pool whose daemon threads, all named "EvsHome-pool", don't keep the process alive;
 * tasks beyond two wait in the queue.
 */
package util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The home's shared background threads. */
public final class AppExecutors {
    public static final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "EvsHome-pool");
        t.setDaemon(true);
        return t;
    });

    private AppExecutors() {}
}
