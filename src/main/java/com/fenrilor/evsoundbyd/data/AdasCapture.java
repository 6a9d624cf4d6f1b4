/*
 * Builds a plain-text diagnostic report of the car's driver-assistance devices while the car is
 * driven. capture() writes a header and shell output, then reads a baseline of numbered signals
 * and reflected getters on a single-thread worker with a 500 ms timeout each. It also registers
 * dynamic proxies on each device's listener methods. Next it polls every baseline getter about
 * every 330 ms and logs only changed values, stamped with elapsed time and speed. The listener
 * proxies append from other threads, so every write to the shared StringBuilder locks on it.
 * Polling ends at the deadline, on requestStop() or at MAX_CHARS; then listeners are unregistered
 * and a filtered logcat window is appended.
 */
package com.fenrilor.evsoundbyd.data;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import l.LocaleStrings;

/**
 * Captura de diagnóstico do ADAS <b>enquanto o carro roda</b>.
 *
 * <p>Mede em <b>dois canais</b>:</p>
 * <ol>
 *   <li><b>Ouvintes:</b> registra os ouvintes de evento de cada device
 *       (adas, radar, instrument…) e loga tudo que dispara, com tempo e argumentos.</li>
 *   <li><b>Getters:</b> amostra, a cada ~0,3&nbsp;s, os {@code get*}/{@code is*} e os
 *       sinais por número, e registra só os que mudaram.</li>
 * </ol>
 */
public final class AdasCapture {

    /**
     * Prepended to every entry of CLASSES and to the speed device name before Class.forName.
     */
    private static final String PACKAGE_PREFIX = "android.hardware.bydauto.";

    /** Devices consultados, relativos a {@link #PACKAGE_PREFIX}. */
    private static final String[] CLASSES = {
            "adas.BYDAutoADASDevice",
            "instrument.BYDAutoInstrumentDevice",
            "radar.BYDAutoRadarDevice",
            "funcnotice.BYDAutoFuncNoticeDevice",
            "signal.BYDAutoSignalDevice",
            "sensor.BYDAutoSensorDevice",
            "collision.BYDAutoCollisionDevice"
    };

    /** Getters que não são lidos. */
    private static final List<String> SKIP = Arrays.asList(
            "getDevicetype", "getType", "getGetPermission", "getSetPermission", "getFeatureList");

    /** Filtro dos nomes de sinais por número que interessam ao ADAS (ver {@link BydFeatures}). */
    private static final Pattern WANT = Pattern.compile(
            "TRAGET|TARGET|FRONT_VEHICLE|FRONT_CAR|LANE|BLIND|LCA|DOW_|RCTA|RCW|FCW|AEB|OBJ"
            + "|TSR|ACC|HEADWAY|TIME_GAP|TJA|ICA|LKA|LDW|CURVATURE|LIMIT|SIGN|ISA|SLIF|TRAFFIC");

    /**
     * Volatile so that a requestStop() call from another thread is seen by the polling loop;
     * capture() clears it on entry.
     */
    private static volatile boolean stop;

    /** Limite de tamanho do relatório. */
    private static final int MAX_CHARS = 3_145_728;

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private AdasCapture() {
    }

    /** Callback de progresso exibido enquanto a captura está em andamento. */
    public interface Progress {
        /** Recebe o texto de status atual. */
        void status(String text);
    }

