/*
 * Lists the selectable engines. Each CarInfo pairs names in three languages with a CarProfile
 * built by its own factory method. findCar checks a stored code against test mode and PRO status
 * and falls back to the first entry, so it never returns null. carList filters only by test mode,
 * leaving PRO entries for callers to hide through isHidden.
 */
package s;

import java.util.ArrayList;
import java.util.List;

import com.fenrilor.evsoundbyd.sim.CarProfile;

/** O catálogo de carros: o som de cada motor e quem o pode escolher. */
public final class CarCatalog {

    private CarCatalog() {}

    /** O primeiro é o padrão: livre e fora do modo de teste. */
    static final CarInfo[] CARS = {
        new CarInfo("i4t", "4 cilindros turbo", "4 cilindros turbo", "Turbo four", false, false, i4t()),
        new CarInfo("v8", "V8 americano", "V8 americano", "American V8", false, false, v8()),
        new CarInfo("i6s", "6 em linha com compressor", "6 en línea con compresor", "Supercharged straight six", true, false, i6s()),
        new CarInfo("one", "Monocilíndrico (teste)", "Monocilíndrico (prueba)", "Single cylinder (test)", false, true, one()),
    };

    /** O carro do código; o padrão quando não existe ou não está liberado. */
    public static CarInfo findCar(String code, boolean testMode, boolean isPro) {
        for (CarInfo c : CARS) {
            // A code matches only if its entry is allowed: test entries need testMode and PRO
            // entries need isPro. For example, "i6s" without PRO returns "i4t".
            if (c.code.equals(code) && (testMode || !c.test) && (isPro || !c.pro)) return c;
        }
        // Unknown, null-free but unmatched, and locked codes all land on the first entry.
        return CARS[0];
    }

    /** Os carros do catálogo; os de teste só no modo de teste. */
    public static List<CarInfo> carList(boolean testMode) {
        List<CarInfo> list = new ArrayList<>();
        // Catalogue order is kept, so the default entry is always listed first.
        for (CarInfo c : CARS) if (testMode || !c.test) list.add(c);
        return list;
    }

    /** Só aparece com a licença PRO. */
    public static boolean isHidden(CarInfo car) { return car.pro; }

    static CarProfile i4t() {
        CarProfile p = new CarProfile();
        p.id = "i4t";
        // Firings are 180° apart across 0 to 540. In every profile fireDeg, fireBank and
        // fireDelayMs have one entry per firing.
        p.fireDeg = new double[] {0, 180, 360, 540};
        // Only bank 0 is used here, matching the single pipeMs value below.
        p.fireBank = new int[] {0, 0, 0, 0};
        p.fireDelayMs = new double[] {0.2, 0.5, 0.3, 0.6};
        p.cylinderTrim = 0.05; p.bankPan = 0;
        p.pipeMs = new double[] {3.2}; p.pipeFeedback = 0.45; p.formantDry = 0.6;
        p.formants = new double[][] {{180, 1.2, 0.8}, {650, 2.0, 0.5}, {1500, 3.0, 0.25}};
        p.boomHz = 90; p.boomGain = 0.4;
        // Every profile keeps idleRpm < redlineRpm < limiterRpm.
        p.idleRpm = 850; p.redlineRpm = 6800; p.limiterRpm = 7000;
        p.pulseWidthDeg = 110;
        p.roughness = 0.25; p.jitter = 0.06; p.lope = 0.05;
        p.mufflerHz = new double[] {500, 4500}; p.drive = 1.8; p.intake = 0.12;
        // Only this profile sets turbo and turbo flutter.
        p.turbo = true; p.turboFlutter = true; p.turboWhistleHz = 5200;
        p.crackleBase = 0.35; p.gain = 1.0;
        return p;
    }

    static CarProfile v8() {
        CarProfile p = new CarProfile();
        p.id = "v8";
        // cruzado, ordem 1-8-4-3-6-5-7-2 (ímpares na bancada 0)
        p.fireDeg = new double[] {0, 90, 180, 270, 360, 450, 540, 630};
        p.fireBank = new int[] {0, 1, 1, 0, 1, 0, 0, 1};
        p.fireDelayMs = new double[] {0.3, 0.8, 0.5, 1.1, 0.6, 0.9, 0.4, 1.2};
        p.cylinderTrim = 0.08; p.bankPan = 0.35;
        // Two pipeMs values, one for each bank index that fireBank uses.
        p.pipeMs = new double[] {4.5, 4.9}; p.pipeFeedback = 0.5; p.formantDry = 0.55;
        p.formants = new double[][] {{110, 1.1, 1.0}, {420, 1.8, 0.55}, {1100, 2.5, 0.25}};
        p.boomHz = 65; p.boomGain = 0.6;
        p.idleRpm = 700; p.redlineRpm = 6200; p.limiterRpm = 6500;
        p.pulseWidthDeg = 140;
        p.roughness = 0.35; p.jitter = 0.08; p.lope = 0.25;
        p.mufflerHz = new double[] {380, 3600}; p.drive = 2.4; p.intake = 0.1;
        p.crackleBase = 0.5; p.gain = 1.0;
        return p;
    }

    static CarProfile i6s() {
        CarProfile p = new CarProfile();
        p.id = "i6s";
        // ordem 1-5-3-6-2-4, dois coletores de três
        p.fireDeg = new double[] {0, 120, 240, 360, 480, 600};
        p.fireBank = new int[] {0, 1, 0, 1, 0, 1};
        p.fireDelayMs = new double[] {0.4, 0.6, 0.5, 0.7, 0.3, 0.6};
        p.cylinderTrim = 0.04; p.bankPan = 0.2;
        p.pipeMs = new double[] {3.8, 4.1}; p.pipeFeedback = 0.4; p.formantDry = 0.6;
        p.formants = new double[][] {{150, 1.3, 0.9}, {540, 2.0, 0.5}, {1300, 3.0, 0.3}};
        p.boomHz = 80; p.boomGain = 0.45;
        p.idleRpm = 750; p.redlineRpm = 7000; p.limiterRpm = 7200;
        p.pulseWidthDeg = 120;
        p.roughness = 0.2; p.jitter = 0.04; p.lope = 0.02;
        p.mufflerHz = new double[] {450, 5000}; p.drive = 1.6; p.intake = 0.15;
        // Only this profile sets blower and whine.
        p.blower = true; p.whine = 0.05; p.whineRatio = 9;
        p.crackleBase = 0.25; p.gain = 1.0;
        return p;
    }

    static CarProfile one() {
        CarProfile p = new CarProfile();
        p.id = "one";
        // A single firing, so fireBank and fireDelayMs each hold one entry too.
        p.fireDeg = new double[] {0};
        p.fireBank = new int[] {0};
        p.fireDelayMs = new double[] {0.2};
        // cylinderTrim and bankPan are not set here, so CarProfile's own defaults apply.
        p.pipeMs = new double[] {2.5}; p.pipeFeedback = 0.3; p.formantDry = 0.7;
        p.formants = new double[][] {{250, 1.5, 0.8}};
        p.boomHz = 120; p.boomGain = 0.3;
        p.idleRpm = 1200; p.redlineRpm = 9000; p.limiterRpm = 9500;
        p.pulseWidthDeg = 160;
        p.roughness = 0.4; p.jitter = 0.1; p.lope = 0.1;
        p.mufflerHz = new double[] {600, 5000}; p.drive = 2.0; p.intake = 0.08;
        p.crackleBase = 0.4; p.gain = 1.2;
        return p;
    }
}
