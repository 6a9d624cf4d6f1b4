/*
 * Reads the car's climate through CarDevices into a ClimateState and sends toggle or temperature
 * commands, reading first each time to learn the current value. An accepted command is stored as
 * the wanted value and published in ClimateTarget.target; each later read clears it once the car
 * reports that value or 10 s pass. Both read and send are meant for the worker.
 */
package core;

import android.util.Log;
import app.ClimateTarget;
import java.text.DecimalFormat;
import ui.CarDevices;

/**
 * The climate commands of the home (ac, defrost, vent on/off; tempL/tempR ± degrees) sent to the car's climate
 * device. A command sent is the target (ClimateTarget.target) until the car shows it or 10 s pass.
 */
public class ClimateController {
    static final long TARGET_MS = 10_000L;
    final CarDevices car;
    String wantedId;
    double wanted;
    long wantedAt;

    public ClimateController(CarDevices car) {
        this.car = car;
    }

    /** e.g. 22 → "22°", 22.5 → "22.5°"; "—" when unknown. */
    public static String formatTemp(double celsius) {
        // The range test is what turns the -999 of an unknown value into the dash.
        return celsius > -100 && celsius < 100 ? new DecimalFormat("0.#").format(celsius) + "\u00b0" : "\u2014";
    }

    /** The car's climate now (on the worker). */
    public ClimateState read() {
        ClimateState s = new ClimateState();
        // flag and temp map anything outside their accepted range to -999, ClimateState's unknown.
        s.ac = flag(car.get(CarDevices.AC, "getAcStartState", -1));
        s.defrost = flag(car.get(CarDevices.AC, "getAcDefrostState", 1));
        s.vent = flag(car.get(CarDevices.AC, "getAcVentilationState", -1));
        s.tempLeft = temp(car.get(CarDevices.AC, "getTemprature", 1));
        s.tempRight = temp(car.get(CarDevices.AC, "getTemprature", 2));
        if (ClimateTarget.target != null && (valueOf(s, wantedId) == wanted || System.currentTimeMillis() - wantedAt > TARGET_MS))
            ClimateTarget.target = null;
        return s;
    }

    /** A command (on the worker): ac, defrost, vent switch over; tempL/tempR move by value degrees (17..33). */
    public void send(String id, int value) {
        ClimateState s = read();
        double now = valueOf(s, id), want;
        boolean ok;
        switch (id) {
            case "ac": case "defrost": case "vent":
                // Anything but 1, including unknown, asks for on.
                want = now == 1 ? 0 : 1;
                ok = "ac".equals(id) ? car.set(CarDevices.AC, "setAcStartState", (int) want)
                        : "vent".equals(id) ? car.set(CarDevices.AC, "setAcVentilationState", (int) want)
                        : car.set(CarDevices.AC, "setAcDefrostState", 1, (int) want);
                break;
            case "tempL": case "tempR":
                // With no known setpoint there is nothing to step from, so no command is sent.
                if (now == -999) return;
                // Clamped to 17..33 °C: 32 plus a step of 2 sends 33.
                want = Math.max(17, Math.min(33, now + value));
                ok = car.set(CarDevices.AC, "setTemprature", "tempL".equals(id) ? 1 : 2, (int) want);
                break;
            default:
                return;
        }
        Log.i("EvsHome", "clima: " + id + " " + now + " → " + want + (ok ? "" : " (recusado)"));
        // A refused command leaves the earlier target and its timer as they were.
        if (!ok) return;
        wantedId = id;
        wanted = want;
        wantedAt = System.currentTimeMillis();
        ClimateTarget.target = id;
    }

    static double valueOf(ClimateState s, String id) {
        // Before any accepted command wantedId is null, which gives -999.
        if (id == null) return -999;
        switch (id) {
            case "ac": return s.ac;
            case "defrost": return s.defrost;
            case "vent": return s.vent;
            case "tempL": return s.tempLeft;
            case "tempR": return s.tempRight;
            default: return -999;
        }
    }

    static int flag(int v) {
        return v == 0 || v == 1 ? v : -999;
    }

    static double temp(int v) {
        return v >= 10 && v <= 40 ? v : -999;
    }
}
