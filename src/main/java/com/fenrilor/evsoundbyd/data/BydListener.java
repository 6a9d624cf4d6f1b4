package com.fenrilor.evsoundbyd.data;

import android.os.SystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mecanismo compartilhado de ouvintes por reflexão e através de proxy.
 *
 * <p>Ouvintes são resolvidos a partir dos métodos públicos
 * {@code registerListener(...)} do dispositivo BYD. Os tipos de parâmetro são
 * determinados pela reflexão da classe em execução, não por uma lista fixa.
 *
 * <p>Os eventos são entregues para um {@link Sink}, que permite que cada chamador
 * aplique seu próprio tratamento e formatação.
 */
final class BydListener {

    public interface Sink {
        void event(long monoNs, String method, int sub, double val, int intVal);
    }

    /**
     * Cancela o registro invocando {@code un<Nome>} do framework quando disponível;
     * quando o método de remoção está ausente ou falha, nada acontece.
     */
    public static final class Registration {
        final Class<?> iface;
        private final Object dev;
        private final Object proxy;
        private final Method unregister;

        public Registration(Class<?> iface, Object dev, Object proxy, Method unregister) {
            this.iface = iface;
            this.dev = dev;
            this.proxy = proxy;
            this.unregister = unregister;
        }

        public void cancel() {
            if (unregister == null) return;
            try {
                unregister.invoke(dev, proxy);
            } catch (Throwable ignored) {
            }
        }
    }

    /** Campos de evento reutilizados para cada tipo de objeto notificado; encontrados uma vez e armazenados em cache. */
    public static final class Fields {
        final Field sub;
        final Field dbl;
        final Field flt;
        final Field intv;

        public Fields(Class<?> c) {
            // The m-prefixed name is tried first, then the plain name.
            sub = findField(c, "mDeviceSubType");
            Field d = findField(c, "mDoubleValue");
            dbl = d != null ? d : findField(c, "doubleValue");
            flt = findField(c, "floatValue");
            Field i = findField(c, "mIntValue");
            intv = i != null ? i : findField(c, "intValue");
        }
    }

    private static final ConcurrentHashMap<Class<?>, Fields> FIELDS = new ConcurrentHashMap<>();

    private BydListener() {}

    /**
     * Procura os métodos {@code registerListener}, cria um proxy, registra e anota cada ouvinte.
     * O tratador entrega cada chamada ao {@link Sink} por meio de {@link #deliver}.
     */
    public static List<Registration> registerAll(Class<?> deviceClass, final Object dev,
                                                 final String reason, final StringBuilder sb,
                                                 final Sink sink) {
        List<Registration> out = new ArrayList<>();
        // getMethods also lists public methods inherited from superclasses.
        for (final Method reg : deviceClass.getMethods()) {
            if (!reg.getName().startsWith("registerListener")) continue;
            if (reg.getParameterTypes().length != 1) continue;
            final Class<?> iface = reg.getParameterTypes()[0];
            if (!iface.isInterface()) continue;
            InvocationHandler handler = (proxy, method, args) -> {
                String name = method.getName();
                // Object methods are answered here and not sent to the Sink. Equality is by proxy
                // identity, so the framework can find the same listener again.
                if ("hashCode".equals(name)) return System.identityHashCode(proxy);
                if ("equals".equals(name)) return args != null && args.length == 1 && proxy == args[0];
                if ("toString".equals(name)) return reason;
                // The timestamp is taken on entry, from the clock that keeps counting through deep
                // sleep.
                deliver(sink, SystemClock.elapsedRealtimeNanos(), name, args);
                Class<?> rt = method.getReturnType();
                // Defaults cover primitive return types, because a null returned for a primitive
                // would fail when the proxy unboxes it.
                if (rt == boolean.class) return false;
                if (rt.isPrimitive() && rt != void.class) return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(rt, 1), 0);
                return null;
            };
            try {
                Object listener = Proxy.newProxyInstance(
                        iface.getClassLoader(), new Class[]{iface}, handler);
                reg.invoke(dev, listener);
                if (sb != null) sb.append("#ouvinte: ").append(iface.getName()).append('\n');
                Method un;
                try {
                    // For "registerListener" this looks up "unregisterListener", with the same
                    // interface. When it is missing, cancel() does nothing.
                    un = deviceClass.getMethod("un" + reg.getName(), iface);
                } catch (NoSuchMethodException e) {
                    un = null;
                }
                out.add(new Registration(iface, dev, listener, un));
            } catch (Throwable t) {
                // Reflective calls wrap the framework's exception, so the cause is the one
                // reported.
                Throwable cause = t.getCause() != null ? t.getCause() : t;
                if (sb != null) {
                    sb.append("#ouvinte falhou: ").append(iface.getName())
                            .append(' ').append(cause).append('\n');
                }
            }
        }
        return out;
    }

    public static void deliver(Sink sink, long mono, String name, Object[] args) {
        // Absence markers for the Sink are: sub -1, val NaN, intVal Integer.MIN_VALUE.
        int sub = -1;
        int intVal = Integer.MIN_VALUE;
        double val = Double.NaN;
        if (args == null) {
            sink.event(mono, name, sub, val, intVal);
            return;
        }
        for (Object a : args) {
            // Only the first non-negative Integer argument becomes the subtype. A later
            // mDeviceSubType field still overrides it.
            if (a instanceof Integer && sub < 0) { sub = (Integer) a; continue; }
            if (a instanceof Double) { val = (Double) a; continue; }
            if (a instanceof Float) { val = (double) (Float) a; continue; }
            if (a == null) continue;
            Fields f = FIELDS.get(a.getClass());
            // Two threads may both build Fields for the same class. They are identical, so
            // whichever put lands last makes no difference.
            if (f == null) {
                f = new Fields(a.getClass());
                FIELDS.put(a.getClass(), f);
            }
            Number n;
            if ((n = get(f.sub, a)) != null) sub = n.intValue();
            // A zero double is ignored so that it cannot hide the float value read next.
            if ((n = get(f.dbl, a)) != null && n.doubleValue() != 0) val = n.doubleValue();
            Number flt = get(f.flt, a);
            // The float is used only when no double was found and it is above -100000000.
            if (Double.isNaN(val) && flt != null && flt.doubleValue() > -100000000.0) {
                val = flt.doubleValue();
            }
            if ((n = get(f.intv, a)) != null) intVal = n.intValue();
        }
        sink.event(mono, name, sub, val, intVal);
    }

    /**
     * Null means the field is missing, does not hold a Number, or could not be read.
     */
    private static Number get(Field f, Object state) {
        if (f == null) return null;
        try {
            Object v = f.get(state);
            return v instanceof Number ? (Number) v : null;
        } catch (Throwable t) {
            return null;
        }
    }

    public static int fieldClasses() {
        return FIELDS.size();
    }

    private static Field findField(Class<?> c, String name) {
        // Includes Object and private fields. setAccessible allows reading fields that are not
        // public.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }
}
