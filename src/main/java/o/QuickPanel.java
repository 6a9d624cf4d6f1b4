/*
 * Holds the quick settings overlay's state, shared by its listener classes: the open flag, the
 * card and tile views, the sliders and the two handlers. refresh reads tile states, volume and
 * brightness on the worker handler, then posts the view updates to the main handler. The open flag
 * stops the poll and drops late updates once the panel closes. release clears the flag, removes
 * the pending poll and detaches the car controls listener.
 */
package o;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.HashMap;
import l.PollTask;
import launcher.UiKit;
import ui.CarControls;

/**
 * The quick settings pulled down over the home (HomeActivity.showQuickPanel builds it in root): the media volume
 * and brightness sliders and the tiles (TILES; "esc" only with the home setting esc_tile). While open, refreshTask
 * reads the tiles' states and the levels on the worker every 2 s and shows them.
 */
public class QuickPanel {
    public static final String[] TILES = {"energy", "bt", "wifi", "mute", "screen", "dark", "data", "esc", "windows", "lightOn", "lightOff",
            "defrostRear", "seat1", "seat2", "seat3", "seatAdjust", "heatL", "heatR", "ventL", "ventR"};
    /**
     * Volatile because the poll's condition reads it on the worker while clicks change it on the
     * main thread.
     */
    public volatile boolean open;
    public final CarControls controls;
    public final UiKit ui;
    public final FrameLayout root;
    public ViewGroup card;
    /**
     * Both maps are keyed by the names in TILES; refresh looks up every key, so a key without a
     * view passes null to UiKit.setText.
     */
    public final HashMap<String, View> tiles = new HashMap<>();
    public final HashMap<String, TextView> tileValues = new HashMap<>();
    public final AudioManager audioManager;
    public SliderView volumeSlider, brightnessSlider;
    public final PollTask refreshTask;
    /**
     * The worker handler, where the poll and the refresh run; mainHandler gets the view updates.
     */
    public final Handler handler;
    final Handler mainHandler;

    public QuickPanel(UiKit ui, CarControls controls, Context host, Handler workerHandler, Handler mainHandler, FrameLayout root,
            AudioManager audioManager) {
        this.ui = ui;
        this.controls = controls;
        this.handler = workerHandler;
        this.mainHandler = mainHandler;
        this.root = root;
        this.audioManager = audioManager;
        // Polls every 2000 ms on the worker, but only while open is true.
        refreshTask = new PollTask(workerHandler, 2000L, () -> open, this::refresh);
    }

    public void release() {
        open = false;
        handler.removeCallbacks(refreshTask);
        if (controls.listener != null) controls.listener = null;
    }

    /** On the worker: the tiles' states, the media volume and the brightness; shown on the main thread. */
    void refresh() {
        HashMap<String, String> states = new HashMap<>();
        // Reading every state on the worker keeps car and system lookups off the main thread; the
        // posted lambda captures the finished map.
        for (String k : TILES) states.put(k, controls.stateText(k));
        // -1 marks a missing reading, which level then ignores.
        int vol = audioManager == null ? -1 : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int bright = Settings.System.getInt(ui.context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
        mainHandler.post(() -> {
            // Checked again because the panel may have closed between the read and this post.
            if (!open) return;
            for (String k : TILES) UiKit.setText(tileValues.get(k), states.get(k));
            level(volumeSlider, vol);
            level(brightnessSlider, bright);
        });
    }

    static void level(SliderView s, int v) {
        // Skips a missing slider, a negative reading and an unchanged value; larger values are
        // clamped, e.g. 255 on a slider with max 100 shows 100.
        if (s != null && v >= 0 && v != s.value) {
            s.value = Math.min(v, s.max);
            s.invalidate();
        }
    }
}
