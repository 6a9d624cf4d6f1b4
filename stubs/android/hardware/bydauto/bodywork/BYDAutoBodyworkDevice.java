// Stand-in (test and start class path only, never in the app) for the BYD car's bodywork (battery capacity) device:
// settable values behind its getters; see AbsBYDAutoDevice.
package android.hardware.bydauto.bodywork;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoBodyworkDevice extends AbsBYDAutoDevice {
    private static final BYDAutoBodyworkDevice INSTANCE = new BYDAutoBodyworkDevice();

    private BYDAutoBodyworkDevice() { super(1004); }

    public static BYDAutoBodyworkDevice getInstance(Context ctx) { return checked(ctx, INSTANCE); }

    public double batteryCapacity;
    public double getBatteryCapacity() { return batteryCapacity; }
}
