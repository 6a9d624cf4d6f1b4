/*
 * Draws icon path strings through IconView onto a 48 by 48 bitmap and reads chosen points back.
 * This checks how the path reader moves the pen, closes a path, fills or strokes each part and
 * applies an inset. draw must run before at, which reads the bitmap it leaves in bmp. Native
 * graphics mode is used so that drawing produces real pixels to read.
 */
package ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The icon path reader, through what IconView draws: 2 px per grid unit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconPathTest {
    private Bitmap bmp;

    private void draw(String path, float inset) {
        // Opaque black on a fresh, fully transparent bitmap lets at tell painted from unpainted by
        // alpha alone.
        IconView v = new IconView(RuntimeEnvironment.getApplication(), path, 0xFF000000);
        v.inset = inset;
        // At exactly 48 px each way, grid point (x, y) lands on pixel (2x, 2y).
        v.measure(View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 48, 48);
        bmp = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
    }

    /** Which of the grid points (x, y pairs) are painted, as a string of 1s and 0s. */
    private String at(float... xy) {
        StringBuilder s = new StringBuilder();
        // The top byte of the ARGB pixel is alpha; above 128, more than half opaque, counts as 1.
        for (int i = 0; i < xy.length; i += 2) s.append(bmp.getPixel(Math.round(xy[i] * 2), Math.round(xy[i + 1] * 2)) >>> 24 > 128 ? 1 : 0);
        return s.toString();
    }

    @Test
    public void linesFollowTheCurrentPointThroughHVAndClose() {
        draw("S M4 4 H20 V20", 0);
        // The line runs from (4,4) to (20,4), then down to (20,20). The top middle and right
        // middle are on it; the bottom-left corner is not.
        assertEquals("110", at(12, 4, 20, 12, 4, 20));
        // after Z the pen is back at the start (4,20), so V12 draws up the left side
        draw("S M4 20 L20 20 Z V12", 0);
        assertEquals("10", at(4, 16, 20, 16));
        // The curve from (4,12) has both control points at y 4. Half way it is at
        // 0.125·4+0.375·4+0.375·20+0.125·20 = 12 across and 0.125·12+0.375·4+0.375·4+0.125·12 = 6
        // down, so (12,6) is painted. (12,12) lies on the chord and stays empty because S only
        // strokes.
        draw("S M4 12 C4 4 20 4 20 12", 0);
        assertEquals("10", at(12, 6, 12, 12));
    }

    @Test
    public void shapesFillOrStrokeByTheirPart() {
        // stroke part then fill part: the ring is hollow, the dot after "|" is filled
        draw("S O12 12 8 | F O12 12 2", 0);
        // (4,12) is on the ring of radius 8, (8,12) is inside it, and the centre lies in the
        // filled dot.
        assertEquals("101", at(4, 12, 8, 12, 12, 12));
        draw("F R4 4 20 20 2", 0);
        // (12,12) is inside the filled rectangle, and (2,12) is left of its edge at x 4.
        assertEquals("10", at(12, 12, 2, 12));
        // arc from the top (-90 degrees) clockwise half a turn: the right side only
        draw("S K12 12 8 -90 180", 0);
        assertEquals("100", at(20, 12, 4, 12, 12, 12));
    }

    @Test
    public void insetShrinksTheIconAboutItsCentre() {
        // A full 24 by 24 square would paint (2,12). With the inset it no longer reaches that
        // point, while the centre stays filled.
        draw("F R0 0 24 24 0", 0.25f);
        assertEquals("01", at(2, 12, 12, 12));
    }
}
