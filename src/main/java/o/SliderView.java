/*
 * Custom view for a vertical slider whose value runs 0..max, drawn as a rounded track with an
 * accent fill clipped from the bottom. The top 12% of the height holds the label. A touch maps the
 * finger's height over the remaining span to a value and notifies listener only when that value
 * changes.
 */
package o;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.function.IntConsumer;

import launcher.Theme;
import ui.IconView;

/** A tall slider (0..max) filled from the bottom, its label on top and its icon at the bottom; a drag sets it. */
public class SliderView extends View {
    /** Told the new value while dragging (o.QuickPanelCallback). */
    public IntConsumer listener;
    public int value;
    public final int max;
    private final Theme theme;
    private final String label;
    private final ArrayList<Object> icon;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SliderView(Context context, Theme theme, int max, String iconPath, String label) {
        super(context);
        this.theme = theme;
        // At least 1, which keeps value / max and the touch mapping from dividing by zero.
        this.max = Math.max(1, max);
        this.label = label;
        icon = IconView.parse(iconPath);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // fill is the filled height in pixels; e.g. h 500, top 60, value 5 of max 10 gives (500 -
        // 60) * 0.5 = 220.
        float w = getWidth(), h = getHeight(), r = w / 2.5f, top = h * 0.12f, fill = (h - top) * Math.min(1f, (float) value / max);
        paint.setColor(theme.tileColor);
        canvas.drawRoundRect(0, top, w, h, r, r, paint);
        paint.setColor(theme.accent);
        canvas.save();
        // Clipping to the bottom strip and redrawing the same rounded shape gives the fill the
        // track's own corners.
        canvas.clipRect(0, h - fill, w, h);
        canvas.drawRoundRect(0, top, w, h, r, r, paint);
        canvas.restore();
        paint.setColor(theme.textSecondary);
        paint.setTextSize(Math.min(top * 0.5f, w * 0.18f));
        canvas.drawText(label, w / 2, top * 0.7f, paint);
        float side = w * 0.4f;
        canvas.save();
        canvas.translate((w - side) / 2, h - side * 1.4f);
        // The icon switches to the on-accent colour once the fill is higher than 1.2 icon sides.
        paint.setColor(fill > side * 1.2f ? theme.onAccent : theme.iconColor);
        IconView.draw(canvas, icon, side / 24f, paint);
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float top = getHeight() * 0.12f, span = getHeight() - top;
        // The finger's height above the bottom over the span, clamped to 0..1; e.g. height 500, y
        // 280, max 10: (500 - 280) / 440 = 0.5, value 5. Touches above the span give max.
        int v = Math.round(max * Math.max(0f, Math.min(1f, (getHeight() - e.getY()) / span)));
        if (v != value) {
            value = v;
            invalidate();
            if (listener != null) listener.accept(v);
        }
        // Stops ancestors from intercepting, so a vertical drag is not taken over by a scrolling
        // or swiping parent.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }
}
