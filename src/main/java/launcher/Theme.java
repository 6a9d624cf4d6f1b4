/*
 * Builds a full palette, corner radius and typefaces from the stored theme choice, the system
 * night mode, the skin mode and the wallpaper file. load() is the only producer, and every colour
 * derives from three inputs: the accent row, light or dark, and whether panels are opaque.
 * signature encodes exactly these plus the wallpaper's time and size, so two loads with equal
 * signatures give the same colours and wallpaper state.
 */
package launcher;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;

import org.json.JSONObject;

import java.io.File;

/**
 * The home's colours and typefaces. The choice is in the "home" file, key "theme" = {v, id, tone}:
 * id is one of {@link ui.ThemeDefaults#keys} (the accent), tone "light", "dark" or "auto" (the
 * system's night mode). {@link #lightOverride} (set by HomeShotReceiver) wins over the tone.
 */
public final class Theme {
    /** null = as chosen; true/false forces light/dark. */
    public static volatile Boolean lightOverride;

    /**
     * Shape is key/tone/mode/wallpaper, for example "<first key>/dark/std/0" with no wallpaper, or
     * "...:<lastModified>:<length>" when one exists.
     */
    public String signature;
    public boolean light;
    public int accent, onAccent, background, backgroundAccent, backgroundTint, border, dimColor, divider, fieldColor,
            glowColor, highlight, iconColor, panelColor, reverseColor, scrimColor, textSecondary, textTertiary, success,
            warning, critical, surface, textPrimary, tileColor, trip, routeColor;
    /** In dp. */
    public float cornerRadius;
    public Typeface medium, regular, display, boldTypeface;
    /** The picked wallpaper image (files/wallpaper), null when there is none. */
    public File wallpaper;

    /** Accents per theme id (ui.ThemeDefaults.keys order): dark tone, light tone. */
    private static final int[][] ACCENTS = {
            {0xFF42A5F5, 0xFF1565C0}, {0xFF66BB6A, 0xFF2E7D32}, {0xFFFF8A50, 0xFFD84315}, {0xFFB39DDB, 0xFF5E35B1}};

    public static Theme load(Context c, boolean notSkin) {
        String id = ui.ThemeDefaults.keys[0], tone = "auto";
        // A missing or unparsable stored value leaves the defaults: the first theme id and tone
        // auto.
        try {
            JSONObject o = new JSONObject(c.getSharedPreferences("home", Context.MODE_PRIVATE).getString("theme", "{}"));
            id = o.optString("id", id);
            tone = o.optString("tone", tone);
        } catch (Exception ignored) {
        }
        // An id not in the key list falls back to the first; the signature then records that first
        // key, not the stored one.
        int idx = java.util.Arrays.asList(ui.ThemeDefaults.keys).indexOf(id);
        if (idx < 0) idx = 0;
        Boolean forced = lightOverride;
        // By precedence: light when the tone is light, dark when it is dark, otherwise the system
        // decides and only an explicit not-night mode counts as light, so an undefined night mode
        // gives dark.
        boolean lt = forced != null ? forced : "light".equals(tone) || !"dark".equals(tone)
                && (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO;
        File wp = new File(c.getFilesDir(), "wallpaper");
        Theme t = new Theme();
        t.wallpaper = wp.isFile() ? wp : null;
        t.signature = ui.ThemeDefaults.keys[idx] + '/' + (lt ? "light" : "dark") + '/' + (notSkin ? "std" : "skin") + '/'
                + (t.wallpaper == null ? 0 : wp.lastModified() + ":" + wp.length());
        // Column 1 holds the light-tone accent, column 0 the dark-tone one.
        int a = ACCENTS[idx][lt ? 1 : 0];
        // In skin mode the panels are see-through, so the BYD theme behind them shows.
        int alpha = notSkin ? 0xFF000000 : 0xD9000000;
        t.light = lt;
        t.accent = a;
        t.onAccent = lt ? 0xFFFFFFFF : 0xFF0D1014;
        // Dark-tone example: accent 0xFF42A5F5 moved 30% toward white gives red 66 + (255 - 66) *
        // 0.3 = 122.7, rounded to 123.
        t.highlight = lt ? blend(a, 0xFF000000, 0.15) : blend(a, 0xFFFFFFFF, 0.3);
        t.background = lt ? 0xFFF1F3F6 : 0xFF0D1014;
        t.backgroundAccent = blend(t.background, a, lt ? 0.12 : 0.18);
        t.backgroundTint = lt ? 0xFFE6EAEF : 0xFF151A21;
        // & binds tighter than |, so only the RGB of the chosen colour is kept and the alpha
        // replaced: in dark skin mode this is 0xD9181D25.
        t.panelColor = alpha | 0xFFFFFF & (lt ? 0xFFFFFF : 0x181D25);
        t.surface = lt ? 0xFFE8ECF1 : 0xFF222934;
        t.tileColor = lt ? 0xFFE3E8EE : 0xFF252D38;
        t.fieldColor = lt ? 0xFFF7F8FA : 0xFF10141A;
        t.scrimColor = 0x99000000;
        t.border = lt ? 0xFFD3D9E1 : 0xFF303946;
        t.divider = lt ? 0xFFD9DEE5 : 0xFF2C3440;
        t.textPrimary = lt ? 0xFF11151A : 0xFFF1F4F7;
        t.textSecondary = lt ? 0xFF4A5563 : 0xFFA7B2BF;
        t.textTertiary = lt ? 0xFF6B7582 : 0xFF7E8997;
        t.iconColor = lt ? 0xFF232A33 : 0xFFDCE2E9;
        t.dimColor = lt ? 0xFFA9B2BD : 0xFF535E6B;
        t.reverseColor = lt ? 0xFFF1F4F7 : 0xFF11151A;
        t.glowColor = lt ? 0x80FFFFFF : 0x99000000;
        t.success = lt ? 0xFF2E7D32 : 0xFF66BB6A;
        t.warning = lt ? 0xFFB26500 : 0xFFFFB74D;
        t.critical = lt ? 0xFFC62828 : 0xFFEF5350;
        t.routeColor = lt ? 0xFF0277BD : 0xFF4FC3F7;
        t.trip = lt ? 0xFF7B1FA2 : 0xFFCE93D8;
        // In dp; UiKit converts it to pixels once for cardRadius.
        t.cornerRadius = 22f;
        t.regular = Typeface.create("sans-serif", Typeface.NORMAL);
        t.medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        t.display = Typeface.create("sans-serif-light", Typeface.NORMAL);
        t.boldTypeface = Typeface.create("sans-serif", Typeface.BOLD);
        return t;
    }

    /** Text gets a shadow when it stands on a picture. */
    public boolean hasWallpaperImage() {
        return wallpaper != null;
    }

    /** from moved toward to by fraction (0..1), channel by channel; the alpha is from's. */
    public static int blend(int from, int to, double fraction) {
        // The fraction is clamped first, so values outside 0..1 act as 0 or 1; each channel is
        // rounded, not truncated.
        double f = Math.max(0, Math.min(1, fraction));
        return Color.argb(Color.alpha(from), (int) Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * f),
                (int) Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * f),
                (int) Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f));
    }
}
