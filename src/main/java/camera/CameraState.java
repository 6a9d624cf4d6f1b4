package camera;

import java.util.regex.Pattern;

/**
 * The camera helper's session: the app's beats and gear, the camera server's pid, and the rules that end it.
 * check() answers CameraPolicy.RUNNING while the session runs, else its stop reason, which stays.
 */
public final class CameraState {
    /** The BYD camera apps: when one of them is in focus the car wants its camera back. */
    static final Pattern BYD_CAM_FOCUS = Pattern.compile(
            "com\\.byd\\.(avc|auto_camera|bydcamera|cameramanager|pano\\w*|avm\\w*|apa\\w*)");
    /** The app must beat within this time after the start, and then at most this far apart. */
    static final long FIRST_BEAT_MS = 5000L, BEAT_LOST_MS = 3000L;

    public final GearMode mode;
    public final long startMs;
    public final long deadlineMs;
    public String report = "";
    public long firstBeatMs = -1L;
    public long lastBeatMs = -1L;
    public boolean beatLost;
    public int gear = -1;
    public long startServerPid = -1L;
    private volatile int stopReason = CameraPolicy.RUNNING;
    private boolean userSeen;
    private String startUser;
    private String user;

    public CameraState(GearMode mode, long startMs, long deadlineMs) {
        this.mode = mode;
        this.startMs = startMs;
        this.deadlineMs = deadlineMs;
    }

    /** serverPid -2 and focus null mean "not read this time". */
    public synchronized int check(long now, long serverPid, String focus) {
        if (stopReason != CameraPolicy.RUNNING) {
            return stopReason;
        }
        if (now - startMs >= deadlineMs) {
            stop(CameraPolicy.DEADLINE, "prazo de " + deadlineMs + " ms");
        } else if (firstBeatMs < 0L && now - startMs >= FIRST_BEAT_MS) {
            stop(CameraPolicy.NO_BEAT, "o app não bateu em " + (now - startMs) + " ms");
        } else if (firstBeatMs >= 0L && now - lastBeatMs >= BEAT_LOST_MS) {
            beatLost = true;
            stop(CameraPolicy.NO_BEAT, "sem batimento há " + (now - lastBeatMs) + " ms");
        } else if (serverPid != -2L && startServerPid > 0L && serverPid != startServerPid) {
            stop(serverPid <= 0L ? CameraPolicy.SERVER_GONE : CameraPolicy.SERVER_NEW_PID,
                    "bmmcameraserver pid " + startServerPid + " -> " + serverPid);
        } else if (mode != GearMode.VIEW && focus != null && BYD_CAM_FOCUS.matcher(focus).find()) {
            stop(CameraPolicy.BYD_FOCUS, focus.trim().replaceAll("\\s+", " "));
        } else if (mode != GearMode.VIEW && user != null && !user.equals(startUser)) {
            stop(CameraPolicy.OTHER_USER, "câmera com " + user + " (antes " + startUser + ")");
        }
        return stopReason;
    }

    /** The camera user as polled: the first one is the start's, later ones are compared with it. */
    public synchronized void setUser(String current) {
        if (!userSeen) {
            userSeen = true;
            startUser = current;
        }
        user = current;
    }

    public int getStopReason() {
        return stopReason;
    }

    /** Ends the session with this reason, unless it already ended. */
    public synchronized void stop(int reason, String detail) {
        if (stopReason == CameraPolicy.RUNNING) {
            report = detail;
            stopReason = reason;
        }
    }
}
