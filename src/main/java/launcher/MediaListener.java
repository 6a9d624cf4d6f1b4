/*
 * Callbacks the music card uses to drive playback and open the player.
 */
package launcher;

/** The music card: a media action (prev, toggle, next) and the player app. */
public interface MediaListener {
    void onAction(String action);

    void openMedia();
}
