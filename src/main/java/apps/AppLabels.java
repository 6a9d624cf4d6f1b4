package apps;

import android.content.Context;
import core.AppInfo;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

/** Custom labels of the built-in car functions, by key, kept as JSON under "labels" in the "home" file. */
public class AppLabels {
    static final HashMap<String, String> custom = new HashMap<>();

    public static AppLabels load(Context context) {
        synchronized (custom) {
            custom.clear();
            try {
                JSONObject o = new JSONObject(context.getSharedPreferences("home", Context.MODE_PRIVATE).getString("labels", "{}"));
                for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String k = it.next();
                    custom.put(k, o.getString(k));
                }
            } catch (Exception ignored) {
            }
        }
        return new AppLabels();
    }

    public static String labelFor(String id, String label) {
        synchronized (custom) {
            String c = custom.get(id);
            return c != null ? c : label;
        }
    }

    /** An empty label (or the default one) puts the default label back. */
    public static void setCustomLabel(AppInfo app, String label) {
        String l = label == null ? "" : label.trim();
        synchronized (custom) {
            if (l.isEmpty() || l.equals(app.defaultLabel)) custom.remove(app.id);
            else custom.put(app.id, l);
        }
        app.label = l.isEmpty() ? app.defaultLabel : l;
    }

    public void save(Context context) {
        JSONObject o = new JSONObject();
        synchronized (custom) {
            try {
                for (Map.Entry<String, String> e : custom.entrySet()) o.put(e.getKey(), e.getValue());
            } catch (Exception ignored) {
            }
        }
        context.getSharedPreferences("home", Context.MODE_PRIVATE).edit().putString("labels", o.toString()).apply();
    }
}
