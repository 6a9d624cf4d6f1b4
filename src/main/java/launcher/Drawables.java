/*
 * Static helpers for the home screen. rounded builds GradientDrawables and caches their constant
 * state by their parameters, and clearCache empties that cache. The other methods are pure lookups
 * on tile keys and screen size. The cache map is guarded by its own lock.
 */
package launcher;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The home's static UI helpers: rounded backgrounds, screen-size and key checks. */
public final class Drawables {
    /** Car-control keys that ui.CarControls shows as an icon panel. */
    private static final List<String> ICON_KEYS = Arrays.asList("energy", "bt", "wifi", "mute", "dark", "data", "esc",
            "windows", "lightOn", "lightOff", "defrostRear", "seat1", "seat2", "seat3", "seatAdjust", "heatL", "heatR",
            "ventL", "ventR");
    private static final HashMap<String, Drawable.ConstantState> CACHE = new HashMap<>();

    private Drawables() {}

    /** A rounded rectangle; the outline is drawn only when strokePx > 0. Shapes are cached by their values. */
    public static Drawable rounded(int fill, int radiusPx, int strokePx, int strokeColor) {
        // The key joins all four values: fill 0xFF000000, radius 12 and no stroke give
        // "-16777216/12/0/0"; entries with stroke 0 but different stroke colors are kept apart.
        String key = fill + "/" + radiusPx + "/" + strokePx + "/" + strokeColor;
        synchronized (CACHE) {
            Drawable.ConstantState cs = CACHE.get(key);
            // A cache hit builds a new drawable from the shared state and mutates it, so the
            // caller can change its copy without affecting other drawables built from the same
            // state.
            if (cs != null) return cs.newDrawable().mutate();
            GradientDrawable d = new GradientDrawable();
            d.setColor(fill);
            d.setCornerRadius(radiusPx);
            if (strokePx > 0) d.setStroke(strokePx, strokeColor);
            CACHE.put(key, d.getConstantState());
            return d;
        }
    }

    public static void clearCache() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    /**
     * The system settings page a quick tile opens on a long press: 1 Wi-Fi, 2 Bluetooth, 3 mobile
     * data, 4 display, 5 sound; 0 = none.
     */
    public static int settingsPageFor(String tileKey) {
        switch (tileKey) {
            case "wifi": return 1;
            case "bt": return 2;
            case "data": return 3;
            case "screen": case "dark": return 4;
            case "mute": return 5;
            default: return 0;
        }
    }

    /**
     * The screen turned upright (taller than its usable width): the header takes two rows, the
     * recents wrap, touch targets grow.
     */
    public static boolean isUpright(int widthDp, int heightDp) {
        // A square screen counts as not upright.
        return heightDp > widthDp;
    }

    public static boolean isIconKey(String key) {
        return ICON_KEYS.contains(key);
    }
}
