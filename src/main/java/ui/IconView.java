/*
 * Parses a compact path string into pairs of a fill flag and a Path, then draws them scaled from
 * the 24-unit grid to the view's size. parse runs in the constructor and in setPath, so onDraw
 * only scales and paints. The static draw lets any caller that holds parsed parts and a Paint
 * reuse the drawing.
 */
package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws an icon written in the home's path language, on a 24 x 24 grid: "S" strokes and "F" fills
 * what follows, "|" starts a new part; M/L x y, H x, V y, C x1 y1 x2 y2 x y, Z as in SVG;
 * O cx cy r a circle; R left top right bottom radius a rounded rectangle; K cx cy r start sweep an
 * arc (degrees, clockwise from 3 o'clock).
 */
public class IconView extends View {
    /** The share of the side kept clear around the icon. */
    public float inset;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ArrayList<Object> parts;

    public IconView(Context context, String path, int color) {
        super(context);
        paint.setColor(color);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        parts = parse(path);
    }

    public void setColor(int color) {
        if (paint.getColor() != color) {
            paint.setColor(color);
            invalidate();
        }
    }

    public void setPath(String path) {
        parts = parse(path);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight(), h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The square fits the smaller padded side less the inset on each edge; at 100 x 80 px with
        // inset 0.1, side = 80 x 0.8 = 64 px, then centred.
        float side = Math.min(w, h) * (1 - 2 * inset);
        canvas.save();
        canvas.translate(getPaddingLeft() + (w - side) / 2, getPaddingTop() + (h - side) / 2);
        draw(canvas, parts, side / 24f, paint);
        canvas.restore();
    }

    /** Draws parsed parts at the given scale (pixels per grid unit) with the paint's colour. */
    public static void draw(Canvas canvas, ArrayList<Object> parts, float unit, Paint paint) {
        canvas.save();
        canvas.scale(unit, unit);
        // The width is set in grid units before scaling, so lines are always 2/24 of the icon's
        // side.
        paint.setStrokeWidth(2f);
        for (int i = 0; i < parts.size(); i += 2) {
            // Even indices hold the fill flag and odd ones the Path, in the order parse adds them.
            paint.setStyle(Boolean.TRUE.equals(parts.get(i)) ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawPath((Path) parts.get(i + 1), paint);
        }
        canvas.restore();
    }

    /** Pairs of (Boolean fill, Path); an empty list for null or blank text. */
    public static ArrayList<Object> parse(String spec) {
        ArrayList<Object> out = new ArrayList<>();
        if (spec == null) return out;
        Path p = null;
        boolean fill = false;
        float x = 0, y = 0, sx = 0, sy = 0;
        char cmd = 0;
        ArrayList<Float> n = new ArrayList<>();
        int i = 0, len = spec.length();
        // Runs one step past the end with a virtual '|', so the last command is applied and the
        // last part is added.
        while (i <= len) {
            char c = i < len ? spec.charAt(i) : '|';
            // A number starts at '-', '.' or a digit and continues only over digits and dots, so
            // "6-2" yields 6 and -2; spaces and commas are skipped as separators.
            if (c == '-' || c == '.' || Character.isDigit(c)) {
                int j = i + 1;
                while (j < len && (Character.isDigit(spec.charAt(j)) || spec.charAt(j) == '.')) j++;
                n.add(Float.parseFloat(spec.substring(i, j)));
                i = j;
                continue;
            }
            if (Character.isLetter(c) || c == '|') {
                // the numbers gathered so far belong to the previous command
                if (p != null && cmd != 0) {
                    float[] a = new float[n.size()];
                    for (int k = 0; k < a.length; k++) a[k] = n.get(k);
                    switch (cmd) {
                        // M also records the subpath start that Z returns to; H and V keep the
                        // other coordinate from the pen.
                        case 'M': p.moveTo(sx = x = a[0], sy = y = a[1]); break;
                        case 'L': p.lineTo(x = a[0], y = a[1]); break;
                        case 'H': p.lineTo(x = a[0], y); break;
                        case 'V': p.lineTo(x, y = a[0]); break;
                        case 'C': p.cubicTo(a[0], a[1], a[2], a[3], x = a[4], y = a[5]); break;
                        case 'Z': p.close(); x = sx; y = sy; break;
                        case 'O': p.addCircle(a[0], a[1], a[2], Path.Direction.CW); break;
                        case 'R': p.addRoundRect(new RectF(a[0], a[1], a[2], a[3]), a[4], a[4], Path.Direction.CW); break;
                        // The arc's oval is the circle's bounding square: centre 12 12 with radius
                        // 8 gives 4,4 to 20,20.
                        case 'K': p.addArc(new RectF(a[0] - a[2], a[1] - a[2], a[0] + a[2], a[1] + a[2]), a[3], a[4]); break;
                        // Any other letter throws, so one bad command fails the whole parse.
                        default: throw new IllegalArgumentException("icon path: " + cmd);
                    }
                }
                n.clear();
                cmd = 0;
                if (c == '|') {
                    // '|' adds the open part; a plain command after it opens a new part that keeps
                    // the previous fill.
                    if (p != null) { out.add(fill); out.add(p); }
                    p = null;
                } else if (c == 'S' || c == 'F') {
                    // S or F adds the open part and starts another, so "S M6 12 H18 F O12 12 3"
                    // gives a stroked line and a filled dot.
                    if (p != null) { out.add(fill); out.add(p); }
                    fill = c == 'F';
                    p = new Path();
                } else {
                    // A command before any S or F opens a stroked part, since fill starts false.
                    if (p == null) p = new Path();
                    cmd = c;
                }
            }
            i++;
        }
        return out;
    }
}
