/*
 * A centered text view with fixed bold text, spaced out at 0.2 em and sized 18 in scaled pixels,
 * drawn in the colour passed in.
 */
package ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

/** The brand badge at the head of the home's header (made by launcher.UiKit.brandBadge): the letters "BYD" in bold, spaced out. */
public class BrandBadge extends TextView {
    public BrandBadge(Context context, int color) {
        super(context);
        setText("BYD");
        setTextColor(color);
        setTextSize(18);
        setTypeface(Typeface.DEFAULT_BOLD);
        setLetterSpacing(0.2f);
        setGravity(Gravity.CENTER);
    }
}
