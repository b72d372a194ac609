/*
 * Wraps the PackageManager. A lookup by package name builds a BasicService on each call; a lookup
 * by uid goes through the uid's first package. Block flags and temporary-unblock end times live in
 * one private preferences file. The flag is keyed by the service id as text and the end time by
 * "until." plus the id.
 */
package app.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * The apps on the device as services, by uid (the service id) and by package, with their block
 * state kept per service id in app storage.
 */
public final class ServiceStore
{
    private final Context context;
    private final SharedPreferences blocked;

    public ServiceStore(Context context)
    {
        this.context = context;
        this.blocked = context.getSharedPreferences("service_store", Context.MODE_PRIVATE);
    }

    /** The service of an installed package, or null. */
    public BasicService getService(String pkg)
    {
        try
        {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            // A new BasicService on every call, with this store passed in; the system flag comes
            // from FLAG_SYSTEM.
            return new BasicService(this, info.uid, pkg, String.valueOf(pm.getApplicationLabel(info)),
                    (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    /** The service of a uid (its first package), or null. */
    public BasicService getService(int uid)
    {
        String[] pkgs = context.getPackageManager().getPackagesForUid(uid);
        // A shared uid can have several packages; only the first is used, so all of them map to
        // one service.
        return pkgs == null || pkgs.length == 0 ? null : getService(pkgs[0]);
    }

    /** Every installed app but this one as a service. */
    public ArrayList<BasicService> getServices()
    {
        ArrayList<BasicService> list = new ArrayList<BasicService>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0))
        {
            // The app's own package is left out of the list.
            if (!info.packageName.equals(context.getPackageName())) list.add(getService(info.packageName));
        }
        return list;
    }

    /** Blocked, unless a temporary unblock has not ended yet. */
    public boolean isBlocked(int serviceId)
    {
        // Example: with the flag true and until 1000, now 900 gives false (still unblocked), and
        // now 1000 or later gives true. A missing end time reads 0, so the flag alone means
        // blocked.
        return blocked.getBoolean(String.valueOf(serviceId), false)
                && System.currentTimeMillis() >= blocked.getLong("until." + serviceId, 0L);
    }

    public void setBlocked(int serviceId, boolean on)
    {
        // Setting the flag either way removes any pending end time, so a new block takes effect at
        // once.
        blocked.edit().putBoolean(String.valueOf(serviceId), on).remove("until." + serviceId).commit();
    }

    /** Lets a blocked service through until the given time (ms). */
    void setUnblockedUntil(int serviceId, long until)
    {
        // Only the end time is written and the flag is left as it is, so isBlocked returns true
        // again once the time passes.
        blocked.edit().putLong("until." + serviceId, until).commit();
    }
}
