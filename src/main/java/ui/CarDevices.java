/*
 * Reads and sets the car's devices through reflection. device resolves a device class's static
 * getInstance(Context) once and caches the result, or a marker for its absence, so a missing
 * device is never looked up again. call finds a public method by name and argument count and
 * invokes it. get and set wrap call and turn any failure into -999 or false. getInstance always
 * receives the wrapper context built in the constructor.
 */
package ui;

import android.content.Context;
import android.util.Log;
import com.fenrilor.evsoundbyd.data.BydVehicle;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The car's own devices (android.hardware.bydauto.*, by reflection, as data.BydVehicle reads them) for the home's
 * controls: climate, windows, seats, lights, ESC are read and set here.
 */
public class CarDevices {
    public static final String AC = "android.hardware.bydauto.ac.BYDAutoAcDevice",
            BODYWORK = "android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice",
            LIGHT = "android.hardware.bydauto.light.BYDAutoLightDevice",
            SETTING = "android.hardware.bydauto.setting.BYDAutoSettingDevice";
    /**
     * Stored in place of a missing device because ConcurrentHashMap rejects null values; device
     * turns it back into null.
     */
    static final Object ABSENT = new Object();
    final Context ctx;
    final Map<String, Object> devices = new ConcurrentHashMap<>();

    public CarDevices(Context context) {
        ctx = new BydVehicle.PermissionBypassContext(context);
    }

    Object device(String cls) {
        Object d = devices.get(cls);
        if (d == null) {
            try {
                d = Class.forName(cls).getMethod("getInstance", Context.class).invoke(null, ctx);
            } catch (Throwable e) {
                d = null;
            }
            devices.put(cls, d == null ? ABSENT : d);
        }
        return d == ABSENT ? null : d;
    }

    Object call(String cls, String name, int... args) throws Exception {
        Object d = device(cls);
        // The message names only the simple class, e.g. "sem BYDAutoAcDevice".
        if (d == null) throw new IllegalStateException("sem " + cls.substring(cls.lastIndexOf('.') + 1));
        for (Method m : d.getClass().getMethods()) {
            // Overloads are told apart only by parameter count, so the first public method with
            // that name and arity wins; each int is boxed to Integer, which reflection unboxes for
            // int parameters.
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Object[] a = new Object[args.length];
            for (int i = 0; i < a.length; i++) a[i] = args[i];
            return m.invoke(d, a);
        }
        throw new NoSuchMethodException(name);
    }

    /** getter() or getter(arg) when arg >= 0; -999 when the car does not give it. */
    public int get(String cls, String getter, int arg) {
        try {
            Object v = arg >= 0 ? call(cls, getter, arg) : call(cls, getter);
            // A non-numeric result, including null from a void method, also reads as -999.
            return v instanceof Number ? ((Number) v).intValue() : -999;
        } catch (Throwable e) {
            return -999;
        }
    }

    /** setter(args); false when the car refuses. */
    public boolean set(String cls, String setter, int... args) {
        try {
            call(cls, setter, args);
            return true;
        } catch (Throwable e) {
            // Reflection wraps the device's own exception in an InvocationTargetException, so its
            // cause is logged when there is one.
            Log.w("EvsHome", "comando do carro " + setter + ": " + (e.getCause() != null ? e.getCause() : e));
            return false;
        }
    }
}
