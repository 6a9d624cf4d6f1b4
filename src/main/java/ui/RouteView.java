/*
 * Draws a horizontal progress bar in onDraw from the public progress field and the stroke width
 * set once in the constructor; callers change progress and must have the view redrawn themselves.
 */
package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import launcher.Theme;

/** The route as a line from start to destination, the part done (progress 0..1, -1 = unknown) in the route colour. */
public class RouteView extends View {
    public float progress = -1f;
    private final Theme theme;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RouteView(Context context, Theme theme, float lineWidthPx) {
        super(context);
        this.theme = theme;
        paint.setStrokeWidth(lineWidthPx);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both ends are inset by twice the stroke width so the end dot, of radius 2w, stays inside
        // the view; a width of 200 with stroke 4 gives x0 = 8 and x1 = 192.
        float w = paint.getStrokeWidth(), x0 = 2 * w, x1 = getWidth() - 2 * w, y = getHeight() / 2f;
        // Progress below 0 fills the whole line and draws no marker; values above 1 are clamped to
        // 1, and 0.5 with the numbers above puts xp at 100.
        float xp = progress < 0 ? x1 : x0 + (x1 - x0) * Math.min(1, progress);
        paint.setColor(theme.divider);
        canvas.drawLine(x0, y, x1, y, paint);
        paint.setColor(theme.routeColor);
        canvas.drawLine(x0, y, xp, y, paint);
        canvas.drawCircle(x0, y, w * 1.5f, paint);
        paint.setColor(theme.critical);
        canvas.drawCircle(x1, y, w * 2f, paint);
        if (progress >= 0) {
            paint.setColor(theme.textPrimary);
            canvas.drawCircle(xp, y, w * 1.8f, paint);
        }
    }
}
