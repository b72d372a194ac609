package o;

/**
 * A removed package: its name and, when still known, its version name.
 */
public class AppUninstalledEvent {

    public final String packageName;
    public final String versionName;

    public AppUninstalledEvent(String packageName, String versionName) {
        this.packageName = packageName;
        this.versionName = versionName;
    }
}
