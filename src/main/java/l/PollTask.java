/*
 * Repeats a step on a Handler at a fixed period for as long as a condition holds.
 */
package l;

import android.os.Handler;
import java.util.function.BooleanSupplier;

/** A poll: the step on its handler, then again every periodMs while on() holds. */
public class PollTask implements Runnable {
    final Handler handler;
    final long periodMs;
    final BooleanSupplier on;
    final Runnable step;

    public PollTask(Handler handler, long periodMs, BooleanSupplier on, Runnable step) {
        this.handler = handler;
        this.periodMs = periodMs;
        this.on = on;
        this.step = step;
    }

    @Override
    public void run() {
        if (!on.getAsBoolean()) return;
        step.run();
        // Removing pending copies first keeps a single scheduled run even if run is also posted or
        // called directly. on is checked again after the step, so the step itself can stop the
        // poll.
        handler.removeCallbacks(this);
        if (on.getAsBoolean()) handler.postDelayed(this, periodMs);
    }
}
