package m;

/** O canal (AudioAttributes usage) em que toca o som do motor; 1 = mídia. */
public final class AudioUsage {
    private AudioUsage() {}

    public static volatile int usage = 1;
}
