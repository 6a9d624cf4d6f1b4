package core;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A charging session as recorded (ChargeTracker): its start, the energy added, a point of the curve (time, SOC %,
 * power kW) every step, and whether it still runs. Saved by HomeActivity.saveChargeSession in the "home" file
 * ("charge" = {v:1,start,last,step,soc0,kwh,on,pts:[[t,soc,kW]…]}) when tick says there is something new.
 * Fields under two names (count/sampleCount, socPct/socs, powerKw/energies, addedKwh/kwh, startSoc/soc0,
 * startTime/start, endTime/last, active/on) are set together.
 */
public class ChargeSession {
    /** Points kept; when full, every other one goes and the step doubles. */
    static final int MAX = 240;
    static final long STEP_MS = 30_000L;
    public int count, sampleCount;
    public long[] times = new long[MAX];
    public float[] socPct, socs, powerKw, energies;
    public double addedKwh, kwh, startSoc, soc0;
    public long startTime, start, endTime, last, step = STEP_MS;
    public boolean active, on, tick;
    /** energy counted from the power (when the car gives no count of its own), and when it was last counted */
    double counted;
    long countedAt = -1;

    public ChargeSession(long nowMs, double soc) {
        socPct = socs = new float[MAX];
        powerKw = energies = new float[MAX];
        startTime = start = endTime = last = nowMs;
        startSoc = soc0 = soc;
        active = on = true;
    }

    /** A reading while charging: the energy added (the car's own count when it gives one, else power × time) and, every step, a point. */
    public void add(long nowMs, double soc, double kw, double carKwh) {
        if (countedAt >= 0 && kw > 0) counted += kw * Math.min(nowMs - countedAt, 300_000L) / 3_600_000.0;
        countedAt = nowMs;
        addedKwh = kwh = carKwh > 0 ? carKwh : counted;
        endTime = last = nowMs;
        if (count > 0 && nowMs - times[count - 1] < step) return;
        if (count == MAX) {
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
        sampleCount = ++count;
        tick = true;
    }

    public void finish(long endMs) {
        active = on = false;
        endTime = last = endMs;
        tick = true;
    }

    /** A session as saved; null when there is none or it does not read. */
    public static ChargeSession parse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            ChargeSession s = new ChargeSession(o.getLong("start"), o.optDouble("soc0", -1));
            s.endTime = s.last = o.optLong("last", s.start);
            s.step = Math.max(STEP_MS, o.optLong("step", STEP_MS));
            s.addedKwh = s.kwh = s.counted = o.optDouble("kwh", 0);
            s.active = s.on = o.optBoolean("on");
            JSONArray pts = o.optJSONArray("pts");
            for (int i = 0; pts != null && i < pts.length() && s.count < MAX; i++, s.sampleCount = ++s.count) {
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

    public static long finishAt(long nowMs, int restMin, double kw, double kwh, double soc) {
        return estimateFinish(nowMs, restMin, kw, kwh, soc);
    }

    /** When the battery reaches 80 % at this power; 0 = unknown or already there. */
    public static long estimateTime80(double kw, double kwh, double soc, long nowMs) {
        return timeTo(80, kw, kwh, soc, nowMs);
    }

    public static long eightyPercentAt(double kw, double kwh, double soc, long nowMs) {
        return estimateTime80(kw, kwh, soc, nowMs);
    }

    /**
     * now + the time from soc to target % at kw, the battery's size taken from kwh left at soc %
     * (e.g. 30 kWh at 50 % to 80 % at 15 kW: 18 kWh, 72 min); 0 when a value is unknown or the target is reached.
     */
    static long timeTo(double target, double kw, double kwh, double soc, long nowMs) {
        if (!(kw > 0.3) || !(kwh > 0) || !(soc > 0) || soc >= target || soc > 100) return 0L;
        return nowMs + Math.round(kwh / soc * (target - soc) / kw * 3_600_000.0);
    }
}
