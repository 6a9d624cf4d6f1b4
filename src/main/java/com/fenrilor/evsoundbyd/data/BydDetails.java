package com.fenrilor.evsoundbyd.data;

import java.util.Map;

/** Deep vehicle telemetry beyond the HUD set: cell voltages / battery
 *  temperatures / pack current+voltage, 12 V health, charging, tyres,
 *  climate + cabin air quality, consumption and trip info. Every field has
 *  a sentinel (-999) that the UI hides, so a value the car doesn't expose
 *  never shows garbage. */
public final class BydDetails {

    private final BydVehicle vehicle;
    /**
     * Working values accumulate across calls, and step() refreshes only one group per call, so a
     * published snapshot mixes groups read at different moments; timeMs is the time of the latest
     * group read.
     */
    private final Values cur = new Values();
    /** published copy — single reference swap so readers never see a
     *  half-updated snapshot */
    private volatile Values published;

    public BydDetails(BydVehicle vehicle) { this.vehicle = vehicle; }

    static final double NO_DATA = -999.0;

    static final String BODYWORK = "android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice";
    static final String ENERGY   = "android.hardware.bydauto.energy.BYDAutoEnergyDevice";
    static final String CHARGING = "android.hardware.bydauto.charging.BYDAutoChargingDevice";
    static final String TYRE     = "android.hardware.bydauto.tyre.BYDAutoTyreDevice";
    static final String INSTRUMENT = "android.hardware.bydauto.instrument.BYDAutoInstrumentDevice";
    static final String AC       = "android.hardware.bydauto.ac.BYDAutoAcDevice";
    static final String PM25     = "android.hardware.bydauto.pm2p5.BYDAutoPM2p5Device";
    static final String STATISTIC= "android.hardware.bydauto.statistic.BYDAutoStatisticDevice";
    static final String POWER    = "android.hardware.bydauto.power.BYDAutoPowerDevice";
    static final String OTA      = "android.hardware.bydauto.ota.BYDAutoOtaDevice";
    static final int G_BAT = 0, G_CHG = 1, G_TYRE = 2, G_CLIMA = 3,
                   G_CONS = 4, G_TRIP = 5, G_CELL = 6, GROUPS = 7;

    /** Cell / pack signals read through {@link BydFeatures}; each one is
     *  scaled and range-gated in {@link #cells}. */
    static final String[] CELL_SIGNALS = {
        "STATISTIC_BATTERY_HEALTHY_INDEX",
        "STATISTIC_HIGHEST_BATTERY_VOLTAGE",
        "STATISTIC_LOWEST_BATTERY_VOLTAGE",
        "STATISTIC_HIGHEST_BATTERY_TEMP",
        "STATISTIC_LOWEST_BATTERY_TEMP",
        "STATISTIC_AVERAGE_BATTERY_TEMP",
        "STATISTIC_INSTANTANEOUS_CURRENT",
        "ENERGY_HIGH_SIDE_VOLTAGE",
    };
    /** raw→engineering scales: value = raw * scale + offset */
    static double SOH_SCALE = 1,      SOH_OFFSET = 0;
    /**
     * e.g. raw 3412 → 3.412 V.
     */
    static double CELL_V_SCALE = 0.001;
    static double TEMP_SCALE = 1,     TEMP_OFFSET = -40;
    static double CURRENT_SCALE = 0.1, CURRENT_OFFSET = -500;
    static double PACK_V_SCALE = 1;

    /** One derived snapshot of cell/pack health. Engineering units,
     *  range-gated so a wrong scale or a dead signal shows "—", never junk. */
    public static final class Cells {
        double soh = NO_DATA;      // % battery-health index
        double maxV = NO_DATA, minV = NO_DATA; // cell voltage, V
        double maxC = NO_DATA, minC = NO_DATA, avgC = NO_DATA; // battery temps, °C
        double amps = NO_DATA;     // pack current, A
        double volts = NO_DATA;    // pack (high-side) voltage, V
    }

