/*
 * Pairs a running flag with a PollTask that runs step on the handler every periodMs while the flag
 * stays true.
 */
package o;

import android.os.Handler;
import l.PollTask;

/** The windows' poll (ui.CarControls): started while a page shows the windows card; running until released. */
public class WindowsPoller {
    public volatile boolean running;
    public final PollTask pollTask;
    public final Handler handler;

    public WindowsPoller(Handler handler, long periodMs, Runnable step) {
        this.handler = handler;
        pollTask = new PollTask(handler, periodMs, () -> running, step);
    }
}
