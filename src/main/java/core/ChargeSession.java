/*
 * Keeps one charge session in fixed arrays of at most MAX points, stored no closer together than
 * step; when the arrays are full it halves them and doubles step, so any session length fits. add
 * also sums energy from power between readings, parse rebuilds a saved session, and the static
 * timeTo helpers turn power and state of charge into finish times.
 */
package core;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A charging session as recorded (ChargeTracker): its start, the energy added, a point of the curve (time, SOC %,
 * power kW) every step, and whether it still runs. Saved by HomeActivity.saveChargeSession in the "home" file
 * ("charge" = {v:1,start,last,step,soc0,kwh,on,pts:[[t,soc,kW]…]}) when tick says there is something new.
 */
public class ChargeSession {
    /** Points kept; when full, every other one goes and the step doubles. */
    static final int MAX = 240;
    static final long STEP_MS = 30_000L;
    public int count;
    public long[] times = new long[MAX];
    public float[] socPct = new float[MAX], powerKw = new float[MAX];
    public double addedKwh, startSoc;
    public long startTime, endTime, step = STEP_MS;
    /**
     * add and finish set tick, and nothing in this class clears it; the saver reads it to know
     * there is something to write.
     */
    public boolean active, tick;
    /** energy counted from the power (when the car gives no count of its own), and when it was last counted */
    double counted;
    /**
     * -1 means there is no earlier reading, so the first reading after creation or parse adds no
     * energy.
     */
    long countedAt = -1;

    public ChargeSession(long nowMs, double soc) {
        startTime = endTime = nowMs;
        startSoc = soc;
        active = true;
    }

    /** A reading while charging: the energy added (the car's own count when it gives one, else power × time) and, every step, a point. */
    public void add(long nowMs, double soc, double kw, double carKwh) {
        // kW × ms ÷ 3,600,000 gives kWh: 11 kW over 30,000 ms adds about 0.092 kWh, and a gap
        // longer than five minutes counts as 300,000 ms.
        if (countedAt >= 0 && kw > 0) counted += kw * Math.min(nowMs - countedAt, 300_000L) / 3_600_000.0;
        countedAt = nowMs;
        addedKwh = carKwh > 0 ? carKwh : counted;
        endTime = nowMs;
        // The energy above is updated on every reading; a point is stored only once step has
        // passed since the last one.
        if (count > 0 && nowMs - times[count - 1] < step) return;
        if (count == MAX) {
            // Keeps the even indices 0, 2 … 238, so 240 points become 120 and a 30 s step becomes
            // 60 s.
            for (int i = 0; i < MAX / 2; i++) {
                times[i] = times[2 * i];
                socPct[i] = socPct[2 * i];
                powerKw[i] = powerKw[2 * i];
            }
            count = MAX / 2;
            step *= 2;
        }
        times[count] = nowMs;
        socPct[count] = soc >= 0 ? (float) soc : -1f;
        powerKw[count] = kw > 0 ? (float) kw : 0f;
        count++;
        tick = true;
    }

    public void finish(long endMs) {
        active = false;
        endTime = endMs;
        tick = true;
    }

    /** A session as saved; null when there is none or it does not read. */
    public static ChargeSession parse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            // A missing or unreadable start makes getLong throw, and the whole parse returns null.
            ChargeSession s = new ChargeSession(o.getLong("start"), o.optDouble("soc0", -1));
            s.endTime = o.optLong("last", s.startTime);
            s.step = Math.max(STEP_MS, o.optLong("step", STEP_MS));
            // counted starts from the saved total, so counting from power carries on from it.
            s.addedKwh = s.counted = o.optDouble("kwh", 0);
            s.active = o.optBoolean("on");
            JSONArray pts = o.optJSONArray("pts");
            for (int i = 0; pts != null && i < pts.length() && s.count < MAX; i++, s.count++) {
                JSONArray p = pts.getJSONArray(i);
                s.times[s.count] = p.getLong(0);
                s.socPct[s.count] = (float) p.getDouble(1);
                s.powerKw[s.count] = (float) p.getDouble(2);
            }
            return s;
        } catch (Exception e) {
            return null;
        }
    }

    /** When the charge ends: the car's own minutes left, else the time to 100 % at this power; 0 = unknown. */
    public static long estimateFinish(long nowMs, int restMin, double kw, double kwh, double soc) {
        return restMin > 0 ? nowMs + restMin * 60_000L : timeTo(100, kw, kwh, soc, nowMs);
    }

    /** When the battery reaches 80 % at this power; 0 = unknown or already there. */
    public static long estimateTime80(double kw, double kwh, double soc, long nowMs) {
        return timeTo(80, kw, kwh, soc, nowMs);
    }

    /**
     * now + the time from soc to target % at kw, the battery's size taken from kwh left at soc %
     * (e.g. 30 kWh at 50 % to 80 % at 15 kW: 18 kWh, 72 min); 0 when a value is unknown or the target is reached.
     */
    static long timeTo(double target, double kw, double kwh, double soc, long nowMs) {
        // Written as !(x > 0) so NaN values also return 0.
        if (!(kw > 0.3) || !(kwh > 0) || !(soc > 0) || soc >= target || soc > 100) return 0L;
        return nowMs + Math.round(kwh / soc * (target - soc) / kw * 3_600_000.0);
    }
}
