/*
 * Static helpers that decide how package broadcasts are to be received, read the package that such
 * a broadcast names, and list installed package names through the PackageManager.
 */
package o;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Package helpers of the app observables.
 */
public final class PackageUtils {

    /**
     * True when the manifest receiver is to be enabled rather than one registered at runtime: on
     * devices below Android 7.0 or for apps that target an older version.
     */
    public static boolean useComponentToggle(Context context) {
        // Either condition is enough: an API 24 device running an app that targets API 23 still
        // gets true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.N;
    }

    /** True for the broadcasts of a package that is being updated. */
    public static boolean isReplacing(Intent intent) {
        // Defaults to false when the broadcast has no such extra, so a plain install or removal
        // counts as not replacing.
        return intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
    }

    /** The package of the intent's "package:" data, or null when it has none. */
    public static String[] packagesFromIntent(PackageManager manager, Intent intent) {
        Uri data = intent.getData();
        // An intent without data, or whose data has no scheme-specific part, gives null rather
        // than an empty array, so callers must check for null.
        if (data == null || data.getSchemeSpecificPart() == null) {
            return null;
        }
        // For the data "package:com.example" the scheme-specific part is "com.example", which is
        // returned as a one-element array. The manager argument is not used.
        return new String[] {data.getSchemeSpecificPart()};
    }

    /** The names of the installed packages. */
    public static List<String> installedPackageNames(Context context) {
        return names(context, 0);
    }

    /** The names of the installed packages and of those removed with their data kept. */
    public static List<String> allPackageNames(Context context) {
        return names(context, PackageManager.MATCH_UNINSTALLED_PACKAGES);
    }

    /**
     * Keeps the order that getInstalledPackages returns, and gives an empty list when nothing
     * matches.
     */
    private static List<String> names(Context context, int flags) {
        List<String> names = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(flags)) {
            names.add(info.packageName);
        }
        return names;
    }
}
