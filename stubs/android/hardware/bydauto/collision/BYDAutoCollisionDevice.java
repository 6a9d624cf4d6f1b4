// Stand-in (test and start class path only, never in the app) for the BYD car's collision device:
// signals (get/set) and listeners only, as in AbsBYDAutoDevice.
package android.hardware.bydauto.collision;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoCollisionDevice extends AbsBYDAutoDevice {
    private static final BYDAutoCollisionDevice INSTANCE = new BYDAutoCollisionDevice();

    private BYDAutoCollisionDevice() { super(1017); }

    public static BYDAutoCollisionDevice getInstance(Context ctx) { return checked(ctx, INSTANCE); }
}
