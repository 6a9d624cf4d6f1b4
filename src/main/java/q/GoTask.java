// compile-only, filled by issue G (HomeProvider part 2): G's real file replaces this one at merge.
package q;

public final class GoTask implements Runnable {
    public GoTask(NavHub n, double lat, double lon, String name, String sub, int code) {}
    @Override public void run() {}
}
