package l;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

/** Compile-only declaration (issue D), so that CarPowerTestReceiver compiles: filled by issue E, whose file replaces this one. */
public final class AmapWidgetTask implements Runnable {
    public AmapWidgetTask(Context ctx, int mode, Handler handler, HandlerThread thread, int code) {}
    @Override public void run() {}
}
