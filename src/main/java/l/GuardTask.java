/*
 * Runs stateless jobs picked by code. Codes 27 to 29 are long-running loops that share
 * CamStreamHelper's static fields. 28 drains latestFrame into output while cameraRunning, 29 polls
 * the server pid and focus into state.check, and 27 enforces the close and run time limits. Code 4
 * polls the cleanup handler until the engine service stops, code 5 reopens the camera video, and
 * code 13 throws on purpose.
 */
package l;

import android.os.SystemClock;
import android.util.Log;

import com.fenrilor.evsoundbyd.EngineService;
import com.fenrilor.evsoundbyd.cam.CamStreamHelper;

import camera.CameraPolicy;
import camera.PacketWriter;

import java.io.IOException;

import n.CameraVideo;

/**
 * Tasks with no captured state, told apart by code. 27-29 are threads of the camera helper (CamStreamHelper):
 * 27 CamLiveDog, the watchdog; 28 CamLiveOut, the frame sender; 29 CamLiveChk, the head unit's check.
 * In the app: 13 the crash test, 4 the end of the cleanup (CarPowerTestReceiver).
 */
public final class GuardTask implements Runnable {
    /** The dog ends the helper when the close hangs this long, or the run outlives its deadline by this much. */
    static final long CLOSE_GRACE_MS = 5000L, RUN_GRACE_MS = 20000L;

    private final int code;

    public GuardTask(int code) {
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 5: {
                // "camfront": the camera video reopens with the settings of now
                EngineService service = EngineService.instance;
                if (service == null) {
                    Log.i("EvsPerf", "câmera: sem o serviço do motor");
                } else {
                    CameraVideo.open(service);
                    Log.i("EvsPerf", "câmera reaberta: " + CameraVideo.status);
                }
                break;
            }
            case 27:
                // The time rules fire here even when main hangs in a camera call; a hung close ends the process.
                while (true) {
                    // Each pass sleeps 250 ms, so a limit is noticed at most about a quarter
                    // second late.
                    CamStreamHelper.pause(250L);
                    long now = SystemClock.elapsedRealtime();
                    CamStreamHelper.state.check(now, -2L, null);
                    long closing = CamStreamHelper.closeStartTime;
                    // A non-positive closeStartTime means no close is being timed. A close started
                    // at t gets killAndHalt(3) from t + 5001 ms onward.
                    if (closing > 0L && now - closing > CLOSE_GRACE_MS) {
                        CamStreamHelper.logToApp("# fechamento travado há " + (now - closing) + " ms: saio à força");
                        CamStreamHelper.killAndHalt(3);
                    }
                    // With a deadline of 60000 ms, the helper is ended once more than 80000 ms
                    // have passed since startTime.
                    if (now - CamStreamHelper.startTime > CamStreamHelper.state.deadlineMs + RUN_GRACE_MS) {
                        CamStreamHelper.logToApp("# passou do prazo em " + RUN_GRACE_MS + " ms: saio à força");
                        CamStreamHelper.killAndHalt(2);
                    }
                }
            case 28:
                // Sends the latest packed frame; a frame replaced before it went counts as lost in onFrame.
                while (CamStreamHelper.cameraRunning) {
                    // getAndSet takes the frame and empties the slot in one step, so each frame is
                    // sent at most once.
                    byte[] frame = CamStreamHelper.latestFrame.getAndSet(null);
                    if (frame == null) {
                        synchronized (CamStreamHelper.frameLock) {
                            try {
                                // Checked again under the lock, so a frame stored just before the
                                // wait is not slept past. The 100 ms timeout also makes the loop
                                // recheck cameraRunning.
                                if (CamStreamHelper.latestFrame.get() == null) {
                                    CamStreamHelper.frameLock.wait(100L);
                                }
                            } catch (InterruptedException interrupted) {
                                // An interrupt ends the sender thread.
                                return;
                            }
                        }
                        continue;
                    }
                    try {
                        PacketWriter.write(CamStreamHelper.output, PacketWriter.FRAME, frame);
                    } catch (IOException error) {
                        // A failed write stops the session as APP_GONE and ends this thread, with
                        // no retry.
                        CamStreamHelper.state.stop(CameraPolicy.APP_GONE, "envio: " + error);
                        return;
                    }
                    CamStreamHelper.sentFrames++;
                    CamStreamHelper.bytesSent += frame.length;
                    // At most 3 sent buffers go back to bufferPool for reuse; any beyond that are
                    // not kept.
                    if (CamStreamHelper.bufferPool.size() < 3) {
                        CamStreamHelper.bufferPool.offer(frame);
                    }
                }
                break;
            case 29:
                // Every focusIntervalMs: the camera server's pid and the focus, through the session's rules.
                while (CamStreamHelper.cameraRunning) {
                    long started = SystemClock.elapsedRealtime();
                    long serverPid = CamStreamHelper.readServerPid();
                    String focus = CamStreamHelper.readFocus();
                    // A focus change is logged once, not on every poll.
                    if (!focus.equals(CamStreamHelper.lastFocus)) {
                        CamStreamHelper.lastFocus = focus;
                        CamStreamHelper.logToApp("foco: " + focus.trim());
                    }
                    CamStreamHelper.state.check(SystemClock.elapsedRealtime(), serverPid, focus);
                    // The timing covers the pid and focus reads and the rule check, and feeds the
                    // total, count and maximum check time.
                    long took = SystemClock.elapsedRealtime() - started;
                    CamStreamHelper.checkTime += took;
                    CamStreamHelper.checkCount++;
                    CamStreamHelper.checkMax = Math.max(CamStreamHelper.checkMax, took);
                    CamStreamHelper.pause(CamStreamHelper.focusIntervalMs);
                }
                break;
            case 13:
                // "crash_test": uma falha na thread principal, para o guarda do app (AppGuard) pegar
                throw new IllegalStateException("teste: falha provocada pelo shell (crash_test)");
            case 4: {
                // a limpeza, depois de CleanupHelper.cleanup: com o som do motor já calado, para o serviço
                EngineService svc = EngineService.instance;
                if (svc != null && svc.running) {
                    // While the engine still runs, this same task reposts itself every 200 ms; it
                    // stops the service only once running is false.
                    CleanupHelper.handler.postDelayed(this, 200L);
                    break;
                }
                // With no instance there is nothing to stop, so only the log line runs.
                if (svc != null) svc.stopSelf();
                Log.i("EvsPerf", "limpeza: " + (svc == null ? "nada a parar" : "serviço do motor parado"));
                break;
            }
            default:
                break;
        }
    }
}
