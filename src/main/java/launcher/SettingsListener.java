/*
 * Callbacks fired when the home's theme or layout settings change.
 */
package launcher;

import ui.ThemeChoice;

/** The home's settings changed: a theme chosen, the layout reset. */
public interface SettingsListener {
    void saveTheme(ThemeChoice theme);

    void refreshHome();
}