    /** cell/pack signals -> engineering units; -999 for any signal that is
     *  missing or out of range. */
    public static Cells cells(java.util.Map<String, Integer> raw) {
        Cells c = new Cells();
        c.soh   = scaled(raw, "STATISTIC_BATTERY_HEALTHY_INDEX", SOH_SCALE, SOH_OFFSET, 50, 100);
        c.maxV  = scaled(raw, "STATISTIC_HIGHEST_BATTERY_VOLTAGE", CELL_V_SCALE, 0, 2.0, 4.5);
        c.minV  = scaled(raw, "STATISTIC_LOWEST_BATTERY_VOLTAGE", CELL_V_SCALE, 0, 2.0, 4.5);
        c.maxC  = scaled(raw, "STATISTIC_HIGHEST_BATTERY_TEMP", TEMP_SCALE, TEMP_OFFSET, -40, 80);
        c.minC  = scaled(raw, "STATISTIC_LOWEST_BATTERY_TEMP", TEMP_SCALE, TEMP_OFFSET, -40, 80);
        c.avgC  = scaled(raw, "STATISTIC_AVERAGE_BATTERY_TEMP", TEMP_SCALE, TEMP_OFFSET, -40, 80);
        c.amps  = scaled(raw, "STATISTIC_INSTANTANEOUS_CURRENT", CURRENT_SCALE, CURRENT_OFFSET, -1500, 1500);
        c.volts = scaled(raw, "ENERGY_HIGH_SIDE_VOLTAGE", PACK_V_SCALE, 0, 200, 1000);
        // a physically impossible cel_max<cel_min is treated as unknown
        // rather than displayed
        if (c.maxV > 0 && c.minV > 0 && c.minV > c.maxV) { c.maxV = NO_DATA; c.minV = NO_DATA; }
        return c;
    }

    /** BMS SOC in 0.1 % units → percent, capped at 100 */
    public static double bmsSoc(double raw) {
        // e.g. raw 875 → 87.5 %; raw 1000 → 100 %.
        if (raw < 0 || raw > 1000) return NO_DATA;
        return Math.min(100, raw / 10.0);
    }

    /** consumption reading → per-km value: units 3/4 are scaled by 0.7457,
     *  units 2/4 are converted from per mile to per km */
    public static double consKwh(double consByte, int unit) {
        // The range gate is on the raw reading, before any unit conversion.
        if (consByte < 0 || consByte > 200) return NO_DATA;
        if (unit == 3 || unit == 4) consByte *= 0.7457;
        // e.g. unit 4, reading 20 → 20 * 0.7457 = 14.914 → / 1.609344 ≈ 9.27.
        if (unit == 2 || unit == 4) consByte /= 1.609344;
        return consByte;
    }

    private Map<String, BydFeatures.Feature> feats; // the cell signals, resolved once

    private static double scaled(java.util.Map<String, Integer> raw, String key,
                                 double scale, double offset, double lo, double hi) {
        Integer v = raw.get(key);
        if (v == null) return NO_DATA;
        // Range gate applies after scaling, e.g. current raw 4800 → 4800 * 0.1 - 500 = -20 A;
        // temperature raw 65 → 65 - 40 = 25 °C.
        return in(v * scale + offset, lo, hi);
    }

    public static double in(double v, double lo, double hi) { return (v >= lo && v <= hi) ? v : NO_DATA; }
    /** range sentinels the car returns instead of "no data" → NO_DATA */
    public static double range(double km) { return (km == 1000d || km == 1023d) ? NO_DATA : in(km, 0, 999); }

    /** The car's own "charging finishes in" reading as minutes (0..99 h
     *  cap, minute byte 0..59), -999 when no charge time is published. */
    public static int restMinutes(int[] rest) {
        if (rest == null || rest.length < 2) return -999;
        int h = rest[0], m = rest[1];
        if (h < 0 || h > 99 || m < 0 || m > 59) return -999;
        // e.g. {2, 15} → 135 minutes; a null or one-element array gives -999.
        return h * 60 + m;
    }

