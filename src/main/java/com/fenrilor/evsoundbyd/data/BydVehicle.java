package com.fenrilor.evsoundbyd.data;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.fenrilor.evsoundbyd.data.BydDetails.NO_DATA;

/**
 * O carro BYD, lido pela API do próprio carro (android.hardware.bydauto.*) por reflexão:
 * leituras avulsas ({@link #num}, {@link #numArg}, {@link #ints}) e uma leitura periódica
 * ({@link #start}/{@link #stop}) que enche um {@link Snapshot} a cada volta.
 */
public final class BydVehicle {

    static final String SPEED = "android.hardware.bydauto.speed.BYDAutoSpeedDevice";
    static final String GEARBOX = "android.hardware.bydauto.gearbox.BYDAutoGearboxDevice";
    static final String ENGINE = "android.hardware.bydauto.engine.BYDAutoEngineDevice";

    /** Unidade do velocímetro (getUnit(1) do instrumento): 1 = km/h, 2 = mph. */
    public static volatile int speedUnitNow = 1;

    /** Um Context com todas as permissões concedidas, que os devices da BYD aceitam. */
    public static final class PermissionBypassContext extends ContextWrapper {
        public PermissionBypassContext(Context base) { super(base); }
        @Override public int checkCallingOrSelfPermission(String p) { return PackageManager.PERMISSION_GRANTED; }
        @Override public int checkSelfPermission(String p) { return PackageManager.PERMISSION_GRANTED; }
        @Override public int checkCallingPermission(String p) { return PackageManager.PERMISSION_GRANTED; }
        @Override public int checkPermission(String p, int pid, int uid) { return PackageManager.PERMISSION_GRANTED; }
        @Override public void enforceCallingOrSelfPermission(String p, String msg) {}
        @Override public void enforcePermission(String p, int pid, int uid, String msg) {}
    }

    /** Uma leitura do carro; -999 (e marcha 0) onde o carro não deu o valor. */
    public static final class Snapshot {
        public long timeMs;
        public double speedKmh = NO_DATA, powerKw = NO_DATA, socPct = NO_DATA, rangeKm = NO_DATA, outTempC = NO_DATA, odoKm = NO_DATA;
        /** 1 = R, 2 = N, 3 = P, 4 = D; 0 = desconhecida */
        public int gearRaw;
        /** 1 = luz OK (READY) acesa */
        public int okInd = -999;
        // ADAS, escritos por AdasTargets
        public int[][] targets = new int[0][];
        public int leadSt, leadDist, laneL, laneR, bsL, bsR, accMode, icaState;

        public boolean hasGear() { return gearRaw >= 1 && gearRaw <= 4; }
        public String gearLetter() { return hasGear() ? "RNPD".substring(gearRaw - 1, gearRaw) : "?"; }
    }

    private static final Object ABSENT = new Object();
    private final Context ctx;
    private final AdasTargets adas;
    private final Map<String, Object> devices = new ConcurrentHashMap<>();
    private volatile Snapshot snapshot;
    private volatile Thread poller;

    public BydVehicle(Context context) {
        ctx = new PermissionBypassContext(context);
        adas = new AdasTargets(ctx);
    }

    public Context ctx() { return ctx; }

    /** distância na unidade do carro → km; -999 passa sem mudar */
    public static double km(double v) {
        return v == NO_DATA || speedUnitNow != 2 ? v : v * 1.609344;
    }

    private Object device(String cls) {
        Object d = devices.get(cls);
        if (d == null) {
            try {
                Class<?> c = Class.forName(cls);
                try { d = c.getMethod("getInstance", Context.class).invoke(null, ctx); }
                catch (NoSuchMethodException e) { d = c.getMethod("getInstance").invoke(null); }
            } catch (Throwable t) { d = null; }
            devices.put(cls, d == null ? ABSENT : d);
        }
        return d == ABSENT ? null : d;
    }

    private Object call(String cls, String getter, Object... args) {
        Object d = device(cls);
        if (d == null) return null;
        try {
            Method m = args.length == 0 ? d.getClass().getMethod(getter) : d.getClass().getMethod(getter, int.class);
            return m.invoke(d, args);
        } catch (Throwable t) {
            return null;
        }
    }

    private static double number(Object v) { return v instanceof Number ? ((Number) v).doubleValue() : NO_DATA; }

    public double num(String cls, String getter) { return number(call(cls, getter)); }

    public double numArg(String cls, String getter, int arg) { return number(call(cls, getter, arg)); }

    /** nunca null: int[0] quando a leitura falha */
    public int[] ints(String cls, String getter) {
        Object v = call(cls, getter);
        return v instanceof int[] ? (int[]) v : new int[0];
    }

    /** Lê o carro uma vez (e o ADAS, quando vence a vez dele) e publica o Snapshot novo. */
    public synchronized Snapshot poll() {
        Snapshot s = new Snapshot();
        s.timeMs = SystemClock.elapsedRealtime();
        double u = numArg(BydDetails.INSTRUMENT, "getUnit", 1);
        if (u == 1 || u == 2) speedUnitNow = (int) u;
        s.speedKmh = BydDetails.in(num(SPEED, "getCurrentSpeed"), 0, 400);
        s.powerKw = num(ENGINE, "getEnginePower");
        double g = num(GEARBOX, "getGearboxAutoModeType");
        s.gearRaw = g >= 1 && g <= 4 ? (int) g : 0;
        s.okInd = (int) num(BydDetails.INSTRUMENT, "getOkIndicatorState");
        s.socPct = BydDetails.in(num(BydDetails.STATISTIC, "getElecPercentageValue"), 0, 100);
        s.rangeKm = km(BydDetails.range(num(BydDetails.STATISTIC, "getElecDrivingRangeValue")));
        s.outTempC = BydDetails.in(num(BydDetails.INSTRUMENT, "getOutCarTemperature"), -50, 70);
        s.odoKm = km(BydDetails.in(num(BydDetails.STATISTIC, "getTotalMileageValue"), 0, 2_000_000));
        adas.read(s);
        return snapshot = s;
    }

    /** a última leitura (null antes da primeira) */
    public Snapshot snapshot() { return snapshot; }

    /** Lê o carro a cada periodMs numa thread própria ("EvsByd") até {@link #stop()}. */
    public synchronized void start(final long periodMs) {
        if (poller != null) return;
        poller = new Thread(() -> {
            while (poller == Thread.currentThread()) {
                poll();
                try { Thread.sleep(periodMs); } catch (InterruptedException e) { return; }
            }
        }, "EvsByd");
        poller.setDaemon(true);
        poller.start();
    }

    public synchronized void stop() {
        Thread t = poller;
        poller = null;
        if (t != null) t.interrupt();
    }

    /** As unidades que o carro informa e a do velocímetro em uso. */
    public String unitsReport() {
        return " distância getUnit(1)=" + (int) numArg(BydDetails.INSTRUMENT, "getUnit", 1)
                + " pressão getUnit(2)=" + (int) numArg(BydDetails.INSTRUMENT, "getUnit", 2)
                + " consumo=" + (int) num(BydDetails.STATISTIC, "getTotalElecConPhmUnit")
                + " velocímetro=" + (speedUnitNow == 2 ? "mph" : "km/h");
    }
}
