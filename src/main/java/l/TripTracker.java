/*
 * Builds trips from the car's readings. feed adds distance and energy into the shared TripMeter.
 * It starts a trip on the first moving reading outside gear code 3, and closes it on a reading in
 * gear 3, when trips of at least 0.1 km go into TripStats. During a trip, samples gets a row every
 * SAMPLE_MS of trip time, and save persists both every SAVE_MS. summarize and loadJson work only
 * on data they are given or that was saved.
 */
package l;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenrilor.evsoundbyd.data.BydVehicle;

import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import m.TripFormatter;

import org.json.JSONException;
import org.json.JSONObject;

import p.TripMeter;
import p.TripStats;

/**
 * As viagens, das leituras do carro que o EngineService faz: uma viagem começa quando o carro anda fora do P
 * e termina no P. Salva nos ajustes "trip_meter" (a atual) e "trips" (as terminadas); "kwh_price" dá o custo.
 */
public final class TripTracker {
    static final long SAMPLE_MS = 5000, SAVE_MS = 60_000;
    public final TripMeter meter = new TripMeter();
    public final TripStats stats = new TripStats();
    /** a viagem atual, a cada SAMPLE_MS de viagem: {início (relógio), ms, km, kWh, bateria %, custo} */
    public final List<double[]> samples = new CopyOnWriteArrayList<>();
    private final SharedPreferences sp;
    private long last = -1, savedMs;
    private double price;

    public TripTracker(SharedPreferences sp) {
        this.sp = sp;
        meter.load(sp.getString("trip_meter", ""));
        stats.load(sp.getString("trips", ""));
    }

    /** Uma leitura do carro (a cada 100 ms com o motor ligado). */
    public synchronized void feed(BydVehicle.Snapshot s) {
        // dt is clamped to 0..1000 ms, so a gap between readings adds at most one second, and the
        // first reading adds 0; readings at 10 000 and 13 000 ms give dt = 1000, not 3000.
        long dt = last < 0 ? 0 : Math.max(0, Math.min(s.timeMs - last, 1000));
        last = s.timeMs;
        double kmh = s.speedKmh > 0 ? s.speedKmh : 0;
        double soc = s.socPct >= 0 ? s.socPct : -1;
        if (!meter.on) {
            if (kmh <= 0 || s.gearRaw == 3) return;
            // The price is read once when a trip starts, so a change during a trip applies only
            // from the next trip.
            price = sp.getFloat("kwh_price", 0);
            meter.begin(System.currentTimeMillis(), soc);
            samples.clear();
            sample();
            savedMs = 0;
            Log.i("EvsPerf", "viagem começou");
        }
        double kw = s.powerKw > -999 && s.powerKw < 1000 ? s.powerKw : 0;
        // Each step adds rate × dt in hours: at 90 km/h and dt = 100 ms, 90 × 100 / 3 600 000 =
        // 0.0025 km; a power outside -999..1000 kW counts as 0.
        meter.add(s.timeMs, dt, kmh * dt / 3_600_000, kw * dt / 3_600_000, soc, price);
        if (s.gearRaw == 3) {
            meter.on = false;
            sample();
            if (meter.km >= 0.1) {
                try { stats.add(meter, s.timeMs); } catch (JSONException ignored) {}
            }
            save();
            Log.i("EvsPerf", String.format(java.util.Locale.ROOT, "viagem terminou: %.1f km %.2f kWh %d s",
                meter.km, meter.kwh, meter.ms / 1000));
        } else if (samples.isEmpty() || meter.ms - (long) samples.get(samples.size() - 1)[1] >= SAMPLE_MS) {
            sample();
            // Saving is checked only when a sample is taken, so with SAMPLE_MS 5000 and SAVE_MS 60
            // 000 the running trip is written about every twelfth sample.
            if (meter.ms - savedMs >= SAVE_MS) save();
        }
    }

    private void sample() {
        // Column 0 holds the first sample's start time in every row, so all rows of one trip share
        // the same start.
        samples.add(new double[] {samples.isEmpty() ? meter.start : samples.get(0)[0], meter.ms, meter.km,
            meter.kwh, meter.socNow, meter.cost});
    }

    /** Salva a viagem atual e as terminadas. */
    public synchronized void save() {
        savedMs = meter.ms;
        sp.edit().putString("trip_meter", meter.save()).putString("trips", stats.save()).apply();
    }

    /** A viagem das amostras (da primeira à última); null sem amostras. */
    public static JSONObject summarize(List<double[]> samples) throws JSONException {
        // Copying to an array gives one consistent view while feed may still add rows; with a
        // single sample every difference is zero.
        double[][] s = samples.toArray(new double[0][]);
        if (s.length == 0) return null;
        double[] a = s[0], b = s[s.length - 1];
        return TripMeter.entry((long) a[0], (long) (b[1] - a[1]), b[2] - a[2], b[3] - a[3], a[4], b[4],
            b[5] - a[5]);
    }

    /** O diário do último estado salvo (sem o motor no ar); {"ready":false} se nada foi salvo. */
    public static String loadJson(Context ctx, SharedPreferences sp) throws JSONException {
        if (!sp.contains("trips")) return "{\"ready\":false}";
        TripStats st = new TripStats();
        st.load(sp.getString("trips", ""));
        return TripFormatter.format(st.trips(), st.totals(), null, ZoneId.systemDefault(), System.currentTimeMillis());
    }
}
