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
    static final String PLAY = "F M8 5 V19 L19 12 Z", PAUSE = "F R6.5 5 10 19 1 R14 5 17.5 19 1";
    final HomeActivity a;
    Bitmap art;

    public MediaBridge(HomeActivity host) {
        a = host;
    }

    static boolean playing(MediaController c) {
        PlaybackState s = c == null ? null : c.getPlaybackState();
        return s != null && s.getState() == PlaybackState.STATE_PLAYING;
    }

    /** On the main thread, after each reading. */
    public void update() {
        boolean access = MediaWatch.instance != null;
        MediaController c = null;
        if (access) try {
            for (MediaController m : ((MediaSessionManager) a.getSystemService(Context.MEDIA_SESSION_SERVICE))
                    .getActiveSessions(new ComponentName(a, MediaWatch.class)))
                if (c == null || playing(m) && !playing(c)) c = m;
        } catch (Throwable e) {
            access = false;
        }
        MediaMetadata md = c == null ? null : c.getMetadata();
        boolean playing = playing(c);
        String title = text(md, MediaMetadata.METADATA_KEY_TITLE), artist = text(md, MediaMetadata.METADATA_KEY_ARTIST);
        a.mediaPackage = c == null ? "" : c.getPackageName();
        if (a.trackText != null && a.nowPlayingChip != null) {
            UiKit.setText(a.trackText, artist.isEmpty() ? title : title + " \u00b7 " + artist);
            boolean chip = playing && !title.isEmpty() && !a.activeModes.contains("music") && (a.navChip == null || a.navChip.getVisibility() != View.VISIBLE);
            a.nowPlayingChip.setVisibility(chip ? View.VISIBLE : View.GONE);
        }
        if (a.trackTitle == null) return;
        a.musicMessage.setVisibility(access ? View.GONE : View.VISIBLE);
        a.musicControls.setVisibility(access ? View.VISIBLE : View.INVISIBLE);
        UiKit.setText(a.musicMessage, a.pickLocalized("Para ver o que est\u00e1 tocando, permita ao EvSound ler as notifica\u00e7\u00f5es (toque aqui).",
                "Para ver lo que suena, permite a EvSound leer las notificaciones (toca aqu\u00ed).",
                "To see what is playing, let EvSound read notifications (tap here)."));
        UiKit.setText(a.trackTitle, title.isEmpty() ? a.pickLocalized("Nada tocando", "Nada sonando", "Nothing playing") : title);
        UiKit.setText(a.trackArtist, artist);
        String source = "";
        if (c != null) try {
            PackageManager pm = a.getPackageManager();
            source = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(c.getPackageName(), 0)));
            if (a.musicSourceIcon.getDrawable() == null || !c.getPackageName().equals(a.musicSourceIcon.getTag())) {
                a.musicSourceIcon.setImageDrawable(pm.getApplicationIcon(c.getPackageName()));
                a.musicSourceIcon.setTag(c.getPackageName());
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        UiKit.setText(a.musicSource, source);
        Bitmap cover = md == null ? null : md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        if (cover == null && md != null) cover = md.getBitmap(MediaMetadata.METADATA_KEY_ART);
        if (cover != art) a.albumArt.setImageBitmap(art = cover);
        long length = md == null ? 0 : md.getLong(MediaMetadata.METADATA_KEY_DURATION);
        PlaybackState ps = c == null ? null : c.getPlaybackState();
        long at = ps == null ? 0 : ps.getPosition() + (playing ? SystemClock.elapsedRealtime() - ps.getLastPositionUpdateTime() : 0);
        float progress = length > 0 ? Math.max(0f, Math.min(1f, (float) at / length)) : 0f;
        if (progress != a.musicProgress.progress) {
            a.musicProgress.progress = progress;
            a.musicProgress.invalidate();
        }
        if (playing != a.mediaPlaying && a.playButton != null) a.playButton.setPath(playing ? PAUSE : PLAY);
        a.mediaPlaying = playing;
    }

    static String text(MediaMetadata md, String key) {
        CharSequence t = md == null ? null : md.getText(key);
        return t == null ? "" : t.toString();
    }
}
