// Stand-in (stubs/app_process, a program's own JVM only): SystemClock of the head unit's framework, whose
// clock is native; here the JVM's monotonic clock.
package android.os;

public final class SystemClock {
    public static long elapsedRealtime() {
        // Counts from an arbitrary origin, not from boot as Android's does.
        return System.nanoTime() / 1000000L;
    }
}