    /** wheel pressure + temperature + state and the instrument unit */
    private void readTyre() {
        // Fresh arrays on every call; published snapshots share these references, so writing into
        // last call's arrays would change snapshots readers already hold.
        int[] kpa = new int[4], c = new int[4], st = new int[4];
        boolean okP = true, okC = true, okS = true;
        // wheel temperature uses a different wheel numbering than the tyre device
        int w = 1;
        for (int id = 1; id <= 4; id++, w++) {
            double p = vehicle.numArg(TYRE, "getTyrePressureValue", id);
            if (p >= 50 && p <= 600) kpa[id - 1] = (int) Math.round(p); else okP = false;
            // w advances with id, so it always equals id; the wheel temperature is read from
            // location 3, 1, 4, 2 for tyre ids 1, 2, 3, 4 respectively.
            int loc = (w == 1) ? 3 : (w == 2) ? 1 : (w == 3) ? 4 : 2;
            double t = vehicle.numArg(INSTRUMENT, "getWheelTemperature", loc);
            if (t >= -40 && t <= 130) c[id - 1] = (int) Math.round(t); else okC = false;
            double s = vehicle.numArg(TYRE, "getTyrePressureState", id);
            if (s >= 0 && s <= 2) st[id - 1] = (int) s; else okS = false;
        }
        // One out-of-range wheel empties the whole array, and json() emits tyre arrays only when
        // they have exactly 4 entries.
        cur.tyreKpa = okP ? kpa : new int[0];
        cur.tyreC   = okC ? c : new int[0];
        cur.tyreState = okS ? st : new int[0];
        double u = vehicle.numArg(INSTRUMENT, "getUnit", 2);
        cur.tyreUnit = (u >= 1 && u <= 3) ? (int) u : -999;
    }

    /** outside temp + both climate setpoints + power/fan/recirc + PM2.5
     *  (int[0]=in 1=out). Each value range-gated. */
    private void readClima() {
        cur.outC = in(vehicle.num(INSTRUMENT, "getOutCarTemperature"), -50, 70);
        cur.acSetL = in(vehicle.numArg(AC, "getTemprature", 1), 10, 40);
        cur.acSetR = in(vehicle.numArg(AC, "getTemprature", 2), 10, 40);
        double on = vehicle.num(AC, "getAcStartState");
        cur.acOn = (on == 0 || on == 1) ? (int) on : -999;
        double fan = vehicle.num(AC, "getAcWindLevel");
        cur.fan = (fan >= 0 && fan <= 10) ? (int) fan : -999;
        double rc = vehicle.num(AC, "getAcCycleMode");
        cur.recirc = (rc == 0 || rc == 1) ? (int) rc : -999;
        int[] pm = vehicle.ints(PM25, "getPM2p5Value");
        // Length checks let a short or empty PM2.5 array yield -999 instead of an index error.
        cur.pm25In  = pm.length > 0 && pm[0] >= 0 && pm[0] < 1000 ? pm[0] : -999;
        cur.pm25Out = pm.length > 1 && pm[1] >= 0 && pm[1] < 1000 ? pm[1] : -999;
    }

