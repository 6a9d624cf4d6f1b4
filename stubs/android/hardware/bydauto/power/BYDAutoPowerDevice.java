// Stand-in (test and start class path only, never in the app) for the BYD car's power (battery energy left) device:
// settable values behind its getters; see AbsBYDAutoDevice.
package android.hardware.bydauto.power;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoPowerDevice extends AbsBYDAutoDevice {
    private static final BYDAutoPowerDevice INSTANCE = new BYDAutoPowerDevice();

    private BYDAutoPowerDevice() { super(1002); }

    public static BYDAutoPowerDevice getInstance(Context ctx) { return checked(ctx, INSTANCE); }

    public double batteryRemainPowerEV;
    public double getBatteryRemainPowerEV() { return batteryRemainPowerEV; }
}
