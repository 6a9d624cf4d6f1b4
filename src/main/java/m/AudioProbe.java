/*
 * One volatile flag telling whether the audio probe is running.
 */
package m;

/** A sonda de áudio ("audioprobe"): uma por vez. */
public final class AudioProbe {
    private AudioProbe() {}

    public static volatile boolean running;
}
