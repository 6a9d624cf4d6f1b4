/*
 * Runs the home screen's navigation. go stores a destination, records it in the place history and
 * asks the navigation app's provider to guide. A tick on its own handler thread then refreshes
 * distance and time every TICK_MS and, for PRO users with watchers, redraws the map. suggest
 * scores remembered places by visits, hour and home or work kind to propose one destination.
 * Results are published as JSON strings in volatile fields. Instance state is guarded by the
 * NavHub lock, while the tick reads GPS and draws the map outside it.
 */
package q;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import l.LocaleStrings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A navegação do home: o destino e o estado da rota, os lugares já visitados e a sugestão de destino. As rotas,
 * o guia e o mapa vêm do app de navegação do aparelho (ContentResolver.call em content://{@link #NAV}); a
 * posição, do GPS. Enquanto há rota ou alguém assiste (watch), a cada TICK_MS refaz a rota e, com PRO, o mapa.
 */
public final class NavHub {
    static final String TAG = "EvsNav";
    /** the navigation app (its package) and its provider */
    public static final String APP = "com.byd.automap", NAV = APP + ".nav";
    /**
     * TICK_MS is 5 s between ticks, SUGGEST_MS limits suggestions on open to once a minute, and
     * AFTER_GO_MS is a 30-minute quiet period after a go.
     */
    static final long TICK_MS = 5000, SUGGEST_MS = 60_000, AFTER_GO_MS = 30 * 60_000;
    /**
     * Distances in metres. Under ARRIVED_M a trip ends and two places count as one, under HERE_M a
     * place is too close to suggest, and the history holds at most MAX_PLACES entries.
     */
    static final int ARRIVED_M = 150, HERE_M = 500, MAX_PLACES = 10;
    private static NavHub instance;

    public final Handler handler;
    /** {"on":false} ou {"on":true, name, sub, lat, lon, m, secs, traffic, etaTxt, leftTxt} */
    public volatile String navJson = "{\"on\":false}";
    /** [{name, sub, lat, lon, to, n, h}], o mais recente primeiro (ajuste "nav_places") */
    public volatile String places;
    /** {name, to, lat, lon, secs, timeTxt, traffic}, ou "" sem sugestão */
    public volatile String suggestion = "";
    /**
     * suggest compares this with SystemClock.elapsedRealtime, so it must be set from that same
     * clock; 0 means no go yet.
     */
    public volatile long lastGoTime;
    private final Context ctx;
    private final SharedPreferences sp;
    /**
     * Guarded by the NavHub lock; the tick keeps rescheduling while this set is non-empty or a
     * trip is on.
     */
    private final Set<String> watchers = new HashSet<>();
    private boolean on;
    private double lat, lon;
    private String name = "", sub = "";
    private long suggestedAt;

    private NavHub(Context ctx, SharedPreferences sp) {
        this.ctx = ctx;
        this.sp = sp;
        places = sp.getString("nav_places", "[]");
        HandlerThread t = new HandlerThread("EvsNav");
        t.start();
        handler = new Handler(t.getLooper());
    }

    public static synchronized NavHub get(Context ctx, SharedPreferences sp) {
        // Only the first call builds the hub, so its context and preferences win and later
        // arguments are ignored. The application context is stored rather than the caller's.
        if (instance == null) instance = new NavHub(ctx.getApplicationContext(), sp);
        return instance;
    }

    /** Pede ao app de navegação; null se ele não está. */
    static Bundle call(Context ctx, String method, Bundle extras) {
        try {
            // Any RuntimeException, such as a missing provider, becomes null, which every caller
            // treats as the app being absent.
            return ctx.getContentResolver().call(Uri.parse("content://" + NAV), method, null, extras);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A posição do GPS, ou null sem ela. */
    Location here() {
        try {
            // Returns the last cached GPS fix, which can be old or null. A RuntimeException, such
            // as a denied permission, also yields null.
            return ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A rota do app de navegação daqui até (lat, lon): m, s, traffic; null sem posição ou sem o app. */
    Bundle route(Location from, double lat, double lon) {
        // With no position there is no route, and callers then leave out the distance and time
        // fields.
        if (from == null) return null;
        Bundle b = new Bundle();
        b.putDouble("from_lat", from.getLatitude());
        b.putDouble("from_lon", from.getLongitude());
        b.putDouble("lat", lat);
        b.putDouble("lon", lon);
        return call(ctx, "route", b);
    }

    /** Começa a navegação para o destino (GoTask 1). */
    public synchronized void go(double lat, double lon, String name, String sub) {
        this.lat = lat;
        this.lon = lon;
        this.name = name;
        this.sub = sub;
        on = true;
        suggestion = "";
        remember();
        Bundle b = new Bundle();
        b.putDouble("lat", lat);
        b.putDouble("lon", lon);
        b.putString("name", name);
        if (call(ctx, "go", b) == null) Log.w(TAG, "sem app de navegação para guiar até " + name);
        Log.i(TAG, "navegação para " + name + " (" + lat + ", " + lon + ")");
        // update fills navJson for the new destination at once, and restart replaces any pending
        // tick so the loop begins immediately.
        update();
        restart();
    }

    /** Para a navegação. */
    public synchronized void stop() {
        // Repeated calls do nothing, and the stop request reaches the provider only once per trip.
        if (!on) return;
        on = false;
        call(ctx, "stop", null);
        navJson = "{\"on\":false}";
        Log.i(TAG, "navegação parada");
    }

    /** who passa (on) ou deixa (!on) de acompanhar a navegação e o mapa. */
    public synchronized void watch(String who, boolean on) {
        // The tick restarts only when the set actually changed, so a duplicate watch or an unknown
        // leave does not reschedule it.
        if (on ? watchers.add(who) : watchers.remove(who)) restart();
    }

    private void restart() {
        // Removing first keeps a single chain of ticks, never two interleaved ones.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            boolean map;
            synchronized (NavHub.this) {
                update();
                // The chain ends without reposting once there is no trip and no watcher; a later
                // go or watch starts it again.
                if (!on && watchers.isEmpty()) return;
                // The map decision is taken under the lock; the GPS read and rendering below run
                // outside it, so go and stop are not held up by drawing.
                map = !watchers.isEmpty() && LocaleStrings.isPro(ctx);
            }
            Location h = here();
            if (map && h != null) MapTiles.render(ctx, h.getLatitude(), h.getLongitude(), on ? new double[] {lat, lon} : null);
            handler.postDelayed(this, TICK_MS);
        }
    };

    /** Refaz o estado da rota: distância e tempo que faltam, chegada; perto do destino, termina. */
    private void update() {
        if (!on) return;
        try {
            JSONObject j = new JSONObject().put("on", true).put("name", name).put("sub", sub).put("lat", lat).put("lon", lon);
            Bundle r = route(here(), lat, lon);
            // Without a route the JSON keeps the destination but has no m, secs or texts.
            if (r != null) {
                int m = r.getInt("m"), s = r.getInt("s");
                // For example, m 120 is under 150, so the trip ends. stop has already reset
                // navJson, and returning here keeps it from being overwritten.
                if (m < ARRIVED_M) {
                    Log.i(TAG, "chegou a " + name);
                    stop();
                    return;
                }
                j.put("m", m).put("secs", s).put("traffic", r.getBoolean("traffic"))
                    .put("etaTxt", clock(System.currentTimeMillis() + s * 1000L)).put("leftTxt", km(m) + " · " + minutes(s));
            }
            navJson = j.toString();
        } catch (JSONException ignored) {}
    }

    /** Junta o destino aos lugares: conta as idas e a hora da última. */
    private void remember() {
        try {
            // Rebuilds the list with the current destination first, followed by the older entries
            // in their order.
            JSONArray old = new JSONArray(places), a = new JSONArray();
            JSONObject p = new JSONObject().put("name", name).put("sub", sub).put("lat", lat).put("lon", lon)
                .put("to", kind(name)).put("n", 0);
            for (int i = 0; i < old.length(); i++) {
                JSONObject o = old.getJSONObject(i);
                // An entry with the same name, or within ARRIVED_M, is this place: its count is
                // carried over and the entry dropped. Other entries are kept up to MAX_PLACES - 1,
                // so with the new head the list never exceeds 10.
                if (o.getString("name").equals(name) || meters(o.getDouble("lat"), o.getDouble("lon"), lat, lon) < ARRIVED_M) {
                    p.put("n", o.getInt("n"));
                } else if (a.length() < MAX_PLACES - 1) {
                    a.put(o);
                }
            }
            // For example, an old entry with n 3 returns as n 4, stamped with the current hour.
            p.put("n", p.getInt("n") + 1).put("h", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            JSONArray all = new JSONArray().put(p);
            for (int i = 0; i < a.length(); i++) all.put(a.get(i));
            places = all.toString();
            sp.edit().putString("nav_places", places).apply();
        } catch (JSONException ignored) {}
    }

    /** Refaz a sugestão (SuggestTask 5); ao abrir o home (onOpen), no máximo uma vez por SUGGEST_MS. */
    public synchronized void suggest(boolean onOpen) {
        long now = SystemClock.elapsedRealtime();
        // Only calls on open are throttled; a direct call always recomputes.
        if (onOpen && suggestedAt > 0 && now - suggestedAt < SUGGEST_MS) return;
        suggestedAt = now;
        // Cleared before any check, so every early return leaves no suggestion.
        suggestion = "";
        Location h = here();
        // No suggestion while navigating, within 30 minutes of the last go, or without a GPS fix.
        if (on || (lastGoTime > 0 && now - lastGoTime < AFTER_GO_MS) || h == null) return;
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY), day = c.get(Calendar.DAY_OF_WEEK);
        boolean weekday = day != Calendar.SATURDAY && day != Calendar.SUNDAY;
        try {
            JSONArray a = new JSONArray(places);
            JSONObject best = null;
            // Starting at 2 means a place needs a score of at least 3 to be chosen.
            int bestScore = 2;
            for (int i = 0; i < a.length(); i++) {
                JSONObject p = a.getJSONObject(i);
                if (meters(h.getLatitude(), h.getLongitude(), p.getDouble("lat"), p.getDouble("lon")) < HERE_M) continue;
                // A "work" place gains 5 only on weekdays from 5 to 10 h, a "home" place from 16 h
                // on, and any other kind nothing.
                int dh = Math.abs(p.optInt("h", -9) - hour), to = "work".equals(p.getString("to"))
                    ? (weekday && hour >= 5 && hour < 11 ? 5 : 0) : "home".equals(p.getString("to")) && hour >= 16 ? 5 : 0;
                // The hour gap wraps around midnight, so 23 h and 0 h count as one hour apart. For
                // example, n 2, h 8, 9 h on a weekday, kind work gives 2 + 3 + 5 = 10.
                int score = p.getInt("n") + (Math.min(dh, 24 - dh) <= 1 ? 3 : 0) + to;
                // The comparison is strict, so on a tie the earlier, more recently visited place
                // wins.
                if (score > bestScore) {
                    best = p;
                    bestScore = score;
                }
            }
            if (best == null) return;
            JSONObject j = new JSONObject().put("name", best.getString("name")).put("to", best.getString("to"))
                .put("lat", best.getDouble("lat")).put("lon", best.getDouble("lon"));
            Bundle r = route(h, best.getDouble("lat"), best.getDouble("lon"));
            // Without a route, the suggestion still names the place but has no secs, timeTxt or
            // traffic.
            if (r != null) j.put("secs", r.getInt("s")).put("timeTxt", minutes(r.getInt("s"))).put("traffic", r.getBoolean("traffic"));
            suggestion = j.toString();
            Log.i(TAG, "sugestão: " + suggestion);
        } catch (JSONException ignored) {}
    }

    static String kind(String name) {
        String s = name.trim().toLowerCase(Locale.ROOT);
        // Matches after trimming and lowercasing, so " Casa " and "WORK" map to home and work;
        // anything else is "place".
        return s.equals("casa") || s.equals("home") ? "home"
            : s.equals("trabalho") || s.equals("trabajo") || s.equals("work") ? "work" : "place";
    }

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        float[] d = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, d);
        // The straight-line distance in metres from Location.distanceBetween, not a road distance.
        return d[0];
    }

    static String minutes(long secs) {
        // Rounds to whole minutes, never below 1. For example, 29 s gives "1 min", and 3 900 s
        // gives 65 min, shown as "1 h 05 min".
        long m = Math.max(1, Math.round(secs / 60.0));
        return m < 60 ? m + " min" : m / 60 + " h " + String.format(Locale.ROOT, "%02d", m % 60) + " min";
    }

    static String km(int m) {
        // Under 10 km the value keeps one decimal in the device locale, so 2 340 m gives "2.3 km"
        // or "2,3 km". From 10 km on it is rounded to whole km, so 12 400 m gives "12 km".
        return m < 10_000 ? String.format(Locale.getDefault(), "%.1f km", m / 1000.0) : (m + 500) / 1000 + " km";
    }

    static String clock(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        // Formats a 24-hour local clock time, zero-padded, such as "08:05".
        return String.format(Locale.ROOT, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }
}
