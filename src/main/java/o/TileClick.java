/*
 * Click listener that, for code 8 only, runs the tile's control and then reschedules the panel's
 * poll 400 ms later so the tiles show the new state.
 */
package o;

import android.view.View;

/** Code 8, a quick panel tile: its car or system control (CarControls.show), then the tiles again. */
public class TileClick implements View.OnClickListener {
    final QuickPanel panel;
    final String key;
    final int code;

    public TileClick(QuickPanel panel, String key, int code) {
        this.panel = panel;
        this.key = key;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        if (code != 8) return;
        panel.controls.show(key, false);
        // Removing first leaves one pending refresh instead of adding another.
        panel.handler.removeCallbacks(panel.refreshTask);
        panel.handler.postDelayed(panel.refreshTask, 400L);
    }
}
