/*
 * A static holder shared by all WallpaperTask runs; readers and writers synchronize on the class
 * itself.
 */
package ui;

import android.graphics.Bitmap;

/** The decoded wallpaper and the key it was made for; both change together under the class lock. */
public final class WallpaperCache {
    public static Bitmap bitmap;
    public static String key = "";

    private WallpaperCache() {}
}
