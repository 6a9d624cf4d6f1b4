/*
 * Wraps a columns layout, takes mostly horizontal drags away from its children, and on finger lift
 * walks up the view tree to the nearest PagesView to move one page. onInterceptTouchEvent records
 * the down point that onTouchEvent later measures from, so both rely on seeing ACTION_DOWN first.
 */
package o;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ui.PagesView;

/** Holds a page's columns; a sideways swipe over them turns the page of the pager it is in. */
public class PageSwipeLayout extends FrameLayout {
    private final int slop;
    private float downX, downY;

    public PageSwipeLayout(Context context, LinearLayout columns) {
        super(context);
        // Twice the system touch slop, so a swipe must move farther than ordinary tap jitter.
        slop = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
        addView(columns, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            downY = e.getY();
            return false;
        }
        float dx = Math.abs(e.getX() - downX);
        // Intercepts only a move farther than slop sideways and more than 1.5 times the vertical
        // distance; e.g. with slop 32, dx 60 and dy 30 intercepts (60 > 45), but dy 50 does not
        // (60 < 75).
        return e.getActionMasked() == MotionEvent.ACTION_MOVE && dx > slop && dx > 1.5f * Math.abs(e.getY() - downY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = e.getX() - downX;
            ViewParent p = getParent();
            while (p != null && !(p instanceof PagesView)) p = p.getParent();
            if (p != null && Math.abs(dx) > slop) {
                PagesView pager = (PagesView) p;
                // A leftward swipe (negative dx) goes to the next page, a rightward one to the
                // previous.
                pager.showPage(pager.page + (dx < 0 ? 1 : -1), true);
            }
        }
        // Returns true for every event so the rest of the gesture, including ACTION_UP, keeps
        // coming here.
        return true;
    }
}
