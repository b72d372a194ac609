package o;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Resolves the category a package declares (games, social, ...) as its readable title.
 */
public class CategoryResolver {

    private final Context context;

    public CategoryResolver(Context context) {
        this.context = context;
    }

    /** Null when the package is unknown or declares no category. */
    public String resolveCategory(String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            CharSequence title = ApplicationInfo.getCategoryTitle(context, info.category);
            return title != null ? title.toString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
