/*
 * Reports park when the vehicle reader exists and its gearbox auto mode value is 3; without a
 * reader the answer is false.
 */
package l;

import com.fenrilor.evsoundbyd.data.BydVehicle;

/** O carro em P, pela marcha que o câmbio informa (1 R, 2 N, 3 P, 4 D). */
public final class ParkState {

    private ParkState() {}

    public static boolean isParked() {
        BydVehicle v = CarBridge.vehicle;
        return v != null && v.num("android.hardware.bydauto.gearbox.BYDAutoGearboxDevice", "getGearboxAutoModeType") == 3;
    }
}
