// Stand-in (test and start class path only, never in the app) for the head unit's BYD car API,
// android.hardware.bydauto: the part every device shares. It holds settable signal values behind
// get(deviceType, featureId), hands a device only to a context that holds its read permission, and
// calls back the registered listeners when a value is set.
package android.hardware.bydauto;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbsBYDAutoDevice {
    public static final String GET_PERMISSION = "android.permission.BYDAUTO_GET";

    private final int type;
    private final Map<Integer, Integer> signals = new ConcurrentHashMap<>();
    private final List<BYDAutoListener> listeners = new CopyOnWriteArrayList<>();

    protected AbsBYDAutoDevice(int type) { this.type = type; }

    /** The device, if the context may read the car. */
    protected static <T> T checked(Context ctx, T device) {
        if (ctx.checkCallingOrSelfPermission(GET_PERMISSION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("needs " + GET_PERMISSION);
        return device;
    }

    public int getDevicetype() { return type; }

    /** The value of a signal (a BYDAutoFeatureIds constant) that the car publishes. */
    public int get(int deviceType, int featureId) {
        Integer v = signals.get(featureId);
        if (deviceType != type || v == null) throw new IllegalArgumentException("no signal " + featureId);
        return v;
    }

    /** The car publishes a signal value: stored and sent to the listeners. */
    public void set(int featureId, int value) {
        signals.put(featureId, value);
        fire(featureId, value, value);
    }

    protected void fire(int subType, double value, int intValue) {
        for (BYDAutoListener l : listeners) l.onDataChanged(new BYDAutoEvent(subType, value, intValue));
    }

    public void registerListener(BYDAutoListener l) { listeners.add(l); }

    public void unregisterListener(BYDAutoListener l) { listeners.remove(l); }
}
