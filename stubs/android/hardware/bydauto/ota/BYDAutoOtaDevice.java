// Stand-in (test and start class path only, never in the app) for the BYD car's update (12 V battery voltage) device:
// settable values behind its getters; see AbsBYDAutoDevice.
package android.hardware.bydauto.ota;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoOtaDevice extends AbsBYDAutoDevice {
    private static final BYDAutoOtaDevice INSTANCE = new BYDAutoOtaDevice();

    private BYDAutoOtaDevice() { super(1003); }

    public static BYDAutoOtaDevice getInstance(Context ctx) { return checked(ctx, INSTANCE); }

    public double batteryPowerVoltage;
    public double getBatteryPowerVoltage() { return batteryPowerVoltage; }
}