    /** reads one value group into {@code cur} */
    private void read(int group) {
        switch (group) {
        case G_BAT: {
            cur.socPct = in(vehicle.num(STATISTIC, "getElecPercentageValue"), 0, 100);
            cur.socBms = bmsSoc(vehicle.num(STATISTIC, "getRemainingBatteryPower"));
            cur.energyKwh = in(vehicle.num(POWER, "getBatteryRemainPowerEV"), 0, 200);
            cur.rangeKm = BydVehicle.km(range(vehicle.num(STATISTIC, "getElecDrivingRangeValue")));
            cur.v12 = in(vehicle.num(OTA, "getBatteryPowerVoltage"), 5, 20);
            cur.capRaw = in(vehicle.num(BODYWORK, "getBatteryCapacity"), 1, 1000);
            double fl = vehicle.num(ENERGY, "getEnergyState");
            cur.flow = (fl >= 0 && fl <= 6) ? (int) fl : -999;
            break;
        }
        case G_CHG: {
            double g = vehicle.num(CHARGING, "getChargingGunState");
            cur.chgGun = (g >= 1 && g <= 5) ? (int) g : -999;
            g = vehicle.num(CHARGING, "getChargerWorkState");
            cur.chgState = (g >= 0 && g <= 4) ? (int) g : -999;
            cur.chgKw = in(vehicle.num(CHARGING, "getChargingPower"), 0, 400);
            cur.chgKwh = in(vehicle.num(CHARGING, "getChargingCapacity"), 0, 200);
            cur.chgRestMin = restMinutes(vehicle.ints(CHARGING, "getChargingRestTime"));
            break;
        }
        case G_TYRE: readTyre(); break;
        case G_CLIMA: readClima(); break;
        case G_CONS: {
            cur.cons50 = in(vehicle.num(STATISTIC, "getLastElecConPHMValue"), 0, 100);
            cur.consAvg = consKwh(vehicle.num(STATISTIC, "getTotalElecConPHMValue"),
                                  (int) vehicle.num(STATISTIC, "getTotalElecConPhmUnit"));
            cur.energyTotalKwh = in(vehicle.num(STATISTIC, "getTotalElecConValue"), 0, 10_000_000);
            break;
        }
        case G_TRIP: {
            cur.odoKm = BydVehicle.km(in(vehicle.num(STATISTIC, "getTotalMileageValue"), 0, 2_000_000));
            double a = vehicle.numArg(STATISTIC, "getMileageNumber", 0); // tenths of km
            double b = vehicle.numArg(STATISTIC, "getMileageNumber", 1);
            // Tenths of km, e.g. raw 12345 → 1234.5 before km().
            cur.tripAKm = (a >= 0 && a < 10_000_000) ? BydVehicle.km(a / 10.0) : NO_DATA;
            cur.tripBKm = (b >= 0 && b < 10_000_000) ? BydVehicle.km(b / 10.0) : NO_DATA;
            cur.journeyKm = BydVehicle.km(in(vehicle.num(INSTRUMENT, "getCurrentJourneyDriveMileage"), 0, 99999));
            cur.journeyH = in(vehicle.num(INSTRUMENT, "getCurrentJourneyDriveTime"), 0, 100);
            cur.avgKmh = in(vehicle.num(INSTRUMENT, "getAverageSpeed"), 0, 250);
            // A zero or unknown average is left as is; only a positive value is converted.
            if (cur.avgKmh > 0 && BydVehicle.speedUnitNow == 2) cur.avgKmh *= 1.609344; // speedometer avg is mph
            cur.driveH = in(vehicle.num(STATISTIC, "getDrivingTimeValue"), 0, 1_000_000);
            break;
        }
        case G_CELL: readCells(); break;
        }
    }

    /** resolves the cell signals once, then reads each of them and derives
     *  the cell/pack values from the raw map */
    private void readCells() {
        // feats == null means "not resolved yet"; a lookup that throws still leaves an empty map,
        // which is resolved again on the next read, as is one that found nothing.
        if (feats == null || feats.isEmpty()) {
            feats = new java.util.HashMap<>();
            try {
                StringBuilder rx = new StringBuilder("^(");
                // Builds an exact-match alternation, e.g.
                // "^(STATISTIC_BATTERY_HEALTHY_INDEX|...|ENERGY_HIGH_SIDE_VOLTAGE)$"; each map key
                // is the feature name after its first '.', or the whole name when there is no dot.
                for (int i = 0; i < CELL_SIGNALS.length; i++) rx.append(i > 0 ? "|" : "").append(CELL_SIGNALS[i]);
                rx.append(")$");
                for (BydFeatures.Feature f : BydFeatures.find(vehicle.ctx(), null, java.util.regex.Pattern.compile(rx.toString()), 40))
                    feats.put(f.name.substring(f.name.indexOf('.') + 1), f);
            } catch (Throwable ignored) {}
        }
        for (java.util.Map.Entry<String, BydFeatures.Feature> e : feats.entrySet()) {
            int v = e.getValue().read();
            // A -10011 read drops the key rather than keeping the previous value, so cells()
            // reports that signal as -999 instead of a stale number.
            if (v == -10011) cur.raw.remove(e.getKey()); else cur.raw.put(e.getKey(), v);
        }
        Cells c = cells(cur.raw);
        cur.sohPct = c.soh; cur.cellMaxV = c.maxV; cur.cellMinV = c.minV;
        cur.batMaxC = c.maxC; cur.batMinC = c.minC;
        cur.batAvgC = c.avgC; cur.packA = c.amps; cur.packV = c.volts;
    }

    private int next;

    /** last published snapshot (null before the first {@link #readAll()} or
     *  {@link #step()}) */
    public Values last() { return published; }

    /** reads every value group in one pass and publishes the snapshot */
    public Values readAll() {
        for (int g = 0; g < GROUPS; g++) read(g);
        cur.timeMs = System.currentTimeMillis();
        // The returned object is the published copy, not cur, so callers never see later reads.
        return (published = cur.clone());
    }

