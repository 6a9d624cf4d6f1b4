/*
 * Finds BYD feature constants by reflection. groups() loads the first ID holder class that has
 * nested classes and returns those classes. For each group, find() gets a device object through
 * its static getInstance, an int get(int,int) method, and a positive device type. It then wraps
 * the group's matching static int fields as Feature objects. Each Feature keeps the device and
 * method, so read() can query its live value later.
 */
package com.fenrilor.evsoundbyd.data;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Resolve, em tempo de execução e por reflexão, IDs de funcionalidade BYD
 * que existem no aparelho.
 */
public final class BydFeatures {

    private static final String PACKAGE_PREFIX = "android.hardware.bydauto.";
    /**
     * Tried in this order: the second holder is only loaded when the first is missing or declares
     * no nested classes.
     */
    private static final String[] IDS = {
            PACKAGE_PREFIX + "BYDAutoFeatureIds",
            "android.hardware.BYDAutoFeatureIds",
    };

    /** Uma constante BYD que pode ser lida para um dispositivo/device-type exibível. */
    public static final class Feature {
        public final String name;
        public final int id;
        public final int dev;
        /**
         * The device instance and its get method are stored with the constant, so read() needs no
         * new reflection lookup.
         */
        final Object inst;
        final Method get;

        public Feature(String name, int id, int dev, Object inst, Method get) {
            this.name = name;
            this.id = id;
            this.dev = dev;
            this.inst = inst;
            this.get = get;
        }

        /** Valor bruto atual da feature; -10011 quando a leitura falha. */
        public int read() {
            try {
                // The argument order is device type, then feature id, matching the get(int,int)
                // signature that rawGet accepts.
                Object r = get.invoke(inst, dev, id);
                return r instanceof Number ? ((Number) r).intValue() : -10011;
            } catch (Throwable t) {
                return -10011;
            }
        }
    }

    private BydFeatures() {}

    private static Object device(String group, Context ctx) {
        String lower = group.toLowerCase(Locale.US);
        // For group "Engine", the names tried are
        // android.hardware.bydauto.engine.BYDAutoEngineDevice and then
        // android.hardware.bydauto.engine.BYDAutoENGINEDevice.
        String[] candidates = {
                PACKAGE_PREFIX + lower + ".BYDAuto" + group + "Device",
                PACKAGE_PREFIX + lower + ".BYDAuto" + group.toUpperCase(Locale.US) + "Device",
        };
        for (String name : candidates) {
            try {
                Class<?> clazz = Class.forName(name);
                try {
                    // getInstance(Context) is preferred; a no-arg getInstance is the fallback. Any
                    // other failure moves on to the next candidate name.
                    Method m = clazz.getDeclaredMethod("getInstance", Context.class);
                    m.setAccessible(true);
                    return m.invoke(null, ctx);
                } catch (NoSuchMethodException ignored) {
                    Method m = clazz.getDeclaredMethod("getInstance");
                    m.setAccessible(true);
                    return m.invoke(null);
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static int devType(Object device) {
        try {
            // On failure this returns -1, and find() skips any group whose type is not positive.
            return ((Number) device.getClass().getMethod("getDevicetype").invoke(device)).intValue();
        } catch (Throwable t) {
            return -1;
        }
    }

    private static Method rawGet(Class<?> c) {
        // Walks up the superclasses, stopping before Object, and accepts only a declared
        // get(int,int) that returns int.
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            try {
                Method m = k.getDeclaredMethod("get", int.class, int.class);
                if (m.getReturnType() == int.class) {
                    m.setAccessible(true);
                    return m;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /** Grupos de constantes por device-type (classes aninhadas da classe de IDs). */
    public static List<Class<?>> groups() {
        List<Class<?>> out = new ArrayList<>();
        for (String holder : IDS) {
            try {
                Class<?> h = Class.forName(holder);
                for (Class<?> g : h.getDeclaredClasses()) out.add(g);
                // Checking the shared list means the first holder that yields nested classes ends
                // the search.
                if (!out.isEmpty()) return out;
            } catch (Throwable ignored) {
            }
        }
        return out;
    }

    /**
     * Percorre as constantes. No grupo cujo nome é igual a {@code groupFilter}, inclui todas
     * as constantes; nos demais, aplica a busca por {@code nameRe}. Para ao atingir {@code limit}.
     */
    public static List<Feature> find(Context ctx, String groupFilter,
                                     final Pattern nameRe, final int limit) {
        List<Feature> out = new ArrayList<>();
        for (Class<?> group : groups()) {
            String groupName = group.getSimpleName();
            // The comparison ignores case, and a null groupFilter never matches, so every group
            // then relies on nameRe.
            boolean fullGroup = groupName.equalsIgnoreCase(groupFilter);
            Object inst = device(groupName, ctx);
            if (inst == null) continue;
            Method get = rawGet(inst.getClass());
            int dev = devType(inst);
            if (get == null || dev <= 0) continue;
            for (Field f : group.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) continue;
                if (f.getType() != int.class) continue;
                // Outside the full group, a null nameRe excludes every field. Otherwise find()
                // matches any part of the field name, not the whole name.
                if (!fullGroup && (nameRe == null || !nameRe.matcher(f.getName()).find())) continue;
                try {
                    f.setAccessible(true);
                    out.add(new Feature(groupName + "." + f.getName(), f.getInt(null), dev, inst, get));
                } catch (Throwable ignored) {
                }
                // The limit is checked after every qualifying field, even when reading its value
                // threw and nothing was added.
                if (out.size() >= limit) return out;
            }
        }
        return out;
    }
}
