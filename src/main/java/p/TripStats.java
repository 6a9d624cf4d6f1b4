/*
 * Keeps a newest-first list of finished trips capped at MAX, plus running totals over every trip
 * ever added, and saves both as one JSON string. The list holds JSON snapshots from
 * TripMeter.toJson, while the totals add the meter's raw fields, so totals keep counting trips
 * that have dropped off the list.
 */
package p;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** As viagens terminadas (as últimas MAX, a mais nova primeiro) e os totais de todas. */
public final class TripStats {
    static final int MAX = 50;
    private final List<JSONObject> trips = new ArrayList<>();
    private int n;
    private double km, kwh, cost;
    private long ms;

    /**
     * Returns a copy so callers can iterate without the lock; the JSON objects inside are shared,
     * not copied.
     */
    public synchronized List<JSONObject> trips() { return new ArrayList<>(trips); }

    /** n, km, min, kwh, p100, cost de todas as viagens */
    public synchronized JSONObject totals() throws JSONException {
        // Start 0 and -1 battery values make entry leave out c0 and c1; start is then removed,
        // leaving n with the rounded totals.
        JSONObject j = TripMeter.entry(0, ms, km, kwh, -1, -1, cost).put("n", n);
        j.remove("start");
        return j;
    }

    /** Junta uma viagem terminada; os totais somam os valores medidos, não os arredondados do JSON. */
    public synchronized void add(TripMeter trip, long nowMs) throws JSONException {
        trips.add(0, trip.toJson(nowMs));
        // Inserting at 0 and dropping index MAX keeps the 50 newest.
        if (trips.size() > MAX) trips.remove(MAX);
        n++;
        // Adds the stored duration only, not the live extension toJson used for the snapshot.
        this.ms += trip.ms;
        km += trip.km;
        kwh += trip.kwh;
        cost += trip.cost;
    }

    public synchronized void load(String saved) {
        // Null or empty keeps the current state.
        if (saved == null || saved.isEmpty()) return;
        try {
            JSONObject j = new JSONObject(saved);
            JSONArray a = j.getJSONArray("trips");
            // getJSONArray throws before this clear when trips is missing, keeping the current
            // list; after it, fields load in order until one fails.
            trips.clear();
            for (int i = 0; i < a.length(); i++) trips.add(a.getJSONObject(i));
            n = j.getInt("n");
            ms = j.getLong("ms");
            km = j.getDouble("km");
            kwh = j.getDouble("kwh");
            cost = j.getDouble("cost");
        } catch (JSONException ignored) {}
    }

    public synchronized String save() {
        try {
            return new JSONObject().put("trips", new JSONArray(trips)).put("n", n).put("ms", ms).put("km", km)
                .put("kwh", kwh).put("cost", cost).toString();
        } catch (JSONException e) {
            // Empty on failure, which load treats as nothing saved.
            return "";
        }
    }
}
