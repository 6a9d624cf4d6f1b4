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
        QuickPanel p = panel;
        if (!p.open) return;
        p.open = false;
        p.controls.listener = null;
        p.handler.removeCallbacks(p.refreshTask);
        FrameLayout root = p.root;
        // the card slides back up while the scrim fades out, as it came
        if (p.card != null) p.card.animate().translationY(-p.ui.dp(420.0f)).setDuration(180L).start();
        root.animate().alpha(0f).setDuration(180L).withEndAction(() -> {
            if (p.open) return;
            root.removeAllViews();
            root.setVisibility(View.GONE);
            root.setAlpha(1f);
        }).start();
    }
}
