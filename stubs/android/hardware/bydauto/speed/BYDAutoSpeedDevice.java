// Stand-in (test and start class path only, never in the app) for the BYD car's speed device: a
// settable speed (km/h) that its listeners hear about on each change; see AbsBYDAutoDevice.
package android.hardware.bydauto.speed;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoSpeedDevice extends AbsBYDAutoDevice {
    /** The sub-type of the speed events. */
    public static final int SPEED = 1;
    private static final BYDAutoSpeedDevice INSTANCE = new BYDAutoSpeedDevice();
    private volatile double currentSpeed;

    private BYDAutoSpeedDevice() { super(1011); }

    public static BYDAutoSpeedDevice getInstance(Context ctx) { return checked(ctx, INSTANCE); }

    public double getCurrentSpeed() { return currentSpeed; }

    /** The car's speed changes. */
    public void setCurrentSpeed(double kmh) {
        currentSpeed = kmh;
        fire(SPEED, kmh, (int) Math.round(kmh));
    }
}
