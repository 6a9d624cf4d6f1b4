/*
 * Closes the quick panel the same way for either code: clears open and the controls listener,
 * stops the poll, then animates the card up and the root out before emptying and hiding the root.
 */
package o;

import android.view.View;
import android.widget.FrameLayout;

/** The quick panel closed: 0 a tap on the scrim around the card, 1 the header's chevron (also Back and HOME). */
public class QuickPanelClick implements View.OnClickListener {
    final QuickPanel panel;
    final int code;

    public QuickPanelClick(QuickPanel panel, int code) {
        this.panel = panel;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        // Returns early when the panel is already closed, so a second tap during the fade does
        // nothing.
        if (!panel.open) return;
        panel.open = false;
        panel.controls.listener = null;
        panel.handler.removeCallbacks(panel.refreshTask);
        FrameLayout root = panel.root;
        // the card slides back up while the scrim fades out, as it came
        if (panel.card != null) panel.card.animate().translationY(-panel.ui.dp(420.0f)).setDuration(180L).start();
        root.animate().alpha(0f).setDuration(180L).withEndAction(() -> {
            // If the panel reopened during the 180 ms fade, the end action leaves the new content
            // alone.
            if (panel.open) return;
            root.removeAllViews();
            root.setVisibility(View.GONE);
            // Alpha is reset so the next opening starts visible.
            root.setAlpha(1f);
        }).start();
    }
}
