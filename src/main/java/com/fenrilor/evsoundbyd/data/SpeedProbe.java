/*
 * Measures the delay between speed listener events and changes in the polled speed. It opens the
 * vehicle speed device by reflection, registers every listener through BydListener.registerAll and
 * polls getCurrentSpeed about every 10 ms, timing both against the same startNs. Callbacks append
 * Events while the loop records only the moments the polled value changes, as {ns, speed×100}
 * pairs. After the listeners are cancelled, report pairs each change with the nearest same-value
 * event per subtype and merges both lists into a timeline.
 */
package com.fenrilor.evsoundbyd.data;

import android.content.Context;
import android.os.SystemClock;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Mede o atraso entre os eventos dos listeners do BYDAutoSpeedDevice e a
 * mudanca da velocidade lida por polling (getCurrentSpeed a cada 10 ms).
 */
public final class SpeedProbe {

    private SpeedProbe() {}

    private static final String SPEED =
            "android.hardware.bydauto.speed.BYDAutoSpeedDevice";

    /** Quem acompanha a medicao. */
    public interface Status { void text(String t); }

    /** Um evento recebido por listener. */
    public static final class Event {
        final long timeNs;      // ns desde o inicio da medicao
        final int sub;     // subtipo do evento
        final double value;    // valor como double (NaN se nao houver)
        final int intValue;       // valor inteiro (MIN_VALUE se nao houver)
        final String method;    // nome do metodo do listener
        public Event(long timeNs, int s, double value, int intValue, String method) {
            this.timeNs = timeNs; sub = s; this.value = value; this.intValue = intValue; this.method = method;
        }
    }

    /**
     * No initializer, so it starts false; run resets it before each measurement.
     */
    private static volatile boolean stop;

    /** Pede a parada antecipada. */
    public static void requestStop() { stop = true; }

    /**
     * Mede por 'duration' ms: registra todos os listeners do dispositivo de
     * velocidade e faz polling da velocidade atual, depois monta o relatorio.
     */
    public static String run(Context ctx, long duration, Status status) throws ClassNotFoundException,
            IllegalAccessException, InterruptedException, NoSuchMethodException, InvocationTargetException {
        int samples = 0;
        stop = false;

        final Context c = ctx.getApplicationContext();
        final Class<?> speed = Class.forName(SPEED);
        // getInstance is static, hence the null receiver; it gets a wrapper around the application
        // context instead of the caller's context.
        final Object dev = speed.getMethod("getInstance", Context.class)
                .invoke(null, new BydVehicle.PermissionBypassContext(c));
        final Method current = speed.getMethod("getCurrentSpeed");

        // Single time base: events and polled changes are both stored as ns since this instant, so
        // their times can be subtracted directly.
        final long startNs = SystemClock.elapsedRealtimeNanos();
        // Wrapped so listener callbacks, which may run on another thread, can add while the loop
        // reads size().
        final List<Event> events = Collections.synchronizedList(new ArrayList<>());

        // Todos os listeners do dispositivo; cada evento guarda o tempo desde o inicio.
        StringBuilder scan = new StringBuilder();
        // scan receives registerAll's text, which goes verbatim at the top of the report.
        final List<BydListener.Registration> regs =
                BydListener.registerAll(speed, dev, "EvSoundSpeedProbe", scan,
                        (nowNs, method, sub, d, i) ->
                                events.add(new Event(nowNs - startNs, sub, d, i, method)));

        final List<long[]> changes = new ArrayList<>();
        try {
            long end = SystemClock.elapsedRealtime() + duration;
            // NaN never equals anything, so the first reading always counts as a change at the
            // start.
            double last = Double.NaN;
            long lastUi = 0;
            while (!stop && SystemClock.elapsedRealtime() < end) {
                // Cast to Number so an int or a float return value both work.
                double raw = ((Number) current.invoke(dev)).doubleValue();
                samples++;
                long nsNow = SystemClock.elapsedRealtimeNanos() - startNs;

                if (raw != last) {
                    // Stored as rounded hundredths; example: 42.347 becomes 4235 and is read back
                    // as 42.35.
                    changes.add(new long[]{nsNow, Math.round(raw * 100.0)});
                    last = raw;
                }

                // lastUi throttles the status to once per second; starting at 0 makes the first
                // pass update it.
                if (SystemClock.elapsedRealtime() > lastUi && status != null) {
                    lastUi = SystemClock.elapsedRealtime() + 1000;
                    status.text("Medindo… " + (end - SystemClock.elapsedRealtime())
                            / 1000 + " s, " + changes.size() + " mudanças, " + events.size() + " eventos");
                }
                // The real period is 10 ms plus the cost of the reflective call.
                Thread.sleep(10);
            }
        } finally {
            // In finally so every listener is unregistered even if invoke or sleep throws.
            for (BydListener.Registration r : regs) r.cancel();
        }
        // report iterates a plain copy, since iterating a synchronized list needs its lock.
        return report(scan, changes, new ArrayList<>(events), samples);
    }

