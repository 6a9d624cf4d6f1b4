/*
 * Answers whether this package currently holds the home role by asking the package manager which
 * activity a plain home intent resolves to, and supplies the intent that opens the system's
 * home-app settings.
 */
package launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

/** Whether this app is the system's home (default launcher), and where the user changes it. */
public final class HomeRole {
    private HomeRole() {}

    public static boolean isDefaultLauncher(Context context) {
        ResolveInfo r = context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        // False when nothing resolves or the resolved activity belongs to another package.
        return r != null && r.activityInfo != null && context.getPackageName().equals(r.activityInfo.packageName);
    }

    public static Intent settingsIntent() {
        return new Intent(Settings.ACTION_HOME_SETTINGS);
    }
}
