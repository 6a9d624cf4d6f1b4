/*
 * Wraps a NavHub.go call as a Runnable, so a destination can be handed to a handler or thread. The
 * code selects the action, and only 1 is accepted.
 */
package q;

/** Tarefa da navegação para o NavHub, pelo código: 1 = começar a navegação para o destino. */
public final class GoTask implements Runnable {
    private final NavHub hub;
    private final double lat, lon;
    private final String name, sub;
    private final int code;

    public GoTask(NavHub hub, double lat, double lon, String name, String sub, int code) {
        this.hub = hub;
        this.lat = lat;
        this.lon = lon;
        this.name = name;
        this.sub = sub;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 1: hub.go(lat, lon, name, sub); break;
            // An unknown code fails when the task runs, not when it is built.
            default: throw new IllegalArgumentException("GoTask " + code);
        }
    }
}
