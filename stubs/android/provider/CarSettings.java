// Stand-in: the head unit's android.provider.CarSettings (BYD's car settings table, part of its framework), only
// UserTableData.getInt, answering from the device's state ($EVS_DEVICE/carsettings, "KEY=VALUE" a line; ./run:
// target/device, first copied from stubs/device).
package android.provider;

import android.content.ContentResolver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class CarSettings {
    public static final class UserTableData {
        public static int getInt(ContentResolver cr, String name) throws Settings.SettingNotFoundException {
            String dir = System.getenv("EVS_DEVICE");
            try {
                for (String line : Files.readAllLines(Paths.get(dir == null ? "target/device" : dir, "carsettings"))) {
                    if (line.startsWith(name + "=")) return Integer.parseInt(line.substring(name.length() + 1).trim());
                }
            } catch (IOException none) {
                // nothing set yet
            }
            throw new Settings.SettingNotFoundException(name);
        }
    }
}
