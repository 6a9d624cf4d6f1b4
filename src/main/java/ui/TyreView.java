/*
 * Draws the top-down car and its tyres only from the public arrays and unit, which callers fill
 * before a redraw; null or short arrays are handled tyre by tyre. Every size is worked out in
 * onDraw from the view's width and height.
 */
package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import launcher.Theme;

/**
 * The car from above with its four tyres (0 front left, 1 front right, 2 rear left, 3 rear right):
 * each tyre in its colour, its pressure (with unit) and temperature beside it.
 */
public class TyreView extends View {
    public String[] pressures, temps;
    public int[] colors;
    public String unit;
    private final Theme theme;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TyreView(Context context, Theme theme) {
        super(context);
        this.theme = theme;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The body's width is the smaller of 20% of the view's width and 45% of its height, its
        // height is 90% of the view, and it is centred; at 500×200 it is 90 wide and 180 tall, at
        // left 205 and top 10.
        float w = getWidth(), h = getHeight(), cw = Math.min(w * 0.2f, h * 0.45f), ch = h * 0.9f;
        float left = (w - cw) / 2, top = (h - ch) / 2, tw = cw * 0.22f, th = ch * 0.2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2, cw * 0.04f));
        paint.setColor(theme.border);
        canvas.drawRoundRect(left, top, left + cw, top + ch, cw * 0.35f, cw * 0.35f, paint);
        paint.setStyle(Paint.Style.FILL);
        // Text is at least 10 px, and at most a tenth of the height or an eleventh of the space
        // beside the body, whichever is smaller.
        paint.setTextSize(Math.max(10, Math.min(h * 0.1f, (w - cw) / 11)));
        for (int i = 0; i < 4; i++) {
            boolean right = (i & 1) == 1;
            // Bit 0 of the index picks the side (1 and 3 are on the right). Tyres straddle the
            // body's edge, the front ones at 15% of its height and the rear ones at 65%.
            float x = right ? left + cw - tw / 2 : left - tw / 2, y = i < 2 ? top + ch * 0.15f : top + ch * 0.65f;
            // A tyre with no colour given is drawn in the primary text colour.
            int color = colors != null && colors.length > i ? colors[i] : theme.textPrimary;
            paint.setColor(color);
            canvas.drawRoundRect(x, y, x + tw, y + th, tw / 3, tw / 3, paint);
            paint.setTextAlign(right ? Paint.Align.LEFT : Paint.Align.RIGHT);
            // Labels keep one tyre width of gap on the outer side: right labels start past the
            // tyre, and left labels end before it.
            float tx = right ? x + tw * 2 : x - tw;
            if (pressures != null && pressures.length > i)
                canvas.drawText(pressures[i] + (unit == null ? "" : " " + unit), tx, y + th * 0.45f, paint);
            paint.setColor(theme.textSecondary);
            if (temps != null && temps.length > i) canvas.drawText(temps[i], tx, y + th * 0.45f + paint.getTextSize() * 1.2f, paint);
        }
    }
}
