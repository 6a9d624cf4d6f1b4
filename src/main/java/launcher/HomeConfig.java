/*
 * Holds the home layout in memory and converts it to and from JSON. parse starts from the defaults
 * and overwrites only the fields present. toJson always writes format 2, and save stores the
 * result in the "home" preferences. The lookups clamp the page index, so callers may pass any page
 * number while pages is not empty.
 */
package launcher;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;
import core.HomePage;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home's layout, kept as JSON under "layout" in the "home" file (format v2): its pages and their
 * slots, the pinned row and the screen options. A v1 layout (one page, its slots at the top level)
 * is read as one page.
 */
public class HomeConfig {
    public static final String[] SLOTS = {"a1", "a2", "b1", "b2", "c1", "c2"};
    /**
     * Each default page maps SLOTS to card ids by position, so each inner array must have as many
     * entries as SLOTS.
     */
    static final String[][] DEFAULT_PAGES = {
        {"car", "music", "map", "now", "clock", "apps"},
        {"battery", "climate", "charge", "trip", "tyres", "consumption"}};
    static final String[] DEFAULT_ROW = {"functions", "climate", "quickPanel", "allApps", "evsound"};

    public ArrayList<HomePage> pages = new ArrayList<>();
    // keys of the pinned row, as handleAction takes them ("app:" + component for an app)
    public ArrayList<String> row = new ArrayList<>();
    // "skin" follows the car's skin; anything else is the standard look
    public String skin;
    // "system" shows the system wallpaper; "" the theme's; else the picked image
    public String wallpaper;
    public boolean locked, compact, immersive, clockMode, showLogo, showRow;

    public static HomeConfig parse(String json) {
        HomeConfig c = new HomeConfig();
        c.defaults();
        // Null or blank input gives the defaults; if parsing fails partway, the fields read before
        // the error stay on top of the defaults.
        if (json == null || json.trim().isEmpty()) return c;
        try {
            JSONObject o = new JSONObject(json);
            c.skin = o.optString("skin", "standard");
            c.wallpaper = o.optString("wallpaper", "");
            c.locked = o.optBoolean("locked", false);
            c.compact = o.optBoolean("compact", false);
            c.immersive = o.optBoolean("immersive", false);
            c.clockMode = o.optBoolean("clock", false);
            c.showLogo = o.optBoolean("logo", true);
            c.showRow = o.optBoolean("recents", false);
            JSONArray row = o.optJSONArray("row");
            if (row != null) {
                c.row.clear();
                for (int i = 0; i < row.length(); i++) c.row.add(row.optString(i));
            }
            JSONArray pages = o.optJSONArray("pages");
            // Only the key "a1" marks the old layout; the whole object becomes the one page, so
            // its "small" and "hidden" lists are read as well.
            if (pages == null && o.has("a1")) (pages = new JSONArray()).put(o);
            if (pages != null && pages.length() > 0) {
                c.pages.clear();
                // At most five pages are read, an empty array keeps the default pages, and the
                // first page read is marked as home.
                for (int i = 0; i < pages.length() && i < 5; i++) c.pages.add(readPage(pages.optJSONObject(i)));
                c.pages.get(0).home = true;
            }
        } catch (Exception e) {
            Log.w("EvsHome", "layout inválido: " + e);
        }
        return c;
    }

    static HomePage readPage(JSONObject o) {
        HomePage p = new HomePage();
        if (o == null) return p;
        // A missing slot becomes "none"; a page item that is not an object gives an empty page.
        for (String slot : SLOTS) p.sections.put(slot, o.optString(slot, "none"));
        JSONArray small = o.optJSONArray("small"), hidden = o.optJSONArray("hidden");
        for (int i = 0; small != null && i < small.length(); i++) p.small.add(small.optString(i));
        for (int i = 0; hidden != null && i < hidden.length(); i++) p.hidden.add(hidden.optString(i));
        return p;
    }

    void defaults() {
        skin = "standard";
        wallpaper = "";
        locked = compact = false;
        immersive = clockMode = showRow = false;
        showLogo = true;
        row.clear();
        for (String k : DEFAULT_ROW) row.add(k);
        pages.clear();
        for (String[] ids : DEFAULT_PAGES) {
            HomePage p = new HomePage();
            for (int i = 0; i < SLOTS.length; i++) p.sections.put(SLOTS[i], ids[i]);
            pages.add(p);
        }
        pages.get(0).home = true;
    }

    public static boolean isAppKey(String key) {
        // An app key is "app:" followed by a flattened component, such as "app:pkg/.Main"; the
        // prefix with a component that does not parse is not an app key.
        return key != null && key.startsWith("app:") && ComponentName.unflattenFromString(key.substring(4)) != null;
    }

    public String toJson() {
        try {
            JSONArray pa = new JSONArray();
            for (HomePage p : pages) {
                JSONObject j = new JSONObject();
                for (String slot : SLOTS) j.put(slot, p.section(slot));
                pa.put(j.put("small", new JSONArray(p.small)).put("hidden", new JSONArray(p.hidden)));
            }
            return new JSONObject().put("v", 2).put("skin", skin).put("wallpaper", wallpaper).put("locked", locked)
                    .put("compact", compact).put("immersive", immersive).put("clock", clockMode).put("logo", showLogo)
                    .put("recents", showRow).put("row", new JSONArray(row)).put("pages", pa).toString();
        } catch (Exception e) {
            // A serialization error yields "{}", which parse reads back as the defaults.
            return "{}";
        }
    }

    public void save(Context context) {
        // apply writes in the background; later reads of the same preferences in this process
        // already see the new value.
        context.getSharedPreferences("home", Context.MODE_PRIVATE).edit().putString("layout", toJson()).apply();
    }

    /** Back to the default layout, saved. */
    public void reset(Context context) {
        defaults();
        save(context);
    }

    public HomePage page(int page) {
        // The index is clamped to the valid range: with 2 pages, -1 gives page 0 and 7 gives page
        // 1. An empty list throws here, so the methods below check isEmpty first.
        return pages.get(Math.max(0, Math.min(pages.size() - 1, page)));
    }

    public String sectionAt(String slot, int page) {
        return pages.isEmpty() ? "none" : page(page).section(slot);
    }

    /** "s" for a small slot, "" for a normal one. */
    public String sizeAt(String slot, int page) {
        return !pages.isEmpty() && page(page).small.contains(slot) ? "s" : "";
    }

    public boolean isHidden(String slot, int page) {
        return !pages.isEmpty() && page(page).hidden.contains(slot);
    }

    /** The first page showing this card, or -1. */
    public int indexOf(String section) {
        for (int i = 0; i < pages.size(); i++) {
            HomePage p = pages.get(i);
            // Hidden slots are skipped, so a card placed only in hidden slots gives -1; when a
            // card appears more than once, the earliest page wins.
            for (String slot : SLOTS) if (!p.hidden.contains(slot) && section.equals(p.section(slot))) return i;
        }
        return -1;
    }

    /** The pinned row's keys; app keys only once the home is resumed (the app list loads on resume). */
    public ArrayList<String> rowKeys(boolean resumed) {
        ArrayList<String> out = new ArrayList<>();
        // Non-app keys always pass through in order; an "app:" key with a valid component passes
        // only when resumed is true.
        for (String k : row) if (resumed || !isAppKey(k)) out.add(k);
        return out;
    }
}
