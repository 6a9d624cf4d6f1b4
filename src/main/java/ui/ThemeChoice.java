/*
 * Carries a theme id and a tone from the popup; both fields are public and can be reassigned.
 */
package ui;

/** A theme picked in the theme popup: the theme's key and its tone ("auto", "light", "dark"). */
public class ThemeChoice {
    public String themeId, tone;

    public ThemeChoice(String themeId, String tone) {
        this.themeId = themeId;
        this.tone = tone;
    }
}
