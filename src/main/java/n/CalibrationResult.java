package n;

/** Compile-only declaration (issue D), so that CarPowerTestReceiver compiles: filled by issue E, whose file replaces this one. */
public final class CalibrationResult {
    public boolean isEmpty() { return true; }
    public String describe() { return ""; }
}
