// Stand-in (test and start class path only, never in the app) for the BYD car's function notices device:
// signals (get/set) and listeners only, as in AbsBYDAutoDevice.
package android.hardware.bydauto.funcnotice;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoFuncNoticeDevice extends AbsBYDAutoDevice {
    private static final BYDAutoFuncNoticeDevice INSTANCE = new BYDAutoFuncNoticeDevice();

    private BYDAutoFuncNoticeDevice() { super(1014); }

    public static BYDAutoFuncNoticeDevice getInstance(Context ctx) { return checked(ctx, INSTANCE); }
}
