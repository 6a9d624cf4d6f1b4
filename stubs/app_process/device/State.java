// Stand-in (stubs/app_process, a program's own JVM only): the head unit's state, which the device's stand-ins
// read and change, one small text file per subject in $EVS_DEVICE (./run: target/device, first copied from
// stubs/device); the stubs/bin tools read the same files. processes: "PID NAME" a line; window: the window
// manager's focus lines; camera_user: the package that has the camera; wifi, avm: properties. Lines starting
// with # are comments.
package device;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public final class State {
    public static Path file(String name) {
        String dir = System.getenv("EVS_DEVICE");
        return Paths.get(dir == null ? "target/device" : dir, name);
    }

    /** The file's text, trimmed; "" when there is none. */
    public static String read(String name) {
        try {
            return new String(Files.readAllBytes(file(name)), StandardCharsets.UTF_8).trim();
        } catch (IOException none) {
            return "";
        }
    }

    public static Properties props(String name) {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file(name))) {
            p.load(in);
        } catch (IOException none) {
            // nothing set yet
        }
        return p;
    }

    public static void save(String name, Properties p) {
        try (Writer out = Files.newBufferedWriter(file(name))) {
            p.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean running(String process) {
        for (String line : read("processes").split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words.length > 1 && !words[0].startsWith("#") && words[1].equals(process)) {
                return true;
            }
        }
        return false;
    }
}
