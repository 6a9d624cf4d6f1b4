/*
 * Empties the app's storage directories by recursive deletion and logs a file count. A null
 * external directory or a listing that fails is skipped.
 */
package l;

import android.content.Context;
import android.util.Log;

import java.io.File;

/** Os arquivos que o app baixou e guardou (skins, mapas, caches). */
public final class AppFiles {
    private AppFiles() {}

    /** Apaga os arquivos do app (files, cache e os externos), como numa instalação nova; os ajustes ficam. */
    public static void cleanSlate(Context ctx) {
        int count = 0;
        for (File dir : new File[] {ctx.getFilesDir(), ctx.getCacheDir(), ctx.getExternalFilesDir(null)}) {
            File[] files = dir == null ? null : dir.listFiles();
            if (files != null) for (File f : files) count += delete(f);
        }
        Log.i("EvsPerf", "do zero: " + count + " arquivos apagados");
    }

    /** Apaga o arquivo ou a pasta inteira; devolve quantos arquivos apagou. */
    private static int delete(File f) {
        File[] children = f.listFiles();
        int count = 0;
        if (children != null) for (File c : children) count += delete(c);
        // delete runs first on every entry, but only plain files are counted: a folder holding 2
        // files returns 2, not 3.
        return f.delete() && children == null ? count + 1 : count;
    }
}
