/*
 * Runs one of two unrelated jobs chosen by code, and arg carries that job's input: a destination
 * File for 13, an action word for 15. Any other code does nothing. The PNG job reads the window's
 * views, so it has to run on the main thread; the media job only talks to AudioManager.
 */
package ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import com.fenrilor.evsoundbyd.home.HomeActivity;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 13 (main thread): the home's window drawn into a PNG file (HomeShotReceiver, home.png).
 * 15 (worker): a media action of the music card (prev, toggle, next, play, pause) sent as a media key.
 */
public class ScreenshotTask implements Runnable {
    final HomeActivity activity;
    final Object arg;
    final int code;

    public ScreenshotTask(HomeActivity activity, Object arg, int code) {
        this.activity = activity;
        this.arg = arg;
        this.code = code;
    }

    @Override
    public void run() {
        if (code == 13) {
            File out = (File) arg;
            View root = activity.getWindow().getDecorView();
            // Before the first layout the decor view is 0×0, and no bitmap can be made at that
            // size, so the capture is skipped with a warning.
            if (root.getWidth() <= 0 || root.getHeight() <= 0) {
                Log.w("EvsHome", "captura: a tela ainda não tem tamanho");
                return;
            }
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            try (FileOutputStream os = new FileOutputStream(out)) {
                // PNG is lossless, so the quality of 100 has no effect; write failures are logged,
                // not thrown.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                Log.i("EvsHome", "captura salva em " + out);
            } catch (Exception e) {
                Log.w("EvsHome", "captura: " + e);
            }
            // The bitmap is freed whether or not the write succeeded.
            bmp.recycle();
        } else if (code == 15) {
            int key;
            // String.valueOf turns a null arg into "null", which, like any other unknown word,
            // ends the run without sending a key.
            switch (String.valueOf(arg)) {
                case "prev": key = KeyEvent.KEYCODE_MEDIA_PREVIOUS; break;
                case "next": key = KeyEvent.KEYCODE_MEDIA_NEXT; break;
                case "toggle": key = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE; break;
                case "play": key = KeyEvent.KEYCODE_MEDIA_PLAY; break;
                case "pause": key = KeyEvent.KEYCODE_MEDIA_PAUSE; break;
                default: return;
            }
            AudioManager am = activity.audioManager != null ? activity.audioManager : (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            long now = SystemClock.uptimeMillis();
            // A full press is a down and then an up for the same key, both stamped with the
            // current uptime and with no repeat.
            am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, 0));
            am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, key, 0));
            Log.i("EvsHome", "mídia: " + arg);
        }
    }
}
