// Stand-in (test and start class path only, never in the app) for the BYD car's sensor device:
// signals (get/set) and listeners only, as in AbsBYDAutoDevice.
package android.hardware.bydauto.sensor;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoSensorDevice extends AbsBYDAutoDevice {
    private static final BYDAutoSensorDevice INSTANCE = new BYDAutoSensorDevice();

    private BYDAutoSensorDevice() { super(1016); }

    public static BYDAutoSensorDevice getInstance(Context ctx) { return checked(ctx, INSTANCE); }
}
