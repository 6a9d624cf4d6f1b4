/*
 * Holds two volatile values shared between threads without locking.
 */
package launcher;

/** The car's motion as the data source reports it (moving) and the time of the last touch down (-1 = none). */
public class TouchTracker {
    public volatile long downTime;
    public volatile boolean moving;
}
