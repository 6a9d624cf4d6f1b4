// Stand-in (test and start class path only, never in the app) for the BYD car's settings device:
// signals (get/set) and listeners, as in AbsBYDAutoDevice, and the stability control (ESC, 1 = on), settable.
package android.hardware.bydauto.setting;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoSettingDevice extends AbsBYDAutoDevice {
    private static final BYDAutoSettingDevice INSTANCE = new BYDAutoSettingDevice();

    private BYDAutoSettingDevice() { super(1018); }

    public static BYDAutoSettingDevice getInstance(Context ctx) { return checked(ctx, INSTANCE); }
    public int escState = 1;
    public int getEscState() { return escState; }
    public void setEscState(int on) { escState = on; }
}
