/*
 * A Drawable that fills a rounded rectangle, draws a border inside it when the stroke is above
 * zero, and reports the same rounded shape as its outline. The themed constructor delegates to the
 * colour one with pressed set to false, which skips the grey darkening. It then replaces the
 * derived border colour with the theme's.
 */
package ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import launcher.Theme;

/** A card's rounded background with an outline, so a view clipped to it (clipToOutline) gets the corners. */
public class CardBackground extends Drawable {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    public CardBackground(Theme theme, float radius, int stroke, boolean pressed) {
        // A pressed themed card moves the panel colour 8% toward the text colour instead of toward
        // grey.
        this(pressed ? Theme.blend(theme.panelColor, theme.textPrimary, 0.08) : theme.panelColor, radius, stroke, false);
        line.setColor(theme.border);
    }

    /** Without a theme the outline is the fill moved a fifth toward grey. */
    public CardBackground(int color, float radius, int stroke, boolean pressed) {
        this.radius = radius;
        fill.setColor(pressed ? Theme.blend(color, 0xFF808080, 0.15) : color);
        // Alpha is forced opaque before blending, so even a translucent fill gets a solid border.
        line.setColor(Theme.blend(color | 0xFF000000, 0xFF808080, 0.2));
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(stroke);
    }

    @Override
    public void draw(Canvas canvas) {
        RectF r = new RectF(getBounds());
        canvas.drawRoundRect(r, radius, radius, fill);
        if (line.getStrokeWidth() > 0) {
            // Insetting by half the stroke keeps the whole line inside the bounds; a 4 px stroke
            // insets by 2 px.
            float h = line.getStrokeWidth() / 2;
            r.inset(h, h);
            canvas.drawRoundRect(r, radius, radius, line);
        }
    }

    @Override
    public void getOutline(Outline outline) {
        outline.setRoundRect(getBounds(), radius);
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the fill takes the alpha and colour filter; the border keeps its own.
        fill.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        fill.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
