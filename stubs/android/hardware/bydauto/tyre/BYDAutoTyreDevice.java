// Stand-in (test and start class path only, never in the app) for the BYD car's tyre (pressure and state per wheel 1..4) device:
// settable values behind its getters; see AbsBYDAutoDevice.
package android.hardware.bydauto.tyre;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoTyreDevice extends AbsBYDAutoDevice {
    private static final BYDAutoTyreDevice INSTANCE = new BYDAutoTyreDevice();

    private BYDAutoTyreDevice() { super(1007); }

    public static BYDAutoTyreDevice getInstance(Context ctx) { return checked(ctx, INSTANCE); }

    public int[] tyrePressureValue = new int[5];
    public int getTyrePressureValue(int i) { return tyrePressureValue[i]; }
    public int[] tyrePressureState = new int[5];
    public int getTyrePressureState(int i) { return tyrePressureState[i]; }
}
