/*
 * A test helper that launches a class's main in a separate JVM; start returns the running process,
 * and run waits for all of its output.
 */
package com.fenrilor.evsoundbyd;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a program's main as app_process would (as ./run's main step does), on the head unit's state in a folder. */
public final class AppProcess {
    public static Process start(File device, String cls, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", "target/app_process-classes" + File.pathSeparator + System.getProperty("java.class.path"), cls));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // EVS_DEVICE points the program at the folder, and putting stubs/bin first on PATH makes
        // the stub commands shadow the system ones.
        pb.environment().put("EVS_DEVICE", device.getPath());
        pb.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        return pb.start();
    }

    public static String run(File device, String cls, String... args) throws Exception {
        Process p = start(device, cls, args);
        // The output, with stderr merged in, is read to the end before waitFor, so a full pipe
        // can't block the child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out.trim();
    }
}
