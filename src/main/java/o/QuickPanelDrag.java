/*
 * Touch listener on the header that keeps the down event's raw Y in the shared start array and
 * moves the card up by the finger's travel. On release or cancel it closes the panel through
 * QuickPanelClick code 1 once the card is beyond 80 dp, otherwise it animates the card back.
 */
package o;

import android.view.MotionEvent;
import android.view.View;

/** Quick panel header: dragging it up moves the card with the finger; let go past 80 dp closes the panel. */
public class QuickPanelDrag implements View.OnTouchListener {
    final QuickPanel panel;
    final float[] start;

    public QuickPanelDrag(QuickPanel panel, float[] start) {
        this.panel = panel;
        this.start = start;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        View card = panel.card;
        if (card == null) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                start[0] = e.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Clamped at 0, so a downward drag never pulls the card below its resting place.
                card.setTranslationY(Math.min(0f, e.getRawY() - start[0]));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // e.g. if dp(80) is 160 px, a card at -170 px closes the panel and one at -150 px
                // springs back within 150 ms.
                if (card.getTranslationY() < -panel.ui.dp(80f)) new QuickPanelClick(panel, 1).onClick(v);
                else card.animate().translationY(0f).setDuration(150L).start();
                return true;
            default:
                return false;
        }
    }
}
