/*
 * Starts car metric polling by initialising CarBridge and then starting its vehicle reader with a
 * one-second period.
 */
package l;

import android.content.Context;

/** Mantém as leituras do carro em dia: a leitura periódica do BydVehicle (snapshot()), uma só vez. */
public final class MetricsSync {
    static final long PERIOD_MS = 1000L;

    private MetricsSync() {}

    public static void start(Context ctx) {
        CarBridge.init(ctx);
        CarBridge.vehicle.start(PERIOD_MS);
    }
}
