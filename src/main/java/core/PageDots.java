/*
 * Draws the page indicator for the PagesView it is given and turns taps into page changes on it.
 * The host sets count, current and pager; dot size and spacing both come from the view's height,
 * and drawing and hit-testing use the same centred layout.
 */
package core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import launcher.Theme;
import ui.PagesView;

/** A dot per page, the current one in the accent colour; a tap on a dot shows that page. */
public class PageDots extends View {
    public PagesView pager;
    public int count, current;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Theme theme;

    public PageDots(Context context, Theme theme) {
        super(context);
        this.theme = theme;
    }

    private float step() {
        return getHeight() * 0.9f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Dots are step apart and centred: with height 20 and width 200, three dots have r ≈ 3.3,
        // step 18 and x0 82, so the centres fall at 82, 100 and 118.
        float r = getHeight() / 6f, step = step(), x0 = (getWidth() - step * (count - 1)) / 2;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? theme.accent : theme.dimColor);
            canvas.drawCircle(x0 + i * step, getHeight() / 2f, i == current ? r * 1.3f : r, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_UP && pager != null && count > 0) {
            float step = step(), x0 = (getWidth() - step * (count - 1)) / 2;
            // The tap goes to the nearest dot by rounding; in the example above, x 95 gives
            // round(13 / 18) = 1, the middle page.
            pager.showPage(Math.round((e.getX() - x0) / step), true);
        }
        // With one page or none the event is not consumed, so the ACTION_UP never arrives here and
        // taps do nothing.
        return count > 1;
    }
}
