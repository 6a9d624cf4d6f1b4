/*
 * Dispatches engine service work posted to its handler: code 6 opens the current source, code 18
 * the audio output, and other codes do nothing.
 */
package l;

import com.fenrilor.evsoundbyd.EngineService;

/** Tarefas postadas no handler do serviço do motor. */
public final class EngineTask implements Runnable {
    private final EngineService service;
    private final int code;

    public EngineTask(EngineService service, int code) {
        this.service = service;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 6: service.openSource(); break;    // a fonte nova (service.source)
            case 18: service.openOutput(); break;   // a saída de áudio no canal AudioUsage.usage
        }
    }
}
