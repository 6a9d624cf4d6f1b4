/*
 * Draws a fixed marker of three circles centred in the view, sized from the px radius given at
 * construction, with the theme's route colour read again on each draw.
 */
package core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import launcher.Theme;

/** The map card's "you are here" mark: a dot of radius px in a halo, at the centre. */
public class MapIndicatorView extends View {
    private final Theme theme;
    private final int px;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapIndicatorView(Context context, Theme theme, int px) {
        super(context);
        this.theme = theme;
        this.px = px;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Keeps the route colour's RGB and forces alpha to 0x40, so the halo is always a faint
        // tint whatever alpha the theme set.
        paint.setColor(theme.routeColor & 0x00FFFFFF | 0x40000000);
        // Drawn first and largest, then the white ring and the solid dot paint over it; with px 8
        // the radii are 28, 11.2 and 8.
        canvas.drawCircle(cx, cy, px * 3.5f, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(cx, cy, px * 1.4f, paint);
        paint.setColor(theme.routeColor);
        canvas.drawCircle(cx, cy, px, paint);
    }
}
