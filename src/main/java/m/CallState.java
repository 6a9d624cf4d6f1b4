/*
 * Decides whether the engine sound yields by reading the audio mode and active playbacks through
 * the service context, with optional forced values for tests; results are kept in volatile statics
 * for other threads.
 */
package m;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;

/**
 * A que o som do motor cede: uma ligação (o modo de áudio do sistema) e a fala da
 * navegação (um som tocando no canal de orientação). Os testes podem forçar cada um.
 */
public final class CallState {
    private CallState() {}

    /** null = pelo sistema */
    public static volatile Boolean callForced, guideForced;
    /** o serviço do motor, enquanto ele existe */
    public static volatile Context service;
    public static volatile boolean inCall, speaking;
    private static volatile int mode;
    private static volatile boolean guide;

    /** Lê o sistema e decide se o motor cede; true = ligação ou fala. */
    public static boolean update() {
        Context ctx = service;
        // With no service nothing is read, and the last inCall and speaking values stay as they
        // were.
        if (ctx == null) return false;
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        mode = am.getMode();
        boolean g = false;
        for (AudioPlaybackConfiguration c : am.getActivePlaybackConfigurations()) {
            if (c.getAudioAttributes().getUsage() == AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE) g = true;
        }
        guide = g;
        Boolean cf = callForced, gf = guideForced;
        // A forced value wins over the system; ringing counts as a call along with the in-call and
        // communication modes.
        inCall = cf != null ? cf : mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
                || mode == AudioManager.MODE_RINGTONE;
        speaking = gf != null ? gf : g;
        return inCall || speaking;
    }

    /** O que o sistema mostrou na última leitura. */
    public static String state() {
        // Reports the raw readings from the last update, not the forced results.
        return "modo de áudio=" + mode + " orientação=" + (guide ? "tocando" : "quieta") + " | " + forcedState();
    }

    public static String forcedState() {
        return "ligação=" + text(callForced) + " fala=" + text(guideForced);
    }

    private static String text(Boolean b) {
        return b == null ? "auto" : b ? "sim" : "não";
    }
}
