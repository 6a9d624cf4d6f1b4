/*
 * A ViewGroup that gives every visible child the same fixed width and places the children in a
 * grid of as many columns as fit, each row as tall as its tallest child. Measuring and layout use
 * the same column count and both skip GONE children, so the two passes agree on positions.
 */
package core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Lays its children out in cells of one width, left to right, wrapping to new rows. */
public class WrapRow extends ViewGroup {
    private final int cell, gap;

    public WrapRow(Context context, int cellPx, int gapPx) {
        super(context);
        cell = cellPx;
        gap = gapPx;
    }

    private int perRow(int width) {
        // Columns fit with gaps only between them: width 340, cell 100 and gap 20 give 360 / 120 =
        // 3, and there is always at least one column even when the width is too small.
        return Math.max(1, (width + gap) / (cell + gap));
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec), n = perRow(w - getPaddingLeft() - getPaddingRight());
        int h = getPaddingTop() + getPaddingBottom(), rowH = 0, k = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            // The width is forced to the cell, while the height follows the child's own layout
            // height with no limit from this view.
            c.measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY), getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, c.getLayoutParams().height));
            rowH = Math.max(rowH, c.getMeasuredHeight());
            if (++k % n == 0) {
                h += rowH + gap;
                rowH = 0;
            }
        }
        // A full last row has already added its height plus a trailing gap, which is taken back
        // here; a partial row adds just its height; with no children only the padding remains.
        h += k % n == 0 ? (k > 0 ? -gap : 0) : rowH;
        setMeasuredDimension(w, resolveSize(h, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int n = perRow(r - l - getPaddingLeft() - getPaddingRight()), x = getPaddingLeft(), y = getPaddingTop(), rowH = 0, k = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            c.layout(x, y, x + cell, y + c.getMeasuredHeight());
            rowH = Math.max(rowH, c.getMeasuredHeight());
            x += cell + gap;
            if (++k % n == 0) {
                x = getPaddingLeft();
                y += rowH + gap;
                rowH = 0;
            }
        }
    }
}
