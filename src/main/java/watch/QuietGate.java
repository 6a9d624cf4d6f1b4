/*
 * All three methods share lastActivityMs under the object's lock. Times are
 * SystemClock.elapsedRealtime milliseconds, and callers must pass the same clock. Kind 2 waits for
 * 1 s of quiet with a 4 s cap; every other kind waits 1.5 s with an 8 s cap.
 */
package watch;

import android.os.SystemClock;

import camera.CameraPolicy;

/**
 * Waits for the head unit to go quiet: beats, focus and camera-user changes mark activity. Kind 1 gates the
 * camera's close after a stop, kind 2 the view mode's open. A cap ends the wait even while activity goes on.
 */
public final class QuietGate {
    private final long quietMs;
    private final long capMs;
    private final long createdMs = SystemClock.elapsedRealtime();
    private long lastActivityMs = -1L;

    public QuietGate(int kind) {
        quietMs = kind == 2 ? 1000L : 1500L;
        capMs = kind == 2 ? 4000L : 8000L;
    }

    public synchronized void markActivity(long ms) {
        // The latest mark is kept, so one that arrives out of order never moves it back.
        lastActivityMs = Math.max(lastActivityMs, ms);
    }

    public synchronized boolean isSettled(long now) {
        // With no activity, the quiet counts from creation: a kind 1 gate created at 0 with
        // activity at 1000 is settled at 2500.
        return now - Math.max(lastActivityMs, createdMs) >= quietMs || now - createdMs >= capMs;
    }

    public synchronized boolean mayClose(int reason, long now, long stopRef) {
        // A final reason allows the close at once; otherwise both periods count from the stop.
        return CameraPolicy.isFinalReason(reason) || now - Math.max(lastActivityMs, stopRef) >= quietMs
                || now - stopRef >= capMs;
    }
}
