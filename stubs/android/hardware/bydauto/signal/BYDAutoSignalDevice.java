// Stand-in (test and start class path only, never in the app) for the BYD car's signal device:
// signals (get/set) and listeners only, as in AbsBYDAutoDevice.
package android.hardware.bydauto.signal;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoSignalDevice extends AbsBYDAutoDevice {
    private static final BYDAutoSignalDevice INSTANCE = new BYDAutoSignalDevice();

    private BYDAutoSignalDevice() { super(1015); }

    public static BYDAutoSignalDevice getInstance(Context ctx) { return checked(ctx, INSTANCE); }
}
