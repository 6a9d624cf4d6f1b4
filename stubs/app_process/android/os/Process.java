// Stand-in (stubs/app_process, a program's own JVM only): Process of the head unit's framework, whose calls are
// native; here this JVM's own pid and uid, and a kill by signal.
package android.os;

import java.nio.file.Files;
import java.nio.file.Paths;

public class Process {
    public static int myPid() {
        return (int) ProcessHandle.current().pid();
    }

    public static int myUid() {
        try {
            return (Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid");
        } catch (Exception e) {
            // Gives -1 when the uid of /proc/self cannot be read; Android's myUid never fails.
            return -1;
        }
    }

    /** SIGKILL: ending this process leaves the status a shell sees after it (128 + 9). */
    public static void killProcess(int pid) {
        if (pid == myPid()) {
            Runtime.getRuntime().halt(137);
        }
        ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
    }
}
