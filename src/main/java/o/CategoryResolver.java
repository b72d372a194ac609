package o;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Resolves the category a package declares (games, social, ...) as its readable title.
 */
public class CategoryResolver {

    private final Context context;

    public CategoryResolver(Context context) {
        this.context = context;
    }

    /** Null when the package is unknown, declares no category, or the platform has none. */
    public String resolveCategory(String packageName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            CharSequence title = ApplicationInfo.getCategoryTitle(context, info.category);
            return title != null ? title.toString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
