// compile-only, filled by issue G (HomeProvider part 2): G's real file replaces this one at merge.
package q;

public final class JpegCache {
    public static boolean isBusy() { return false; }
    public static byte[] get(String key, Object ref) { return null; }
}
