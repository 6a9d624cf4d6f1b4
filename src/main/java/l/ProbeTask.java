/*
 * Runs shell-requested diagnostics chosen by code. Code 7 plays a short test tone per audio usage
 * and logs its volume stream, its playback progress and whether the system saw it as active. The
 * display code lists displays with their density, refresh rate, state and flags, and marks the
 * panel and the mirror. Each run executes synchronously on the calling thread, and the audio probe
 * blocks for the total tone time.
 */
package l;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioTrack;
import android.util.Log;
import android.view.Display;

import m.AudioProbe;

import q.CaptureState;
import q.MirrorEngine;

/** As sondas do shell, separadas pelo código. */
public final class ProbeTask implements Runnable {
    static final int RATE = 48000;
    /** A sonda dos displays, que não tem código. */
    static final int DISPLAY = -1;

    private final Context ctx;
    private final String spec;
    private final int code;

    public ProbeTask(Context ctx, String spec, int code) {
        this.ctx = ctx;
        this.spec = spec;
        this.code = code;
    }

    /** A sonda dos displays (o comando "diplay"): spec é o id de um display, ou qualquer outro texto para todos. */
    public ProbeTask(String spec, Context ctx) {
        this(ctx, spec, DISPLAY);
    }

    @Override
    public void run() {
        switch (code) {
            case 7:
                // "audioprobe": "uso[:ms],…" toca um tom de ms (padrão 1000) em cada canal (AudioAttributes usage)
                // e diz em que volume do sistema ele cai, quanto tocou e se o sistema o viu tocando
                try {
                    AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                    // A spec of "4:500,1" plays usage 4 for 500 ms and then usage 1 for the
                    // default 1000 ms, one after the other.
                    for (String item : spec.split(",")) {
                        String[] p = item.trim().split(":");
                        try {
                            probe(am, Integer.parseInt(p[0].trim()), p.length > 1 ? Integer.parseInt(p[1].trim()) : 1000);
                        } catch (RuntimeException e) {
                            Log.w("EvsProbe", "'" + item.trim() + "': " + e);
                        }
                    }
                    Log.i("EvsProbe", "fim");
                } finally {
                    // Cleared in finally so AudioProbe.running drops even if something outside the
                    // per-item catch throws.
                    AudioProbe.running = false;
                }
                break;
            case DISPLAY: {
                DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
                Display[] all = dm.getDisplays();
                // Only an all-digit spec selects a single display: "2" shows display 2 or logs
                // that it does not exist, while any other text lists all displays.
                if (spec.trim().matches("\\d+")) {
                    Display d = dm.getDisplay(Integer.parseInt(spec.trim()));
                    all = d == null ? new Display[0] : new Display[] {d};
                }
                if (all.length == 0) Log.i("EvsProbe", "display " + spec + ": não existe");
                Display panel = PanelMapper.panelDisplay(ctx);
                for (Display d : all) {
                    // Density comes from a context made for that display, since each display can
                    // report its own metrics.
                    Log.i("EvsProbe", "display " + CaptureState.describe(d) + " " + ctx.createDisplayContext(d).getResources()
                            .getDisplayMetrics().densityDpi + "dpi " + Math.round(d.getRefreshRate()) + "Hz "
                            + (d.getState() == Display.STATE_ON ? "ligado" : d.getState() == Display.STATE_OFF ? "desligado" : "estado " + d.getState()) + " flags=0x" + Integer.toHexString(d.getFlags())
                            + (panel != null && panel.getDisplayId() == d.getDisplayId() ? " (painel)" : "")
                            + (d.getDisplayId() == MirrorEngine.displayId() ? " (espelho)" : ""));
                }
                break;
            }
            default:
                break;
        }
    }

    private static void probe(AudioManager am, int usage, int ms) {
        AudioAttributes attrs = new AudioAttributes.Builder().setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        int stream = attrs.getVolumeControlStream();
        // At 48000 Hz, 1000 ms gives 48000 frames and a 96000-byte buffer, at two bytes per mono
        // sample.
        int frames = RATE * ms / 1000;
        byte[] tone = new byte[frames * 2];   // PCM de 16 bits, 440 Hz
        for (int i = 0; i < frames; i++) {
            int v = (int) (Math.sin(2 * Math.PI * 440 * i / RATE) * 8000);
            // Samples are written low byte first, matching Android's little-endian 16-bit PCM, and
            // an amplitude of 8000 stays well inside the 16-bit range.
            tone[2 * i] = (byte) v;
            tone[2 * i + 1] = (byte) (v >> 8);
        }
        AudioTrack track = new AudioTrack.Builder().setAudioAttributes(attrs)
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(frames * 2).setTransferMode(AudioTrack.MODE_STREAM).build();
        try {
            track.play();
            // The buffer holds the whole tone, so one blocking write normally takes all of it;
            // dividing by 2 turns bytes into frames.
            int wrote = track.write(tone, 0, tone.length) / 2;
            pause(ms / 2);
            // Active playback is sampled halfway through, while the tone should still be playing;
            // with ms 1001 the waits are 500 and then 501 ms.
            boolean active = false;
            for (AudioPlaybackConfiguration c : am.getActivePlaybackConfigurations()) {
                if (c.getAudioAttributes().getUsage() == usage) active = true;
            }
            pause(ms - ms / 2);
            Log.i("EvsProbe", "uso " + usage + ": volume " + stream + " = " + am.getStreamVolume(stream) + "/"
                    + am.getStreamMaxVolume(stream) + ", escreveu " + wrote + " de " + frames + " quadros, tocou "
                    + track.getPlaybackHeadPosition() + ", ativo=" + active);
        } finally {
            // Release in finally frees the native track even when play or write throws.
            track.release();
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
