/*
 * For code 1 only, and only when a listener is set, tells the car controls' listener that the
 * windows changed by passing it 1; any other code does nothing.
 */
package ui;

/** Code 1, handed to the windows panel: the windows changed → whoever follows the car controls (the quick panel). */
public class CarControlsTask implements Runnable {
    final CarControls controls;
    final int code;

    public CarControlsTask(CarControls controls, int code) {
        this.controls = controls;
        this.code = code;
    }

    @Override
    public void run() {
        if (code == 1 && controls.listener != null) controls.listener.accept(1);
    }
}
