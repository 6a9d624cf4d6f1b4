/*
 * Holds one process-wide vehicle object, created lazily by init, and reports whether the car is on
 * from its ready indicator.
 */
package l;

import android.content.Context;

import com.fenrilor.evsoundbyd.data.BydVehicle;

/** A ligação do app com o carro (a API da BYD, pelo BydVehicle): uma só para o processo. */
public final class CarBridge {
    static volatile BydVehicle vehicle;

    private CarBridge() {}

    public static synchronized void init(Context ctx) {
        if (vehicle == null) vehicle = new BydVehicle(ctx.getApplicationContext());
    }

    /** O carro ligado: a luz OK (READY) do painel acesa. */
    public static boolean isConnected() {
        // Read once into a local, so a concurrent init cannot change it between the null check and
        // the call.
        BydVehicle v = vehicle;
        return v != null && v.num("android.hardware.bydauto.instrument.BYDAutoInstrumentDevice", "getOkIndicatorState") == 1;
    }
}
