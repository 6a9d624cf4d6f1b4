/*
 * Runs an app-context job picked by code. Code 0 reads, and optionally sets, the daytime running
 * light through the car's light device, which is found by reflection.
 */
package l;

import android.content.Context;
import android.util.Log;

import com.fenrilor.evsoundbyd.data.BydVehicle;

/** Tarefas com o contexto do app e um número, separadas pelo código. */
public final class ActionTask implements Runnable {
    static final String LIGHT = "android.hardware.bydauto.light.BYDAutoLightDevice";

    private final Context ctx;
    private final int level;
    private final int code;

    public ActionTask(Context ctx, int level, int code) {
        this.ctx = ctx;
        this.level = level;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 0:
                // "drl": o nível da luz diurna pelo device de luzes do carro; -1 só lê
                try {
                    // getInstance is static, so the receiver is null. The context is wrapped in
                    // BydVehicle.PermissionBypassContext before it is handed over.
                    Object light = Class.forName(LIGHT).getMethod("getInstance", Context.class)
                            .invoke(null, new BydVehicle.PermissionBypassContext(ctx));
                    Object before = light.getClass().getMethod("getDaytimeRunningLight").invoke(light);
                    if (level >= 0) light.getClass().getMethod("setDaytimeRunningLight", int.class).invoke(light, level);
                    // The value is read again after the set so the log shows whether it took:
                    // level 2 logs "before → pedido 2 → agora" followed by the new reading.
                    Object after = light.getClass().getMethod("getDaytimeRunningLight").invoke(light);
                    Log.i("EvsPerf", "luz diurna: " + before + (level >= 0 ? " → pedido " + level + " → agora " + after : ""));
                } catch (Throwable t) {
                    // Reflective calls wrap the device's own exception, so the cause is logged
                    // when there is one. Any failure, even a missing class, ends in this log line.
                    Log.i("EvsPerf", "luz diurna: " + (t.getCause() != null ? t.getCause() : t));
                }
                break;
            default:
                break;
        }
    }
}
