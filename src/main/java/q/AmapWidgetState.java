/*
 * Holds a single static flag shared across the program; the class is never instantiated.
 */
package q;

/** A sonda do widget do Amap está rodando (sob o lock da classe). */
public final class AmapWidgetState {
    public static boolean running;

    private AmapWidgetState() {}
}
