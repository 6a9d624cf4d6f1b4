/*
 * Two public mutable longs with no logic; the caller makes all the updates.
 */
package watch;

/** The slot-4 throttle of CamStreamHelper.onFrame: when the last frame came and the time banked since. */
public final class ThrottleState {
    public long lastFrameMs;
    public long creditMs;
}
