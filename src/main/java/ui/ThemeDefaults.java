/*
 * Holds only a static id list; the private constructor prevents instances.
 */
package ui;

/** The theme ids the picker offers, in order; the first is the default (see launcher.Theme). */
public final class ThemeDefaults {
    public static String[] keys = {"ocean", "forest", "sunset", "lavender"};

    private ThemeDefaults() {}
}
