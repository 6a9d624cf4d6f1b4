/*
 * Builds the home's views: every builder reads colours and typefaces from the kit's Theme and
 * converts dp to pixels with the context's display density, so a new kit is needed when the theme
 * changes. Builders return the view the caller fills in later, while stat, row and addBadge also
 * add what they make to the given parent. setText is static so views refreshed on every reading
 * skip redundant updates.
 */
package launcher;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import ui.IconView;
import ui.BrandBadge;

/**
 * Makes the home's views in its theme and language.
 */
public final class UiKit {
    public final Context context;
    public final Theme theme;
    public final Locale locale;
    /** Card corner radius in px. */
    public final float cardRadius;

    public UiKit(Context context, Theme theme, Locale locale) {
        this.context = context;
        this.theme = theme;
        this.locale = locale;
        // With density 1.5 the 22 dp corner becomes 33 px.
        cardRadius = dp(theme.cornerRadius);
    }

    public int dp(float value) {
        // Rounded to the nearest pixel: at density 1.5, 22 dp gives 33 px and 1 dp gives 2.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** The text in the kit's language: Portuguese, Spanish, else English. */
    public String pick(String pt, String es, String en) {
        String lang = locale.getLanguage();
        // Only the language is compared, so Portuguese of any country gives pt; any language other
        // than pt or es gives English.
        return "pt".equals(lang) ? pt : "es".equals(lang) ? es : en;
    }

    /** One line (ellipsized at the end) at sizeSp in that colour and typeface. */
    public TextView label(float sizeSp, int color, Typeface typeface) {
        TextView t = new TextView(context);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        t.setTextColor(color);
        t.setTypeface(typeface);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        // Font padding off so the text box hugs the glyphs and the dp margins alone set the
        // spacing.
        t.setIncludeFontPadding(false);
        return t;
    }

    /** A card's small title. */
    public TextView label(String text) {
        TextView t = label(17f, theme.textSecondary, theme.medium);
        t.setText(text);
        return t;
    }

    /** A column in row: a small caption over a value; returns the value view. */
    public TextView stat(LinearLayout row, String label) {
        LinearLayout col = new LinearLayout(context);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView cap = label(14f, theme.textTertiary, theme.regular);
        cap.setText(label);
        col.addView(cap);
        TextView value = label(19f, theme.textPrimary, theme.medium);
        // An em dash stands until the caller sets the real value.
        value.setText("\u2014");
        col.addView(value);
        // Zero width with weight 1 makes all stat columns in the row share its width equally.
        row.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        return value;
    }

    /** A line in rows: the label on the left, the value on the right; returns {label, value}. */
    public TextView[] row(LinearLayout rows, String label, float sizeSp) {
        LinearLayout line = new LinearLayout(context);
        line.setGravity(Gravity.CENTER_VERTICAL);
        TextView l = label(sizeSp, theme.textSecondary, theme.regular), v = label(sizeSp, theme.textPrimary, theme.medium);
        l.setText(label);
        v.setText("\u2014");
        // The label's weight fills the free width, pushing the value to the right edge.
        line.addView(l, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        line.addView(v);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(6);
        rows.addView(line, lp);
        return new TextView[] {l, v};
    }

    /** A pill button with an icon and/or a label (either may be null); primary = accent filled. */
    public LinearLayout button(String label, String iconPath, boolean primary, View.OnClickListener onClick) {
        LinearLayout b = new LinearLayout(context);
        b.setGravity(Gravity.CENTER);
        // Icon-only buttons get tighter side padding, 11 dp instead of 16.
        int pad = dp(label == null ? 11 : 16);
        b.setPadding(pad, 0, pad, 0);
        // Primary buttons are filled with the accent and have no border; the others get the tile
        // colour with a border of width 1 in the border colour.
        b.setBackground(Drawables.rounded(primary ? theme.accent : theme.tileColor, dp(23), primary ? 0 : 1, theme.border));
        int fg = primary ? theme.onAccent : theme.textPrimary;
        if (iconPath != null) b.addView(new IconView(context, iconPath, fg), new LinearLayout.LayoutParams(dp(22), dp(22)));
        if (label != null) {
            TextView t = label(16f, fg, theme.medium);
            t.setText(label);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            if (iconPath != null) lp.leftMargin = dp(8);
            b.addView(t, lp);
        }
        b.setOnClickListener(onClick);
        return b;
    }

    /** A round icon button; background 0 = none. */
    public IconView iconButton(String iconPath, int color, int background, View.OnClickListener onClick) {
        IconView v = new IconView(context, iconPath, color);
        // With a background the icon is inset more so it sits inside the circle.
        v.inset = background == 0 ? 0.12f : 0.26f;
        if (background != 0) {
            GradientDrawable oval = new GradientDrawable();
            oval.setShape(GradientDrawable.OVAL);
            oval.setColor(background);
            v.setBackground(oval);
        }
        v.setOnClickListener(onClick);
        return v;
    }

    /** A vertical card with that padding (dp). */
    public LinearLayout card(int paddingDp) {
        LinearLayout c = new LinearLayout(context);
        c.setOrientation(LinearLayout.VERTICAL);
        int p = dp(paddingDp);
        c.setPadding(p, p, p, p);
        c.setBackground(Drawables.rounded(theme.panelColor, Math.round(cardRadius), 0, 0));
        return c;
    }

    /** A card's header row: icon and title; views added after it go to the right. */
    public LinearLayout header(String iconPath, String title) {
        LinearLayout h = new LinearLayout(context);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.addView(new IconView(context, iconPath, theme.accent), new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView t = label(18f, theme.textPrimary, theme.medium);
        t.setText(title);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        lp.leftMargin = dp(10);
        h.addView(t, lp);
        return h;
    }

    public BrandBadge brandBadge(boolean forHeader) {
        BrandBadge b = new BrandBadge(context, theme.accent);
        b.setPadding(dp(10), 0, dp(10), 0);
        // Math.max keeps the outline at least 1 even when the density rounds 1 dp to 0.
        if (forHeader) b.setBackground(Drawables.rounded(0, dp(10), Math.max(1, dp(1)), theme.accent));
        return b;
    }

    public void addBadge(LinearLayout into, BrandBadge badge) {
        // A null badge is ignored, so callers may pass one that was never created.
        if (badge == null) return;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(34));
        lp.rightMargin = dp(8);
        into.addView(badge, lp);
    }

    public static FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
    }

    /** Sets the text only when it changed (and the view exists). */
    public static void setText(TextView view, CharSequence text) {
        // Skipping equal text avoids needless relayout when a value repeats on each reading; a
        // null view is ignored.
        if (view != null && !TextUtils.equals(view.getText(), text)) view.setText(text);
    }
}
