/*
 * Logs connection changes of the steering-key service through EvsLog; codes other than 0 do
 * nothing.
 */
package l;

/** Avisos ao ControlHub, pelo código. 0: o serviço das teclas do volante conectou (true) ou caiu (false). */
public final class ConnectTask implements Runnable {
    private final boolean connected;
    private final int code;

    public ConnectTask(ControlHub hub, boolean connected, int code) {
        this.connected = connected;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 0:
                // The two texts tell whether the keys reach the app or fall through to the system.
                EvsLog.log(connected ? "volante: teclas com o app" : "volante: sem o serviço, as teclas seguem para o sistema");
                break;
            default:
                break;
        }
    }
}
