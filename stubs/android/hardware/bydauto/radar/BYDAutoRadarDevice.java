// Stand-in (test and start class path only, never in the app) for the BYD car's parking radar device:
// signals (get/set) and listeners only, as in AbsBYDAutoDevice.
package android.hardware.bydauto.radar;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoRadarDevice extends AbsBYDAutoDevice {
    private static final BYDAutoRadarDevice INSTANCE = new BYDAutoRadarDevice();

    private BYDAutoRadarDevice() { super(1013); }

    public static BYDAutoRadarDevice getInstance(Context ctx) { return checked(ctx, INSTANCE); }
}
