// Stand-in (stubs/app_process, a program's own JVM only): Handler of the head unit's framework over the
// stand-in Looper.
package android.os;

public class Handler {
    private final Looper looper;

    public Handler(Looper looper) {
        this.looper = looper;
    }

    public final boolean post(Runnable r) {
        // True even after quit; Android's post returns false then.
        return looper.queue.offer(r);
    }
}
