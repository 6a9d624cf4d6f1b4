// Stand-in (test and start class path only, never in the app) for the BYD car's lights device:
// signals (get/set) and listeners, as in AbsBYDAutoDevice, the daytime running light's level and the interior light (0/1), settable.
package android.hardware.bydauto.light;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoLightDevice extends AbsBYDAutoDevice {
    private static final BYDAutoLightDevice INSTANCE = new BYDAutoLightDevice();

    private BYDAutoLightDevice() { super(1019); }

    public static BYDAutoLightDevice getInstance(Context ctx) { return checked(ctx, INSTANCE); }

    public int daytimeRunningLight;
    public int getDaytimeRunningLight() { return daytimeRunningLight; }
    public void setDaytimeRunningLight(int level) { daytimeRunningLight = level; }
    public int interiorLight;
    public int getInteriorLight() { return interiorLight; }
    public void setInteriorLight(int on) { interiorLight = on; }
}
