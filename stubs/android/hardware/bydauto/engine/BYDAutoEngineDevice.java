// Stand-in (test and start class path only, never in the app) for the BYD car's drive motor (power in kW, negative when regenerating) device:
// settable values behind its getters; see AbsBYDAutoDevice.
package android.hardware.bydauto.engine;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoEngineDevice extends AbsBYDAutoDevice {
    private static final BYDAutoEngineDevice INSTANCE = new BYDAutoEngineDevice();

    private BYDAutoEngineDevice() { super(1021); }

    public static BYDAutoEngineDevice getInstance(Context ctx) { return checked(ctx, INSTANCE); }

    public double enginePower;
    public double getEnginePower() { return enginePower; }
}
