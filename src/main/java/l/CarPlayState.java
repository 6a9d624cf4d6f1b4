/*
 * Reports whether the projection package holds the panel, with an optional test override, and
 * keeps a status text.
 */
package l;

import android.content.Context;

/** O CarPlay do multimídia: rodando ou não, ou forçado pelo teste (null = pelo sistema). */
public final class CarPlayState {
    static final String PACKAGE = "com.byd.carplay.ui";
    public static volatile Boolean forced;
    public static volatile String status = "não verificado";

    private CarPlayState() {}

    /** Lê o app do CarPlay; true = CarPlay ativo (toma o painel). */
    public static boolean check(Context ctx) {
        String app = AccessGate.appState(ctx, PACKAGE);
        Boolean f = forced;
        // A non-null forced value wins over the process state; the status then reads like "ativo
        // (<package> parado, forçado)".
        boolean active = f != null ? f : app.equals("rodando");
        status = (active ? "ativo" : "inativo") + " (" + PACKAGE + " " + app + (f != null ? ", forçado" : "") + ")";
        return active;
    }
}
