/*
 * Accumulates one trip's time, distance, energy, cost and battery readings from repeated add
 * calls, and serialises them for storage and for the home's display. Stored time is a sum of
 * durations, while the elapsed-clock moment of the last add stays in memory only, so toJson can
 * extend the time live between readings but a reloaded meter cannot. Every method is synchronized,
 * so readers see consistent totals.
 */
package p;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * O contador da viagem atual: distância, tempo, energia, bateria no começo e agora e custo.
 * Guarda durações (não instantes do elapsedRealtime), então o salvo vale depois de reiniciar.
 */
public final class TripMeter {
    /** a viagem está em andamento (ainda não estacionou) */
    public boolean on;
    /** início, hora do relógio (ms) */
    public long start;
    /** tempo de viagem (ms) até a última leitura */
    public long ms;
    /**
     * socStart and socNow hold -1 while there is no battery reading.
     */
    public double km, kwh, socStart = -1, socNow = -1, cost;
    /** elapsedRealtime da última leitura; -1 no contador salvo */
    private long at = -1;

    /** Começa uma viagem nova. */
    public synchronized void begin(long wallMs, double soc) {
        on = true;
        start = wallMs;
        ms = 0;
        km = kwh = cost = 0;
        socStart = socNow = soc;
        // Clearing at stops toJson from adding time since the previous trip's last reading.
        at = -1;
    }

    /** Soma um trecho: dt ms, km e kWh andados, a bateria agora (-999 = sem leitura), o preço do kWh. */
    public synchronized void add(long elapsed, long dt, double dKm, double dKwh, double soc, double price) {
        ms += dt;
        km += dKm;
        kwh += dKwh;
        // A negative dKwh lowers kwh but never cost, and a zero or negative price adds nothing.
        if (price > 0 && dKwh > 0) cost += dKwh * price;
        // A negative soc, such as -999, leaves both readings unchanged; the first valid one also
        // fills socStart when the trip began without one.
        if (soc >= 0) {
            if (socStart < 0) socStart = soc;
            socNow = soc;
        }
        at = elapsed;
    }

    /** Lê o contador salvo por {@link #save()} ("" = nenhum). */
    public synchronized void load(String saved) {
        // Null or empty keeps the current state; malformed text fails in the JSONObject
        // constructor before any field is set, so it does too.
        if (saved == null || saved.isEmpty()) return;
        try {
            JSONObject j = new JSONObject(saved);
            on = j.optBoolean("on");
            start = j.optLong("start");
            ms = j.optLong("ms");
            km = j.optDouble("km", 0);
            kwh = j.optDouble("kwh", 0);
            socStart = j.optDouble("c0", -1);
            socNow = j.optDouble("c1", -1);
            cost = j.optDouble("cost", 0);
            // at is cleared because an elapsed-clock value from before a restart means nothing
            // now.
            at = -1;
        } catch (JSONException ignored) {}
    }

    public synchronized String save() {
        try {
            return new JSONObject().put("on", on).put("start", start).put("ms", ms).put("km", km)
                .put("kwh", kwh).put("c0", socStart).put("c1", socNow).put("cost", cost).toString();
        } catch (JSONException e) {
            // Empty on failure, which load treats as no saved meter.
            return "";
        }
    }

    /** A viagem como o home lê (com o tempo andando até nowElapsed); null sem viagem. */
    public synchronized JSONObject toJson(long nowElapsed) throws JSONException {
        // start 0 means no trip has begun since construction.
        if (start == 0) return null;
        // While on, adds the time since the last reading, capped at 60 s; e.g. ms 600000 and a
        // last add 90 s ago give t 660000, shown as 11 min.
        long t = ms + (on && at >= 0 && nowElapsed > at ? Math.min(nowElapsed - at, 60_000) : 0);
        return entry(start, t, km, kwh, socStart, socNow, cost).put("on", on);
    }

    /** Uma viagem no JSON do home: km, min, kwh, p100 (kWh/100 km), c0/c1 (% da bateria no começo e no fim), cost. */
    public static JSONObject entry(long start, long ms, double km, double kwh, double socStart, double socNow, double cost)
            throws JSONException {
        // Rounded to 0.1 km, whole minutes and 0.01 kWh.
        JSONObject j = new JSONObject().put("start", start).put("km", Math.round(km * 10) / 10.0)
            .put("min", Math.round(ms / 60000.0)).put("kwh", Math.round(kwh * 100) / 100.0);
        // Only from 0.1 km on, which also rules out division by zero; e.g. 1.5 kWh over 10 km
        // gives round(150) / 10 = 15.0.
        if (km >= 0.1) j.put("p100", Math.round(kwh * 1000 / km) / 10.0);
        // Battery percentages appear only when both readings exist, rounded to whole numbers.
        if (socStart >= 0 && socNow >= 0) j.put("c0", Math.round(socStart)).put("c1", Math.round(socNow));
        if (cost > 0) j.put("cost", Math.round(cost * 100) / 100.0);
        return j;
    }
}
