/*
 * Builds a screen-sized wallpaper bitmap off the main thread, then hands it to the main handler.
 * It reuses WallpaperCache when the same file at the same screen size was already prepared. The
 * cache is read and written under the WallpaperCache class lock, so bitmap and key always match.
 */
package ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import com.fenrilor.evsoundbyd.home.HomeActivity;
import java.io.File;
import launcher.Theme;

/**
 * Code 0, on the home's executor: the wallpaper picture (the theme's files/wallpaper) cut to the
 * screen's shape and size, kept in WallpaperCache for the next build, then set on the image view.
 */
public class WallpaperTask implements Runnable {
    final HomeActivity activity;
    final String wallpaper;
    final Theme theme;
    final DisplayMetrics metrics;
    final ImageView target;
    final int code;

    public WallpaperTask(HomeActivity activity, String wallpaper, Theme theme, DisplayMetrics metrics, ImageView target, int code) {
        this.activity = activity;
        this.wallpaper = wallpaper;
        this.theme = theme;
        this.metrics = metrics;
        this.target = target;
        this.code = code;
    }

    @Override
    public void run() {
        File file = theme.wallpaper;
        // The size is clamped to at least 1, so the scale and crop below never divide by zero.
        int w = Math.max(1, metrics.widthPixels), h = Math.max(1, metrics.heightPixels);
        if (code != 0 || file == null || "system".equals(wallpaper)) return;
        // The key changes when the file is replaced or edited, or when the screen size changes,
        // and that forces a new decode.
        String key = file.getPath() + ':' + file.lastModified() + ':' + file.length() + '@' + w + 'x' + h;
        Bitmap bmp;
        synchronized (WallpaperCache.class) {
            bmp = key.equals(WallpaperCache.key) ? WallpaperCache.bitmap : null;
        }
        if (bmp == null) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), o);
            int sample = 1;
            while (o.outWidth / (sample * 2) >= w && o.outHeight / (sample * 2) >= h) sample *= 2;
            o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            Bitmap src = BitmapFactory.decodeFile(file.getPath(), o);
            // An unreadable file is logged and the run returns, leaving the view and the cache as
            // they were.
            if (src == null) {
                Log.w("EvsHome", "papel de parede ilegível: " + file);
                return;
            }
            // the middle of the picture in the screen's proportions, scaled to the screen
            float scale = Math.max(w / (float) src.getWidth(), h / (float) src.getHeight());
            // With 2000×1500 and 1280×720, the scale is 0.64, so the crop is 2000×1125, offset 187
            // from the top, and is then scaled to 1280×720.
            int cw = Math.min(src.getWidth(), Math.round(w / scale)), ch = Math.min(src.getHeight(), Math.round(h / scale));
            bmp = Bitmap.createScaledBitmap(Bitmap.createBitmap(src, (src.getWidth() - cw) / 2, (src.getHeight() - ch) / 2, cw, ch), w, h, true);
            synchronized (WallpaperCache.class) {
                WallpaperCache.bitmap = bmp;
                WallpaperCache.key = key;
            }
        }
        Bitmap shown = bmp;
        // The view is touched only on the main thread; shown is a final copy the lambda can
        // capture.
        activity.mainHandler.post(() -> target.setImageBitmap(shown));
    }
}
