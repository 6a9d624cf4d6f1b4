/*
 * Draws a rounded track and a fill to the clamped fraction of its width; progress is read only in
 * onDraw, so a change needs an invalidate.
 */
package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** A thin rounded bar: the track, filled to progress (0..1). */
public class ProgressLine extends View {
    public float progress;
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG), fill = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ProgressLine(Context context, int trackColor, int fillColor) {
        super(context);
        track.setColor(trackColor);
        fill.setColor(fillColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight(), r = h / 2, p = Math.max(0, Math.min(1, progress));
        canvas.drawRoundRect(0, 0, getWidth(), h, r, r, track);
        // The fill is never narrower than the bar's height, so even a tiny progress shows as a
        // full round cap.
        if (p > 0) canvas.drawRoundRect(0, 0, Math.max(h, getWidth() * p), h, r, r, fill);
    }
}
