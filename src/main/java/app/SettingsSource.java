package app;

/** The climate target now set (null = none), as the climate card shows it. */
public final class SettingsSource {
    /** Set by whoever sets or clears the target (core.ClimateController). */
    public static volatile Object target;

    private SettingsSource() {}

    public static Object current() {
        return target;
    }
}
