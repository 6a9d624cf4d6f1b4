// Stand-in (stubs/app_process, a program's own JVM only): HandlerThread of the head unit's framework: a thread
// that runs the stand-in Looper.
package android.os;

public class HandlerThread extends Thread {
    private Looper looper;

    public HandlerThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        Looper.prepare();
        synchronized (this) {
            looper = Looper.myLooper();
            notifyAll();
        }
        Looper.loop();
    }

    public Looper getLooper() {
        synchronized (this) {
            while (isAlive() && looper == null) {
                try {
                    // The interrupt is swallowed here; Android's HandlerThread keeps waiting too
                    // but sets the flag again afterwards.
                    wait();
                } catch (InterruptedException ignored) {
                }
            }
            return looper;
        }
    }

    public boolean quitSafely() {
        Looper l = getLooper();
        if (l == null) {
            return false;
        }
        l.quitSafely();
        return true;
    }
}
