/*
 * Lays out each child as a full-size page in a horizontal strip and shows one page by scrolling.
 * showPage clamps the index, animates or jumps to the page and reports a change. onLayout
 * re-applies the scroll after a size change.
 */
package ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.function.IntConsumer;

/** The home's pages side by side, one child per page, showing one at a time. */
public class PagesView extends ViewGroup {
    /** Told the new page after each change (util.PageChangeListener). */
    public IntConsumer pageListener;
    public int page;
    private ObjectAnimator anim;

    public PagesView(Context context) {
        super(context);
    }

    public void showPage(int page, boolean animate) {
        // The index is clamped to the children, so with 3 pages a 5 becomes 2, and with no
        // children it becomes 0.
        page = Math.max(0, Math.min(getChildCount() - 1, page));
        boolean changed = page != this.page;
        this.page = page;
        if (anim != null) anim.cancel();
        int x = page * getWidth();
        // Before there is a width, the jump lands at 0, and onLayout later scrolls to page times
        // the measured width.
        if (animate && getWidth() > 0) (anim = ObjectAnimator.ofInt(this, "scrollX", getScrollX(), x).setDuration(250)).start();
        else scrollTo(x, 0);
        if (changed && pageListener != null) pageListener.accept(page);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec), h = MeasureSpec.getSize(heightSpec);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            c.layout(i * w, 0, (i + 1) * w, b - t);
        }
        // Skipped while the animation runs, so a relayout does not cut the slide short.
        if (anim == null || !anim.isRunning()) scrollTo(page * w, 0);
    }
}
