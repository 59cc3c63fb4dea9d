/*
 * Asks the package manager for the app's ApplicationInfo with no flags; only a
 * NameNotFoundException turns the answer to false.
 */
package tools;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether an app is installed.
 */
public class AppInstallChecker {

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
