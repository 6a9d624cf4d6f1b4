/*
 * Holds one process-wide climate target object; volatile, so a write on one thread is seen by
 * readers on another.
 */
package app;

/** The climate target now set (null = none), as the climate card shows it. */
public final class ClimateTarget {
    /** Set by whoever sets or clears the target (core.ClimateController). */
    public static volatile Object target;

    private ClimateTarget() {}

    /** The command not yet seen in the car; null = none. */
    public static Object current() {
        return target;
    }
}