    /**
     * Casa as mudancas medidas por polling com os eventos de mesmo valor
     * (ate 2 s de distancia) e monta a linha do tempo.
     */
    private static String report(StringBuilder scan, List<long[]> changes,
                                 List<Event> events, int samples) {
        StringBuilder o = new StringBuilder();
        o.append("# EvSound — medição do atraso da velocidade\n");
        o.append("# ").append(new Date()).append("\n");
        o.append("# leituras (polling a cada 10 ms): ").append(samples)
                .append(", mudanças: ").append(changes.size())
                .append(", eventos: ").append(events.size()).append("\n");
        o.append(scan);

        // Millisecond gaps between consecutive changes, truncated by integer division; fewer than
        // two changes gives an empty list.
        List<Long> gaps = new ArrayList<>();
        for (int k = 1; k < changes.size(); k++)
            gaps.add((changes.get(k)[0] - changes.get(k - 1)[0]) / 1000000);
        o.append("# intervalo entre mudanças (ms): ").append(stats(gaps)).append("\n");

        // Quantos eventos de cada subtipo e quantas mudancas de velocidade
        // cada um casa pelo valor (value = valor ou intValue = inteiro arredondado).
        Map<Integer, Integer> bySub = new TreeMap<>();
        // TreeMap keeps subtypes in ascending order in the output.
        for (SpeedProbe.Event e : events) bySub.put(e.sub, bySub.containsKey(e.sub)
                ? bySub.get(e.sub) + 1 : 1);
        o.append("# eventos por tipo (subtipo: quantos): ").append(bySub).append("\n");
        for (int sub : bySub.keySet()) {
            int hit = 0;
            List<Long> eventLeads = new ArrayList<>();
            for (long[] ch : changes) {
                // A change matches an event of this subtype if its value is within 0.05, or its
                // int equals the rounded speed and the speed is within 0.05 of a whole number, and
                // it lies within 2 s either way. The nearest such event wins, and on a tie the
                // first found stays. Example: change 60.00 at 1500 ms, event i=60 at 1320 ms gives
                // a lead of 180; 60.30 never matches i=60.
                double v = ch[1] / 100.0;
                SpeedProbe.Event best = null;
                for (SpeedProbe.Event e : events) if (e.sub == sub
                        && ((!Double.isNaN(e.value) && Math.abs(e.value - v) < 0.05)
                        || (e.intValue != Integer.MIN_VALUE && e.intValue == Math.round(v)
                        && Math.abs(v - Math.round(v)) < 0.05))
                        && Math.abs(e.timeNs - ch[0]) <= 2000000000L
                        && (best == null || Math.abs(e.timeNs - ch[0])
                        < Math.abs(best.timeNs - ch[0]))) best = e;
                if (best != null) {
                    hit++;
                    // Positive means the event came before the polled change, negative after; one
                    // event can match several changes.
                    eventLeads.add((ch[0] - best.timeNs) / 1000000);
                }
            }
            o.append("# subtipo " + sub + ": " + hit + " de " + changes.size()
                    + " mudanças casadas; evento antes do polling (ms): "
                    + stats(eventLeads) + "\n");
        }

        // Linha do tempo: mudanças do poll + eventos, em ordem de tempo.
        o.append("\n## linha do tempo (ms desde o início)\n");
        // Merges the two time-ordered lists; on equal times the poll line goes first, and lines++
        // caps the output at 3000 entries.
        int ci = 0;
        int ei = 0;
        int lines = 0;
        while ((ci < changes.size() || ei < events.size()) && lines++ < 3000) {
            boolean poll = ei >= events.size() || (ci < changes.size()
                    && changes.get(ci)[0] <= events.get(ei).timeNs);
            if (poll) {
                long[] ch = changes.get(ci++);
                o.append(String.format(Locale.US, "%d poll %.2f\n",
                        ch[0] / 1000000, ch[1] / 100.0));
            } else {
                SpeedProbe.Event e = events.get(ei++);
                o.append(e.timeNs / 1000000 + " ev " + e.method
                        + " sub=" + e.sub + " d=" + (Double.isNaN(e.value) ? "-"
                        : String.format(Locale.US, "%.2f", e.value))
                        + " i=" + (e.intValue == Integer.MIN_VALUE ? "-"
                        : String.valueOf(e.intValue)) + "\n");
            }
        }
        return o.toString();
    }

    /**
     * Median is the upper middle for even counts: [10, 20, 30, 40] gives index 2, so 30. The mean
     * is truncated by integer division.
     */
    private static String stats(List<Long> list) {
        if (list.isEmpty()) return "—";
        List<Long> v = new ArrayList<>(list);
        java.util.Collections.sort(v);
        long sum = 0;
        for (long x : v) sum += x;
        return String.format(Locale.US, "n=%d mediana=%d média=%d mín=%d máx=%d",
                v.size(), v.get(v.size() / 2), sum / v.size(),
                v.get(0), v.get(v.size() - 1));
    }
}
