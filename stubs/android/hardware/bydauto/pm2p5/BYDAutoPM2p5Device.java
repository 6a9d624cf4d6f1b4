// Stand-in (test and start class path only, never in the app) for the BYD car's cabin air quality (PM2.5 inside, outside) device:
// settable values behind its getters; see AbsBYDAutoDevice.
package android.hardware.bydauto.pm2p5;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoPM2p5Device extends AbsBYDAutoDevice {
    private static final BYDAutoPM2p5Device INSTANCE = new BYDAutoPM2p5Device();

    private BYDAutoPM2p5Device() { super(1010); }

    public static BYDAutoPM2p5Device getInstance(Context ctx) { return checked(ctx, INSTANCE); }

    public int[] pm2p5Value = new int[2];
    public int[] getPM2p5Value() { return pm2p5Value.clone(); }
}
