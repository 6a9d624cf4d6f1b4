/*
 * A Runnable that carries one NavHub call to be run later. Code 5 calls hub.suggest with the
 * stored onOpen flag.
 */
package l;

import q.NavHub;

/** Tarefa da navegação para o NavHub, pelo código: 5 = refazer a sugestão de destino (onOpen: o home abriu). */
public final class SuggestTask implements Runnable {
    private final NavHub hub;
    private final boolean onOpen;
    private final int code;

    public SuggestTask(NavHub hub, boolean onOpen, int code) {
        this.hub = hub;
        this.onOpen = onOpen;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 5: hub.suggest(onOpen); break;
            // The code is checked only in run, so a wrong code throws on the thread that runs the
            // task, not where the task was built.
            default: throw new IllegalArgumentException("SuggestTask " + code);
        }
    }
}
