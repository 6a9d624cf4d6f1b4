/*
 * Dispatches by code to one of three panel actions, so one IntConsumer class serves the car
 * controls listener and both sliders. Code 0 reschedules the poll at once, code 1 sets the music
 * stream volume on the calling thread, and code 2 hands the brightness to a content provider call
 * on the worker handler. Any other code does nothing.
 */
package o;

import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import java.util.function.IntConsumer;

/**
 * The quick panel's listeners: 0 a car control changed (CarControls.listener) → the tiles again; 1 the volume
 * slider → the media volume; 2 the brightness slider → the screen's brightness through the app's bridge ("sys").
 */
public class QuickPanelCallback implements IntConsumer {
    final QuickPanel panel;
    final int code;

    public QuickPanelCallback(QuickPanel panel, int code) {
        this.panel = panel;
        this.code = code;
    }

    @Override
    public void accept(int value) {
        switch (code) {
            case 0:
                if (!panel.open) return;
                // Removing before posting leaves a single pending refresh instead of one per
                // change.
                panel.handler.removeCallbacks(panel.refreshTask);
                panel.handler.post(panel.refreshTask);
                break;
            case 1:
                if (panel.audioManager != null) panel.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
                break;
            case 2: {
                Bundle b = new Bundle();
                // Floored at 1, so a slider dragged to 0 sends 1.
                b.putInt("v", Math.max(1, value));
                panel.handler.post(() -> {
                    try {
                        // Any failure of the provider call is caught and logged, so it never
                        // escapes into the worker.
                        panel.ui.context.getContentResolver().call(Uri.parse("content://com.fenrilor.evsoundbyd.home"), "sys", "bright", b);
                    } catch (Throwable e) {
                        Log.w("EvsHome", "brilho: " + e);
                    }
                });
                break;
            }
        }
    }
}