    /** reads one of {@link #GROUPS} value groups (in rotation) and publishes
     *  the snapshot */
    public void step() {
        read(next);
        // Seven step() calls refresh every group once.
        next = (next + 1) % GROUPS;
        cur.timeMs = System.currentTimeMillis();
        published = cur.clone();
    }

    public static final class Values implements Cloneable {
        public long timeMs;

        // ── battery / pack ──
        public double socPct = NO_DATA;
        public double socBms = NO_DATA;        // BMS SOC, 0.1 % resolution
        public double energyKwh = NO_DATA;     // remaining kWh
        public double rangeKm = NO_DATA;
        public double v12 = NO_DATA;           // 12 V aux battery
        public double capRaw = NO_DATA;        // pack capacity (bodywork)
        public int flow = -999;            // energy state 0..6

        // ── cells / pack / SOH ──
        public double sohPct = NO_DATA;        // battery-health index, %
        public double cellMaxV = NO_DATA, cellMinV = NO_DATA; // V
        public double batMaxC = NO_DATA, batMinC = NO_DATA, batAvgC = NO_DATA; // °C
        public double packA = NO_DATA;
        public double packV = NO_DATA;
        public java.util.Map<String,Integer> raw = new java.util.HashMap<>(); // raw cell signal values

        // ── charging ──
        public int chgGun = -999;
        public int chgState = -999;
        public int chgRestMin = -999;      // charger-reported minutes to full
        public double chgKw = NO_DATA;
        public double chgKwh = NO_DATA;

        // ── tyres ──
        public int[] tyreKpa = new int[0];
        public int[] tyreC = new int[0];
        public int[] tyreState = new int[0];
        public int tyreUnit = -999;

        // ── climate ──
        public double outC = NO_DATA;
        public double acSetL = NO_DATA, acSetR = NO_DATA;
        public int acOn = -999;
        public int fan = -999;             // 0..10
        public int recirc = -999;
        public int pm25In = -999;
        public int pm25Out = -999;

        // ── consumption ──
        public double cons50 = NO_DATA;
        public double consAvg = NO_DATA;
        public double energyTotalKwh = NO_DATA;

        // ── trip info ──
        public double odoKm = NO_DATA, tripAKm = NO_DATA, tripBKm = NO_DATA;
        public double journeyKm = NO_DATA, journeyH = NO_DATA, avgKmh = NO_DATA, driveH = NO_DATA;

        @Override public Values clone() {
            // raw must be copied because readCells keeps putting into and removing from cur.raw
            // after publishing; the int arrays stay shared, which holds only because readTyre
            // assigns new arrays instead of writing into the old ones.
            try { Values c = (Values) super.clone(); c.raw = new java.util.HashMap<>(raw); return c; }
            catch (CloneNotSupportedException e) { throw new AssertionError(e); }
        }

        private static org.json.JSONArray arr(int[] a) {
            org.json.JSONArray j = new org.json.JSONArray();
            for (int v : a) j.put(v);
            return j;
        }
        /** JSON number, dropping the -999 sentinel + non-finite, rounded to
         *  1/{@code factor} (factor ≤ 1 rounds to a whole number) */
        private static void put(org.json.JSONObject o, String k, double v, int factor) throws org.json.JSONException {
            // Exact comparison works because every gate returns the NO_DATA constant itself.
            if (v == NO_DATA || Double.isNaN(v) || Double.isInfinite(v)) return;
            // e.g. factor 10: 12.345 → round(123.45) = 123 → 12.3; factor 1 stores a whole number.
            o.put(k, factor <= 1 ? Math.round(v) : Math.round(v * factor) / (double) factor);
        }

