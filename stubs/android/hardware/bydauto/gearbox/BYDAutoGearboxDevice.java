// Stand-in (test and start class path only, never in the app) for the BYD car's gearbox (gear: 1 R, 2 N, 3 P, 4 D) device:
// settable values behind its getters; see AbsBYDAutoDevice.
package android.hardware.bydauto.gearbox;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoGearboxDevice extends AbsBYDAutoDevice {
    private static final BYDAutoGearboxDevice INSTANCE = new BYDAutoGearboxDevice();

    private BYDAutoGearboxDevice() { super(1020); }

    public static BYDAutoGearboxDevice getInstance(Context ctx) { return checked(ctx, INSTANCE); }

    public int gearboxAutoModeType;
    public int getGearboxAutoModeType() { return gearboxAutoModeType; }
}
