// Stand-in (test and start class path only, never in the app) for the BYD car's energy (energy flow state, pack signals) device:
// settable values behind its getters; see AbsBYDAutoDevice.
package android.hardware.bydauto.energy;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoEnergyDevice extends AbsBYDAutoDevice {
    private static final BYDAutoEnergyDevice INSTANCE = new BYDAutoEnergyDevice();

    private BYDAutoEnergyDevice() { super(1005); }

    public static BYDAutoEnergyDevice getInstance(Context ctx) { return checked(ctx, INSTANCE); }

    public int energyState;
    public int getEnergyState() { return energyState; }
}
