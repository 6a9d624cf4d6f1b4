/*
 * Decides in onInterceptTouchEvent whether a gesture belongs to the children or is a vertical
 * swipe, and acts on the swipe in onTouchEvent. Both methods share the down position and the
 * fromRow flag recorded on ACTION_DOWN. pinnedRow is assigned from outside and may stay null.
 */
package ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import launcher.HomeCallbacks;

/**
 * The home's content host: a vertical swipe over it (not begun on the pinned row, which keeps its
 * own touches) opens the quick panel (down) or all the apps (up).
 */
public class SwipeHost extends FrameLayout {
    public LinearLayout pinnedRow;
    private final HomeCallbacks callbacks;
    private final int slop;
    private float downX, downY;
    private boolean fromRow;

    public SwipeHost(Context context, HomeCallbacks callbacks) {
        super(context);
        this.callbacks = callbacks;
        // The slop is three times the platform's touch slop, so small drifts while tapping tiles
        // don't become swipes.
        slop = ViewConfiguration.get(context).getScaledTouchSlop() * 3;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            downY = e.getY();
            Rect r = new Rect();
            fromRow = pinnedRow != null && pinnedRow.isShown() && pinnedRow.getGlobalVisibleRect(r)
                    && r.contains((int) e.getRawX(), (int) e.getRawY());
            // The down event is never taken, so children still get taps and long presses.
            return false;
        }
        float dy = Math.abs(e.getY() - downY);
        // A move is taken only when the vertical travel beats the slop and is more than 1.5× the
        // horizontal: with slop 24, a move of 30 down and 15 across is taken (30 > 22.5).
        return !fromRow && e.getActionMasked() == MotionEvent.ACTION_MOVE && dy > slop && dy > 1.5f * Math.abs(e.getX() - downX);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_UP && !fromRow) {
            float dy = e.getY() - downY;
            // A positive dy means the finger moved down, which opens the quick panel; an upward
            // swipe opens all apps.
            if (Math.abs(dy) > slop) callbacks.activity.handleAction(dy > 0 ? "quickPanel" : "allApps", 0);
        }
        return true;
    }
}
