/*
 * Shared test setup. It registers fake installed apps with Robolectric's package manager, reaches
 * the service and account stores through the ServiceLocator, loads account data from a JSON file,
 * and drains the main looper.
 */
package app.loader;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Installed apps and the account data of the tests. */
final class AppFixtures
{
    static BasicService install(String pkg, int uid, String label, boolean system)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        if (system) info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Maps the uid back to the package so that lookups by uid find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(uid, pkg);
        // Returns whatever the store holds for that uid once the package is installed.
        return store().getService(uid);
    }

    static ServiceStore store()
    {
        return ((ServiceHolder) ServiceLocator.getInstance(RuntimeEnvironment.getApplication()).getService(1)).store;
    }

    /** The account of stubs/data/account.json, as a sync stores it. */
    static AccountManager account() throws Exception
    {
        AccountManager account = (AccountManager) ServiceLocator.getInstance(RuntimeEnvironment.getApplication()).getService(5);
        // The path is read relative to the working directory, so tests must run from the module
        // root, and the file must hold one JSON object.
        account.store.update(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/account.json")), "UTF-8")));
        return account;
    }

    static void idle()
    {
        // Runs everything queued on the main looper, so that posted work finishes before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
