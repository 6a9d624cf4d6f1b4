package camera;

/** What the camera helper may do: how long it runs, which camera ids it may open, which stops close at once. */
public final class CameraPolicy {
    /** Stop reasons (CameraState), shared with StringCache.stopReason. */
    public static final int RUNNING = 1, DEADLINE = 2, NO_BEAT = 3, BYD_FOCUS = 4, APP_STOP = 5,
            APP_GONE = 6, SERVER_NEW_PID = 8, SERVER_GONE = 9, OTHER_USER = 13;

    /** The run's length in ms: the asked maxMs, at least 1 s and at most the mode's cap. */
    public static long deadlineMs(GearMode mode, long maxMs) {
        long cap = mode == GearMode.DRIVE ? 30 * 60000L : mode == GearMode.VIEW ? 2 * 60000L : 10 * 60000L;
        return Math.max(1000L, Math.min(cap, maxMs));
    }

    /** Id 0 always; another id only when media.camera counts that many cameras (count -1 = not read). */
    public static boolean mayUseCameraId(int id, int count) {
        return id == 0 || (id > 0 && id < count);
    }

    /** Reasons that close the camera at once, without waiting for the head unit to go quiet. */
    public static boolean isFinalReason(int reason) {
        return reason == APP_STOP || reason == SERVER_NEW_PID || reason == SERVER_GONE;
    }
}
