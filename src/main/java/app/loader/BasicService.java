/*
 * Wraps one installed app for the blocking screens. Its blocking state lives in the shared
 * ServiceStore under the uid, so every state call reads or writes through that store. Offers and
 * purchases come from the AccountManager's Store and are matched by package name. get finds an
 * instance through ServiceLocator service 1.
 */
package app.loader;

import android.app.Activity;

import java.util.ArrayList;

/**
 * An app on the device as a blockable service; its id is its uid. State 1 allowed, 2 blocked.
 */
public class BasicService
{
    private final ServiceStore store;
    private final int uid;
    private final String pkg;
    private final String name;
    private final boolean system;

    BasicService(ServiceStore store, int uid, String pkg, String name, boolean system)
    {
        this.store = store;
        this.uid = uid;
        this.pkg = pkg;
        this.name = name;
        this.system = system;
    }

    /** The service of an installed package, or null. */
    public static BasicService get(Activity activity, String pkg)
    {
        // Service 1 is cast to ServiceHolder, and its store is asked by package name.
        return ((ServiceHolder) ServiceLocator.getInstance(activity).getService(1)).store.getService(pkg);
    }

    public int getId()
    {
        return uid;
    }

    public String getName()
    {
        return name;
    }

    /** The package name, as the usage events name the service. */
    public String getAnalyticsId()
    {
        return pkg;
    }

    public int getState()
    {
        // Derived from isBlocked on each call, so it always matches the store.
        return isBlocked() ? 2 : 1;
    }

    public boolean isBlocked()
    {
        return store.isBlocked(uid);
    }

    public void block()
    {
        store.setBlocked(uid, true);
    }

    public void unblock()
    {
        store.setBlocked(uid, false);
    }

    /** Unblocks until the given time (ms); then the service is blocked again. */
    public void unblockUntil(long until)
    {
        // An absolute time in ms, as from System.currentTimeMillis(), not a duration.
        store.setUnblockedUntil(uid, until);
    }

    /** A system app. */
    public boolean isFundamental()
    {
        return system;
    }

    /** The account's offers that cover this app. */
    public ArrayList<Offer> getOffers()
    {
        ArrayList<Offer> list = new ArrayList<Offer>();
        // Iterates a copy of the offers map, so a sync can replace the index meanwhile.
        for (Offer o : account().store.getOffers().values())
        {
            if (o.getPackages().contains(pkg)) list.add(o);
        }
        return list;
    }

    /** Id of the active purchase that covers this app, 0 for none. */
    public int getPurchaseId()
    {
        // The first active purchase found wins; a purchase id that is not a number is skipped
        // rather than failing.
        for (Purchase p : account().store.getPurchasesFor(pkg))
        {
            if (p.isActive())
            {
                try
                {
                    return Integer.parseInt(p.getId());
                }
                catch (NumberFormatException e)
                {
                }
            }
        }
        return 0;
    }

    /** Google's own services need a notice before they are unblocked. */
    public static boolean needsGoogleServiceNotice(Activity activity, BasicService service)
    {
        // Decided by package name alone; the activity is not consulted.
        return service.pkg.startsWith("com.google.android.") || service.pkg.equals("com.android.vending");
    }

    private static AccountManager account()
    {
        // Service 5 of the locator is the AccountManager.
        return (AccountManager) ServiceLocator.getInstance(null).getService(5);
    }
}
