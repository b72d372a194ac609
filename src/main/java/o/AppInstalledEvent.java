package o;

/**
 * An installed package: its name, version name and category.
 */
public class AppInstalledEvent {

    public final String packageName;
    public final String versionName;
    public final String category;

    public AppInstalledEvent(String packageName, String versionName, String category) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.category = category;
    }
}
