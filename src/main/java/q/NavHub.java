// compile-only, filled by issue G (HomeProvider part 2): G's real file replaces this one at merge.
package q;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class NavHub {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile String navJson, places, suggestions;
    public volatile long lastGoTime;
    public static NavHub get(Context ctx, SharedPreferences sp) { return new NavHub(); }
    public void stop() {}
    public void watch(String who, boolean on) {}
}