    /**
     * Roda a captura por até {@code durationMs} (ou até {@link #requestStop()}).
     * Devolve o relatório em texto.
     *
     * @param ctx        contexto
     * @param durationMs quanto tempo medir
     * @param shell      central para os comandos shell do relatório (pode ser {@code null})
     */
    public static String capture(Context ctx, long durationMs, Shell shell, Progress progress) {
        // Cleared so that a stop from a previous run does not end this one at once; a stop
        // requested before capture() starts is therefore lost.
        stop = false;
        // Resolved once; LocaleStrings.pick then chooses among the Portuguese, Spanish and English
        // variants for each status message.
        final String language = LocaleStrings.language(ctx);
        // Passed both to getInstance(Context) and to BydFeatures.find.
        final BydVehicle.PermissionBypassContext carCtx = new BydVehicle.PermissionBypassContext(ctx);
        final StringBuilder out = new StringBuilder();
        // Monotonic time; every t= value in the report is seconds since this point, unlike
        // logcat's wall-clock stamps.
        final long start = SystemClock.elapsedRealtime();

        out.append("# EvSound — captura do ADAS dirigindo\n")
           .append("# ").append(new Date())
           .append(" (t=0 aqui; o logcat no fim usa a hora do relógio)\n")
           .append("# ").append(Build.MANUFACTURER).append(' ')
           .append(Build.MODEL).append(" | ").append(Build.DISPLAY)
           .append(" | Android ").append(Build.VERSION.RELEASE).append('\n')
           .append("# linhas: t=segundos v=km/h  getter: antes -> depois  |  ev = evento de um device\n");

        // progress is called without a null check here and in the loop, so it must not be null.
        progress.status(LocaleStrings.pick(language, "Preparando a captura do ADAS…", "Preparando la captura del ADAS…", "Preparing the ADAS capture…"));

        // contexto do sistema: serviços e pacotes
        shellSection(shell, out, "serviços do sistema",
                "service list | grep -i -E 'adas|auto|cluster|radar|vehicle|car|byd|camera|avm|pano|spi'");
        // With a null shell, shellSection writes a placeholder instead of output.
        shellSection(shell, out, "pacotes",
                "pm list packages | grep -i -E 'adas|cluster|byd|xdja|radar|avm|pano|instrument'");

        final List<Getter> getters = new ArrayList<>();
        // Each entry is {unregister Method, device instance, proxy}, the exact shape the
        // unregister loop invokes.
        final List<Object[]> listeners = new ArrayList<>(); // [unregister, instância, proxy]

        // leituras com tempo limite rodam numa thread à parte, trocada quando trava
        ExecutorService worker = Executors.newSingleThreadExecutor();

        // velocidade atual, anotada em cada mudança
        Object speedDevice = null;
        // If the speed device or its method cannot be found, these stay null and speedText writes
        // "?".
        Method getSpeed = null;
        try {
            speedDevice = instance(Class.forName(PACKAGE_PREFIX + "speed.BYDAutoSpeedDevice"), carCtx);
            getSpeed = speedDevice.getClass().getDeclaredMethod("getCurrentSpeed");
            getSpeed.setAccessible(true);
        } catch (Throwable ignored) {
        }

        // Any failure during baseline setup shuts the worker thread down before the exception
        // propagates.
        try {
            // nomes das constantes int de cada grupo de sinais
            out.append("\n## nomes de todos os sinais por número\n");
            // For each group, writes its static int field names with a count, for example "[Group
            // 3] A B C"; n++ == 0 avoids a leading space.
            for (Class<?> c : BydFeatures.groups()) {
                StringBuilder names = new StringBuilder();
                int n = 0;
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
                        names.append(n++ == 0 ? "" : " ").append(f.getName());
                    }
                }
                out.append('[').append(c.getSimpleName()).append(' ').append(n).append("] ")
                   .append(names).append('\n');
            }

            // linha de base dos sinais por número
            out.append("\n## linha de base\n");
            // Returns only the features whose names match WANT; each one that reads in time
            // becomes a polled getter.
            List<BydFeatures.Feature> ids = BydFeatures.find(carCtx, "Adas", WANT, 2500);
            out.append("[ids] ").append(ids.size()).append(" sinais por número\n");
            for (BydFeatures.Feature f : ids) {
                // The key is the name plus the id in hex, so id 255 gives "NAME#ff"; method null
                // and arg -1 are unused because read() handles a Feature itself.
                Getter g = new Getter(f.name + String.format(Locale.US, "#%x", f.id), f, null, -1);
                try {
                    // A read that takes more than 500 ms is not added to getters and so is never
                    // polled. Its worker is abandoned with shutdownNow and replaced, so later
                    // reads do not queue behind a stuck call.
                    Future<Object> ov = worker.submit(g::read);
                    g.last = show(ov.get(500, TimeUnit.MILLISECONDS));
                    out.append(g.key).append(" = ").append(g.last).append('\n');
                    getters.add(g);
                } catch (TimeoutException ignored) {
                    worker.shutdownNow();
                    worker = Executors.newSingleThreadExecutor();
                } catch (Throwable ignored) {
                }
            }

