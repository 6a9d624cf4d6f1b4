/*
 * Draws a charging session as two polylines over five faint horizontal grid lines. The charge line
 * maps socPct from 0..100, and the power line scales powerKw to its largest value among the drawn
 * samples. Only the first min(sampleCount, session.count) samples are read, so the arrays may hold
 * more than what is drawn.
 */
package app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import core.ChargeSession;

/**
 * The charging session's curve over time: the charge in % (0..100, green) and the power
 * (scaled to its peak, amber), over faint lines at each quarter.
 */
public class ChargeCurveView extends View {
    public ChargeSession session;
    public int sampleCount;
    public long lastSampleTime;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChargeCurveView(Context context) {
        super(context);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // sw is the stroke width, at least 2 px, otherwise h/40. The plot band is inset by sw top
        // and bottom so thick strokes at 0 or 1 are not clipped; for example h=200 gives sw=5 and
        // a band from y=5 to y=195.
        float w = getWidth(), h = getHeight(), sw = Math.max(2, h / 40);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(0x40808080);
        for (int i = 0; i <= 4; i++) canvas.drawLine(0, sw + (h - 2 * sw) * i / 4, w, sw + (h - 2 * sw) * i / 4, paint);
        ChargeSession s = session;
        int n = s == null ? 0 : Math.min(sampleCount, s.count);
        if (n < 1) return;
        // span is at least 1 ms, so the x division never divides by zero when every sample has the
        // same time.
        long t0 = s.times[0], span = Math.max(1, s.times[n - 1] - t0);
        float peak = 0;
        for (int i = 0; i < n; i++) peak = Math.max(peak, s.powerKw[i]);
        paint.setStrokeWidth(sw);
        for (int line = 0; line < 2; line++) {
            // With no positive power the amber line is skipped, which also avoids dividing by a
            // zero peak.
            if (line == 1 && peak <= 0) break;
            Path p = new Path();
            for (int i = 0; i < n; i++) {
                float v = line == 0 ? s.socPct[i] / 100f : s.powerKw[i] / peak;
                // v is clamped to 0..1 first, so v=1 lands on y=sw and v=0 on y=h-sw.
                float x = n == 1 ? 0 : w * (s.times[i] - t0) / span, y = sw + (h - 2 * sw) * (1 - Math.max(0, Math.min(1, v)));
                if (i == 0) p.moveTo(x, y);
                else p.lineTo(x, y);
                // A single sample becomes a flat segment across the full width instead of an
                // invisible point.
                if (n == 1) p.lineTo(w, y);
            }
            paint.setColor(line == 0 ? 0xFF43A047 : 0xFFFFA000);
            canvas.drawPath(p, paint);
        }
    }
}
