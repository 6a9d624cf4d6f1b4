/*
 * Shared volatile AudioAttributes usage for the engine sound, media by default.
 */
package m;

import android.media.AudioAttributes;

/** O canal (AudioAttributes usage) em que toca o som do motor; a mídia por padrão. */
public final class AudioUsage {
    private AudioUsage() {}

    public static volatile int usage = AudioAttributes.USAGE_MEDIA;
}
