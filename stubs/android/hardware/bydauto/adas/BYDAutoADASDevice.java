// Stand-in (test and start class path only, never in the app) for the BYD car's driver assistance (ADAS) device:
// signals (get/set) and listeners only, as in AbsBYDAutoDevice.
package android.hardware.bydauto.adas;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoADASDevice extends AbsBYDAutoDevice {
    private static final BYDAutoADASDevice INSTANCE = new BYDAutoADASDevice();

    private BYDAutoADASDevice() { super(1012); }

    public static BYDAutoADASDevice getInstance(Context ctx) { return checked(ctx, INSTANCE); }
}
