/*
 * Draws a circular gauge: a full background circle in the divider colour and, when value is not
 * negative, an arc from the top that covers value percent.
 */
package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import launcher.Theme;

/** The car card's charge ring: value is the charge in % (-1 = none), drawn clockwise from the top. */
public class BatteryRing extends View {
    public float value = -1f;
    private final Theme theme;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** thicknessPx: the ring's width. */
    public BatteryRing(Context context, Theme theme, float thicknessPx) {
        super(context);
        this.theme = theme;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(thicknessPx);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is inset by half the stroke, so the stroke stays inside the view; e.g. 100x80
        // with an 8px stroke gives r = 40 - 4 = 36.
        float half = paint.getStrokeWidth() / 2, r = Math.min(getWidth(), getHeight()) / 2f - half;
        if (r <= 0) return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        RectF box = new RectF(cx - r, cy - r, cx + r, cy + r);
        paint.setColor(theme.divider);
        canvas.drawArc(box, 0, 360, false, paint);
        if (value < 0) return;
        // Below 15 is critical, below 30 warning, otherwise accent.
        paint.setColor(value < 15 ? theme.critical : value < 30 ? theme.warning : theme.accent);
        // -90 degrees is the top and each percent is 3.6 degrees, so 50 sweeps 180; anything over
        // 100 is capped at a full circle.
        canvas.drawArc(box, -90, 3.6f * Math.min(100, value), false, paint);
    }
}