        /** max−min cell voltage in mV */
        public double cellDiffMv() {
            // e.g. 3.412 V - 3.398 V → 14 mV; -999 when either voltage is unknown.
            return (cellMaxV > 0 && cellMinV > 0) ? Math.round((cellMaxV - cellMinV) * 1000.0) : NO_DATA;
        }
        /** instant charge rate: the reported charging power, else — while
         *  plugged and the pack takes current — packV×|packA| */
        public double chargeKw() {
            if (chgKw > 0.3) return chgKw;
            // Negative packA is current into the pack, e.g. packA -20 A at 400 V → 8.0 kW;
            // otherwise chgKw is returned even when it is -999.
            if (plugged() && packA != NO_DATA && packA < -2 && packV > 100) return -packA * packV / 1000.0;
            return chgKw;
        }
        public boolean plugged()  { return chgGun >= 2 && chgGun <= 5; }
        /** charging right now: charger working state, or plug + charge
         *  power / charge current */
        public boolean charging() {
            // Gun state 5 counts as plugged() but never triggers the plug-based branch; only
            // chgState 2 reports charging for it.
            return chgState == 2
                || (plugged() && chgGun != 5 && (chgKw > 0.3 || (packA != NO_DATA && packA < -2)));
        }

        /** compact payload: one object per group, sentinels dropped, values
         *  rounded. */
        public org.json.JSONObject json() throws org.json.JSONException {
            org.json.JSONObject o = new org.json.JSONObject();
            org.json.JSONObject bat = new org.json.JSONObject();
            put(bat, "soc", socPct, 1);
            put(bat, "socBms", socBms, 10);
            put(bat, "kwh", energyKwh, 10);
            put(bat, "range", rangeKm, 1);
            put(bat, "v12", v12, 100);
            put(bat, "soh", sohPct, 10);
            put(bat, "cellMaxV", cellMaxV, 1000); put(bat, "cellMinV", cellMinV, 1000);
            put(bat, "cellDiffMv", cellDiffMv(), 1);
            put(bat, "tMax", batMaxC, 1); put(bat, "tMin", batMinC, 1); put(bat, "tAvg", batAvgC, 1);
            // flow is an int and bypasses put(), so its -999 sentinel is filtered here instead.
            put(bat, "packA", packA, 10); put(bat, "packV", packV, 1); if (flow != -999) bat.put("flow", flow);
            o.put("bat", bat);
            org.json.JSONObject c = new org.json.JSONObject();
            if (chgGun != -999) c.put("gun", chgGun);
            if (chgState != -999) c.put("state", chgState);
            put(c, "kw", chgKw, 10); put(c, "kwh", chgKwh, 10);
            if (chgRestMin != -999) c.put("restMin", chgRestMin);
            o.put("chg", c);
            org.json.JSONObject t = new org.json.JSONObject();
            if (tyreKpa.length == 4) t.put("kpa", arr(tyreKpa));
            if (tyreC.length == 4) t.put("c", arr(tyreC));
            if (tyreState.length == 4) t.put("state", arr(tyreState));
            if (tyreUnit != -999) t.put("unit", tyreUnit);
            o.put("tyre", t);
            org.json.JSONObject cl = new org.json.JSONObject();
            put(cl, "out", outC, 10); put(cl, "setL", acSetL, 10); put(cl, "setR", acSetR, 10);
            if (acOn != -999) cl.put("ac", acOn);
            if (fan != -999) cl.put("fan", fan);
            if (recirc != -999) cl.put("recirc", recirc);
            if (pm25In != -999) cl.put("pm25In", pm25In);
            if (pm25Out != -999) cl.put("pm25Out", pm25Out);
            o.put("clima", cl);
            org.json.JSONObject cs = new org.json.JSONObject();
            put(cs, "last50", cons50, 10); put(cs, "avg", consAvg, 10);
            put(cs, "totalKwh", energyTotalKwh, 1);
            o.put("cons", cs);
            org.json.JSONObject tr = new org.json.JSONObject();
            put(tr, "odo", odoKm, 1); put(tr, "a", tripAKm, 10); put(tr, "b", tripBKm, 10);
            put(tr, "nowKm", journeyKm, 10); put(tr, "nowH", journeyH, 10);
            put(tr, "avgKmh", avgKmh, 1); put(tr, "driveH", driveH, 10);
            o.put("trip", tr);
            // raw appears only after readCells has stored at least one signal.
            if (!raw.isEmpty()) { org.json.JSONObject r = new org.json.JSONObject(); for (java.util.Map.Entry<String,Integer> e : raw.entrySet()) r.put(e.getKey(), e.getValue()); o.put("raw", r); }
            return o.put("t", timeMs);
        }
    }
}