            // A device class that is missing, or whose getInstance fails or returns null, is
            // skipped.
            for (String c : CLASSES) {
                Class<?> clazz;
                Object inst;
                try {
                    clazz = Class.forName(PACKAGE_PREFIX + c);
                    inst = instance(clazz, carCtx);
                } catch (Throwable ignored) {
                    // device ausente neste firmware
                    continue;
                }
                if (inst == null) continue;

                // "BYDAutoRadarDevice" becomes "Radar"; the tag prefixes the getter keys and event
                // lines.
                String tag = clazz.getSimpleName().replace("BYDAuto", "").replace("Device", "");
                // The listeners registered for earlier devices append to out from their own
                // threads, so the appends here lock on out as theirs do.
                synchronized (out) {
                    out.append("[").append(tag).append("]\n");

                    // 1) ouvintes de evento
                    listeners.addAll(listen(inst, tag, out, start));
                }

                // 2) getters amplos
                List<Method> ms = new ArrayList<>(Arrays.asList(clazz.getMethods()));
                // getMethods returns no fixed order, so sorting keeps the report order stable
                // between runs.
                ms.sort(AdasCapture::compareByName);
                for (Method mm : ms) {
                    String mn = mm.getName();
                    if (Modifier.isStatic(mm.getModifiers())) continue;
                    if (mm.getDeclaringClass() == Object.class) continue;
                    if (SKIP.contains(mn)) continue;
                    if (!mn.startsWith("get") && !mn.startsWith("is")) continue;

                    Class<?>[] pt = mm.getParameterTypes();
                    boolean id = pt.length == 1 && pt[0] == int.class;
                    if (pt.length != 0 && !id) continue;
                    if (!simple(mm.getReturnType())) continue;

                    mm.setAccessible(true);
                    // An int-argument getter is tried with indices 0 to 8, which is nine reads. A
                    // no-argument getter runs one pass with idx -1, which Getter.read treats as
                    // "call without an argument".
                    for (int idx = id ? 0 : -1; idx <= (id ? 8 : -1); idx++) {
                        Getter g = new Getter(tag + "." + mn + (id ? "(" + idx + ")" : ""),
                                inst, mm, idx);
                        try {
                            Future<Object> f = worker.submit(g::read);
                            Object v = f.get(500, TimeUnit.MILLISECONDS);
                            g.last = show(v);
                            if (id && "-2147482645".equals(g.last)) continue; // ignora o valor sentinela
                            synchronized (out) {
                                out.append(g.key).append(" = ").append(g.last).append('\n');
                            }
                            getters.add(g);
                        } catch (TimeoutException te) {
                            // Same recovery as for the numbered signals: drop the stuck thread and
                            // continue on a new one.
                            worker.shutdownNow();
                            worker = Executors.newSingleThreadExecutor();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        } catch (Throwable t) {
            worker.shutdownNow();
            throw t;
        }
        // From here on, polling runs on the calling thread with no timeout.
        worker.shutdownNow();

        synchronized (out) {
            out.append("\n## mudanças (").append(getters.size()).append(" getters, ")
               .append(listeners.size()).append(" ouvintes)\n");
        }
        // The deadline counts from start, so setup time uses part of durationMs. With 60000 ms and
        // 8 s of setup, about 52 s of polling remain.
        long deadline = start + durationMs;
        long lastStatus = 0;
        int changes = 0;

        // The size limit is checked once per pass, so the changes written during one pass can run
        // past MAX_CHARS.
        while (!stop && SystemClock.elapsedRealtime() < deadline
                && out.length() < MAX_CHARS) {
            long t0 = SystemClock.elapsedRealtime();
            // Read once per pass and stamped on every change line from that pass.
            String speed = speedText(speedDevice, getSpeed);

            for (Getter g : getters) {
                String v;
                try {
                    // A failing read skips the getter for this pass only; its last value is kept.
                    v = show(g.read());
                } catch (Throwable ignored) {
                    continue;
                }
                // The comparison is on the strings from show(), so a float change smaller than the
                // third decimal is not logged.
                if (!v.equals(g.last)) {
                    synchronized (out) {
                        out.append(String.format(Locale.US, "t=%.1f v=%s  ", (t0 - start) / 1000.0, speed))
                           .append(g.key).append(": ").append(g.last).append(" -> ").append(v).append('\n');
                    }
                    g.last = v;
                    changes++;
                }
            }

            // Reports at most about once per second; because lastStatus starts at 0, the first
            // pass reports.
            if (t0 - lastStatus > 1000) {
                // Whole seconds shown as m:ss, so 125 s left prints "2:05".
                long left = Math.max(0, (deadline - t0) / 1000);
                progress.status(LocaleStrings.pick(language, "Gravando o ADAS: ", "Grabando el ADAS: ", "Recording ADAS: ")
                        + changes + LocaleStrings.pick(language, " mudanças, faltam ", " cambios, faltan ", " changes, ")
                        + (left / 60) + ":" + String.format(Locale.US, "%02d", left % 60)
                        + LocaleStrings.pick(language, ". Toque de novo para parar.", ". Toca de nuevo para detener.", " left. Tap again to stop."));
                lastStatus = t0;
            }

            // Pads each pass to 330 ms. Reads that took 100 ms leave a 230 ms sleep; reads over
            // 330 ms start the next pass at once.
            long ms = 330 - (SystemClock.elapsedRealtime() - t0);
            if (ms > 0) SystemClock.sleep(ms);
        }

        // desregistra os ouvintes
        for (Object[] l : listeners) {
            // Calls unregister(proxy) on the device; failures are ignored so that the remaining
            // listeners still get unregistered.
            try {
                ((Method) l[0]).invoke(l[1], l[2]);
            } catch (Throwable ignored) {
            }
        }

        synchronized (out) {
            out.append(String.format(Locale.US, "\n# fim em t=%.1f, %d mudanças\n",
                    (SystemClock.elapsedRealtime() - start) / 1000.0, changes));
        }

        // logcat do período da captura, com 30 s de folga
        progress.status(LocaleStrings.pick(language, "Juntando o logcat…", "Juntando el logcat…", "Collecting logcat…"));
        // The capture length plus 30 s. A 90 s capture looks back 120 s from now.
        long winSec = (SystemClock.elapsedRealtime() - start) / 1000 + 30;
        // The milliseconds are written as a literal ".000", in logcat's -T time format.
        DateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss.000", Locale.US);
        String since = df.format(new Date(System.currentTimeMillis() - winSec * 1000));
        // Appended whatever the report size, capped at the last 4000 matching lines.
        shellSection(shell, out, "logcat do período",
                "logcat -d -v time -T '" + since + "' 2>/dev/null"
                + " | grep -i -E 'adas|frontcar|front_car|target|radar|lane|bsd|ldw|lka|tja|ica|acc_|spi|cluster|obj' | tail -n 4000");

        // Read under the same lock the listener proxies use, in case a callback arrives late.
        synchronized (out) {
            return out.toString();
        }
    }

    /**
     * Only the polling loop checks the flag, once per pass, so a stop takes effect within about
     * one pass; setup runs to completion.
     */
    public static void requestStop() {
        stop = true;
    }

    // ---- ouvintes de evento -------------------------------------------------

    private static List<Object[]> listen(Object inst, String tag, StringBuilder out, long start) {
        // Callers hold the lock on out, so the unlocked appends in this method are still
        // serialized with the proxies. Every public method whose name contains "listener" or
        // "callback" is logged with its parameter structure. Only register* methods with a single
        // interface parameter get a proxy.
        List<Object[]> regs = new ArrayList<>();
        for (Method m : inst.getClass().getMethods()) {
            String n = m.getName();
            if (!n.toLowerCase(Locale.US).contains("listener")
                    && !n.toLowerCase(Locale.US).contains("callback")) continue;
            Class<?>[] pt = m.getParameterTypes();
            out.append("#ouvinte ").append(n).append('(').append(types(pt)).append(")\n");
            // mostra a estrutura dos tipos de parâmetro
            for (Class<?> p : pt) describe(p, out, 0);

            if (!n.startsWith("register") || pt.length != 1 || !pt[0].isInterface()) continue;
            Class<?> iface = pt[0];
            // Answers hashCode, equals and toString by identity itself, so the device can keep the
            // proxy in hash-based collections; every other call is logged as an event.
            InvocationHandler h = (proxy, pm, args) -> {
                String mn = pm.getName();
                if ("hashCode".equals(mn)) return System.identityHashCode(proxy);
                if ("equals".equals(mn)) return args != null && args.length == 1 && proxy == args[0];
                if ("toString".equals(mn)) return "EvSoundAdasCapture";

                StringBuilder line = new StringBuilder();
                if (args != null) {
                    for (Object a : args) {
                        if (line.length() > 0) line.append(", ");
                        // Each argument is expanded with deep(), up to two levels of fields.
                        line.append(deep(a, 0));
                    }
                }
                synchronized (out) {
                    // Past MAX_CHARS, events are dropped, but the callback still returns normally.
                    if (out.length() < MAX_CHARS) {
                        out.append(String.format(Locale.US, "t=%.1f ev %s.%s(%s)\n",
                                (SystemClock.elapsedRealtime() - start) / 1000.0, tag, mn, line));
                    }
                }
                // A proxy method with a primitive return type cannot return null, so boolean
                // events get false and other primitives a zero of their own type.
                Class<?> rt = pm.getReturnType();
                if (rt == boolean.class) return Boolean.FALSE;
                if (rt.isPrimitive() && rt != void.class) return Array.get(Array.newInstance(rt, 1), 0);
                return null;
            };
            try {
                // Defined in the interface's own class loader, so the device accepts it as that
                // interface type.
                Object proxy = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, h);
                m.setAccessible(true);
                Object reg = m.invoke(inst, proxy);
                out.append("#ouvinte registrado: ").append(iface.getName())
                   .append(" -> ").append(show(reg)).append('\n');
                Method un;
                try {
                    // registerFooListener pairs with a public unregisterFooListener taking the
                    // same interface. Without that method the entry is not kept, so the listener
                    // is never unregistered.
                    un = inst.getClass().getMethod("un" + n, iface);
                } catch (NoSuchMethodException e) {
                    un = null;
                }
                if (un != null) {
                    regs.add(new Object[]{un, inst, proxy});
                }
            } catch (Throwable t) {
                // Reflection wraps the device's exception in InvocationTargetException, so the
                // cause is shown when there is one.
                Throwable c = t.getCause() != null ? t.getCause() : t;
                out.append("#ouvinte falhou: ").append(c.getClass().getSimpleName())
                   .append(' ').append(c.getMessage()).append('\n');
            }
        }
        return regs;
    }

    /** Mostra os campos do objeto, descendo até dois níveis. */
    private static String deep(Object o, int depth) {
        if (o == null || simple(o.getClass())) return show(o);
        if (depth > 1) return o.getClass().getSimpleName();
        StringBuilder s = new StringBuilder(o.getClass().getSimpleName()).append('{');
        Class<?> c = o.getClass();
        int n = 0;
        while (c != null && c != Object.class && n < 12) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || n >= 12) continue;
                try {
                    f.setAccessible(true);
                } catch (Throwable ignored) {
                    continue;
                }
                try {
                    if (n > 0) s.append(", ");
                    s.append(f.getName()).append('=').append(deep(f.get(o), depth + 1));
                } catch (Throwable ignored) {
                }
                n++;
            }
            c = c.getSuperclass();
        }
        return s.append('}').toString();
    }

    /** Lista a estrutura de um tipo, descendo nos tipos de parâmetro, na superclasse e nas interfaces. */
    private static void describe(Class<?> t, StringBuilder out, int depth) {
        // Recursion stops at primitives, arrays, java.* types and depth 3. There is no visited
        // set, so a type reached by two paths is printed twice.
        if (t.isPrimitive() || t.isArray() || t.getName().startsWith("java.")) return;
        if (depth > 2) return;
        out.append("#  ").append(Modifier.isAbstract(t.getModifiers()) ? "abstract " : "")
           .append(t.isInterface() ? "interface " : "class ").append(t.getName());
        if (t.getSuperclass() != null && t.getSuperclass() != Object.class) {
            out.append(" extends ").append(t.getSuperclass().getName());
        }
        for (Class<?> i : t.getInterfaces()) out.append(" implements ").append(i.getName());
        out.append('\n');
        for (Method m : t.getDeclaredMethods()) {
            out.append("#    ").append(Modifier.isAbstract(m.getModifiers()) ? "abstract " : "")
               .append(m.getReturnType().getSimpleName()).append(' ')
               .append(m.getName()).append('(').append(types(m.getParameterTypes())).append(")\n");
        }
        for (Method m : t.getDeclaredMethods()) {
            for (Class<?> p : m.getParameterTypes()) {
                // Descends only into android.hardware parameter types other than the type itself,
                // which avoids direct self-recursion.
                if (p.getName().startsWith("android.hardware") && p != t) describe(p, out, depth + 1);
            }
        }
        if (t.getSuperclass() != null) describe(t.getSuperclass(), out, depth + 1);
        for (Class<?> i : t.getInterfaces()) describe(i, out, depth + 1);
    }

    // ---- utilidades ---------------------------------------------------------

    /**
     * Um valor amostrado: chave, origem (sinal por número ou método com argumento
     * opcional) e o último valor lido.
     */
    public static final class Getter {
        /**
         * Printed as the line label in the baseline and on change lines.
         */
        final String key;
        /**
         * Either a BydFeatures.Feature or a device instance; read() picks its path by this type.
         */
        final Object inst;
        final Method method;
        /**
         * -1 means call the method with no argument; 0 to 8 are passed as the int argument.
         */
        final int arg;
        /**
         * The string form from show() of the latest value; capture() updates it after each change
         * so the next comparison is against it.
         */
        String last;

        public Getter(String key, Object inst, Method method, int arg) {
            this.key = key;
            this.inst = inst;
            this.method = method;
            this.arg = arg;
        }

        /**
         * A Feature reads itself and ignores method and arg; otherwise the reflected method is
         * invoked with or without arg.
         */
        public Object read() throws IllegalAccessException, InvocationTargetException {
            if (inst instanceof BydFeatures.Feature) {
                return ((BydFeatures.Feature) inst).read();
            }
            return arg < 0 ? method.invoke(inst) : method.invoke(inst, arg);
        }
    }

    /** Instância via getInstance(Context) ou, na falta, getInstance(). */
    private static Object instance(Class<?> c, Context ctx) {
        // Returns null if both getInstance forms fail or if one returns null; the static call uses
        // a null receiver.
        try {
            Method gi = c.getDeclaredMethod("getInstance", Context.class);
            gi.setAccessible(true);
            return gi.invoke(null, ctx);
        } catch (Throwable t1) {
            try {
                Method gi2 = c.getDeclaredMethod("getInstance");
                gi2.setAccessible(true);
                return gi2.invoke(null);
            } catch (Throwable t2) {
                return null;
            }
        }
    }

    /**
     * Primitive arrays print their elements; Float and Double are rounded to three decimals, so
     * 12.34567f prints "12.346".
     */
    private static String show(Object v) {
        if (v == null) return "null";
        if (v instanceof int[]) return Arrays.toString((int[]) v);
        if (v instanceof float[]) return Arrays.toString((float[]) v);
        if (v instanceof double[]) return Arrays.toString((double[]) v);
        if (v instanceof long[]) return Arrays.toString((long[]) v);
        if (v instanceof byte[]) return Arrays.toString((byte[]) v);
        if (v instanceof boolean[]) return Arrays.toString((boolean[]) v);
        if (v instanceof Float || v instanceof Double)
            return String.format(Locale.US, "%.3f", ((Number) v).doubleValue());
        return String.valueOf(v);
    }

    /**
     * Primitives except void, String, Number subtypes, Boolean and arrays of primitives count as
     * simple; these are printed directly rather than walked field by field.
     */
    private static boolean simple(Class<?> t) {
        return ((t.isPrimitive() && t != void.class) || t == String.class
                || Number.class.isAssignableFrom(t) || t == Boolean.class
                || (t.isArray() && t.getComponentType().isPrimitive()));
    }

    /**
     * Fully qualified names separated by commas, for example "int, java.lang.String".
     */
    private static String types(Class<?>[] pt) {
        StringBuilder s = new StringBuilder();
        for (Class<?> p : pt) {
            if (s.length() > 0) s.append(", ");
            s.append(p.getName());
        }
        return s.toString();
    }

    /**
     * Rounded to whole km/h, so 57.6 prints "58"; any failure, including a non-Number result,
     * gives "?".
     */
    private static String speedText(Object speedDevice, Method getSpeed) {
        if (speedDevice == null || getSpeed == null) return "?";
        try {
            return String.format(Locale.US, "%.0f", ((Number) getSpeed.invoke(speedDevice)).doubleValue());
        } catch (Throwable ignored) {
            return "?";
        }
    }

    /** Executa um comando shell na central e devolve a saída. */
    public interface Shell {
        /**
         * May return null, which shellSection prints as an empty section.
         */
        String run(String cmd) throws IOException;
    }

    /**
     * With no shell, or when run throws, a placeholder is written in place of the output; real
     * output is trimmed.
     */
    private static void shellSection(Shell shell, StringBuilder out, String title, String cmd) {
        String s;
        try {
            s = shell == null ? "(depuração da central não autorizada)" : shell.run(cmd);
        } catch (Throwable t) {
            s = "(sem depuração da central: " + t.getClass().getSimpleName() + ")";
        }
        synchronized (out) {
            out.append("\n## ").append(title).append('\n').append(s == null ? "" : s.trim()).append('\n');
        }
    }

    /** Ordena métodos pelo nome. */
    public static int compareByName(Method a, Method b) {
        // Overloads with the same name compare equal, and List.sort is stable, so they keep their
        // getMethods order.
        return a.getName().compareTo(b.getName());
    }

}
