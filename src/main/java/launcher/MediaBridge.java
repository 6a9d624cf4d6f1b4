/*
 * Reads the active media sessions, picks one, and pushes its title, artist, source app, cover,
 * progress and play state into the home's views and fields. update() does all of this in one pass
 * and is meant to be called again and again; it compares against what the views, art and
 * activity.mediaPlaying already hold so unchanged values cause no redraw. Without notification
 * access the music card shows a prompt instead of controls.
 */
package launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.view.View;
import com.fenrilor.evsoundbyd.MediaWatch;
import com.fenrilor.evsoundbyd.home.HomeActivity;

/**
 * What plays now, from the system's media sessions (seen through the app's notification reader, MediaWatch), in the
 * music card and the header's chip: title, artist, cover, the player and its progress, play/pause.
 */
public class MediaBridge {
    /**
     * Icon paths for the play button: PAUSE is shown while playing, PLAY otherwise.
     */
    static final String PLAY = "F M8 5 V19 L19 12 Z", PAUSE = "F R6.5 5 10 19 1 R14 5 17.5 19 1";
    final HomeActivity activity;
    /**
     * The cover last set on the album view, compared by reference so the same bitmap is not set
     * again.
     */
    Bitmap art;

    public MediaBridge(HomeActivity host) {
        activity = host;
    }

    static boolean playing(MediaController c) {
        // A null controller or null state counts as not playing.
        PlaybackState s = c == null ? null : c.getPlaybackState();
        return s != null && s.getState() == PlaybackState.STATE_PLAYING;
    }

    /** On the main thread, after each reading. */
    public void update() {
        boolean access = MediaWatch.instance != null;
        MediaController c = null;
        // The first session in the list is kept unless a later one is playing while the kept one
        // is not; for [A paused, B playing, C playing] the choice is B. Any failure listing
        // sessions is treated as no access.
        if (access) try {
            for (MediaController m : ((MediaSessionManager) activity.getSystemService(Context.MEDIA_SESSION_SERVICE))
                    .getActiveSessions(new ComponentName(activity, MediaWatch.class)))
                if (c == null || playing(m) && !playing(c)) c = m;
        } catch (Throwable e) {
            access = false;
        }
        MediaMetadata md = c == null ? null : c.getMetadata();
        boolean playing = playing(c);
        String title = text(md, MediaMetadata.METADATA_KEY_TITLE), artist = text(md, MediaMetadata.METADATA_KEY_ARTIST);
        activity.mediaPackage = c == null ? "" : c.getPackageName();
        if (activity.trackText != null && activity.nowPlayingChip != null) {
            UiKit.setText(activity.trackText, artist.isEmpty() ? title : title + " \u00b7 " + artist);
            // The chip shows only while something with a title plays, the music mode is not active
            // and the navigation chip is not visible.
            boolean chip = playing && !title.isEmpty() && !activity.activeModes.contains("music") && (activity.navChip == null || activity.navChip.getVisibility() != View.VISIBLE);
            activity.nowPlayingChip.setVisibility(chip ? View.VISIBLE : View.GONE);
        }
        // Without the title view the music card was not built, so the rest, which assumes the
        // card's views exist, is skipped.
        if (activity.trackTitle == null) return;
        activity.musicMessage.setVisibility(access ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the controls' space in the layout when access is
        // missing.
        activity.musicControls.setVisibility(access ? View.VISIBLE : View.INVISIBLE);
        UiKit.setText(activity.musicMessage, activity.pickLocalized("Para ver o que est\u00e1 tocando, permita ao EvSound ler as notifica\u00e7\u00f5es (toque aqui).",
                "Para ver lo que suena, permite a EvSound leer las notificaciones (toca aqu\u00ed).",
                "To see what is playing, let EvSound read notifications (tap here)."));
        UiKit.setText(activity.trackTitle, title.isEmpty() ? activity.pickLocalized("Nada tocando", "Nada sonando", "Nothing playing") : title);
        UiKit.setText(activity.trackArtist, artist);
        String source = "";
        if (c != null) try {
            PackageManager pm = activity.getPackageManager();
            source = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(c.getPackageName(), 0)));
            // The icon is reloaded only when there is none or the package, kept in the view's tag,
            // changed; a package that cannot be found leaves the source label empty.
            if (activity.musicSourceIcon.getDrawable() == null || !c.getPackageName().equals(activity.musicSourceIcon.getTag())) {
                activity.musicSourceIcon.setImageDrawable(pm.getApplicationIcon(c.getPackageName()));
                activity.musicSourceIcon.setTag(c.getPackageName());
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        UiKit.setText(activity.musicSource, source);
        Bitmap cover = md == null ? null : md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        if (cover == null && md != null) cover = md.getBitmap(MediaMetadata.METADATA_KEY_ART);
        if (cover != art) activity.albumArt.setImageBitmap(art = cover);
        long length = md == null ? 0 : md.getLong(MediaMetadata.METADATA_KEY_DURATION);
        PlaybackState ps = c == null ? null : c.getPlaybackState();
        // While playing, the position is moved forward by the time since the state's last update:
        // position 30000 ms updated 2000 ms ago with duration 160000 gives 32000/160000 = 0.2.
        // Progress is clamped to 0..1 and is 0 when the duration is unknown.
        long at = ps == null ? 0 : ps.getPosition() + (playing ? SystemClock.elapsedRealtime() - ps.getLastPositionUpdateTime() : 0);
        float progress = length > 0 ? Math.max(0f, Math.min(1f, (float) at / length)) : 0f;
        if (progress != activity.musicProgress.progress) {
            activity.musicProgress.progress = progress;
            activity.musicProgress.invalidate();
        }
        // The icon path is swapped only when the play state differs from the last call's.
        if (playing != activity.mediaPlaying && activity.playButton != null) activity.playButton.setPath(playing ? PAUSE : PLAY);
        activity.mediaPlaying = playing;
    }

    /**
     * Missing metadata or a missing key gives an empty string, never null.
     */
    static String text(MediaMetadata md, String key) {
        CharSequence t = md == null ? null : md.getText(key);
        return t == null ? "" : t.toString();
    }
}
