// compile-only, filled by issue G (HomeProvider part 2): G's real file replaces this one at merge.
package q;

import android.content.Context;

public final class MapTiles {
    public static int source(Context ctx) { return 0; }
    public static boolean isReady() { return false; }
}
