// Stand-in (test and start class path only, never in the app) for the BYD car's settings device:
// signals (get/set) and listeners only, as in AbsBYDAutoDevice.
package android.hardware.bydauto.setting;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoSettingDevice extends AbsBYDAutoDevice {
    private static final BYDAutoSettingDevice INSTANCE = new BYDAutoSettingDevice();

    private BYDAutoSettingDevice() { super(1018); }

    public static BYDAutoSettingDevice getInstance(Context ctx) { return checked(ctx, INSTANCE); }
}
