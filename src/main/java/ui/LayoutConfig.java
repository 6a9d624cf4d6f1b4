/*
 * Loads and saves the grid settings as one JSON string in private preferences. load keeps the
 * defaults for any field that is missing or invalid; save writes the whole object back.
 */
package ui;

import android.content.Context;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The apps grid's order (app keys and folder keys "f:" + id, at most 400) and its size (columns in
 * portrait and in landscape), kept as JSON under "grid" in the "home" file.
 */
public class LayoutConfig {
    public ArrayList<String> order = new ArrayList<>();
    public int portraitCount = 4, landscapeCount = 8;

    public static String keyFor(String folderId) {
        return "f:" + folderId;
    }

    public static LayoutConfig load(Context context) {
        LayoutConfig c = new LayoutConfig();
        try {
            JSONObject o = new JSONObject(context.getSharedPreferences("home", Context.MODE_PRIVATE).getString("grid", "{}"));
            JSONArray a = o.optJSONArray("order");
            // Blank and repeated keys are dropped, and reading stops once 400 are kept;
            // ["a","","a","b"] loads as [a, b].
            for (int i = 0; a != null && i < a.length() && c.order.size() < 400; i++) {
                String k = a.optString(i);
                if (!k.isEmpty() && !c.order.contains(k)) c.order.add(k);
            }
            // A zero, negative or missing count keeps its default of 4 or 8.
            if (o.optInt("portrait") > 0) c.portraitCount = o.optInt("portrait");
            if (o.optInt("landscape") > 0) c.landscapeCount = o.optInt("landscape");
        } catch (Exception ignored) {
        }
        return c;
    }

    public void save(Context context) {
        String json = "{}";
        try {
            json = new JSONObject().put("order", new JSONArray(order)).put("portrait", portraitCount)
                    .put("landscape", landscapeCount).toString();
        } catch (Exception ignored) {
        }
        // If building the JSON fails, "{}" is written, which load reads back as all defaults.
        context.getSharedPreferences("home", Context.MODE_PRIVATE).edit().putString("grid", json).apply();
    }
}
