/*
 * Keeps one static instance and replaces it when a different application context comes in.
 * getService builds each numbered service on first use and keeps it for the life of that instance.
 * Both methods are synchronized, so two threads never build two copies. The analytics logger is
 * built at once in the constructor.
 */
package app.loader;

import android.content.Context;

import com.brirevio.dataeyesdk.VpnManager;

/**
 * Service registry of the app, created with the application context at start
 * (GlobeApplication). Services by number: 1 ServiceHolder, 3 VpnManager, 5 AccountManager.
 * Callers that pass null get the instance made at start.
 */
public final class ServiceLocator
{
    private static ServiceLocator instance;

    private final Context context;
    private final AnalyticsLogger analytics;
    private ServiceHolder serviceHolder;
    private VpnManager vpnManager;
    private AccountManager accountManager;

    private ServiceLocator(Context context)
    {
        this.context = context;
        this.analytics = new AnalyticsLogger(this.context);
    }

    /**
     * The locator of the context's application, created on the first call with a context;
     * callers that pass null get the current one.
     */
    public static synchronized ServiceLocator getInstance(Context context)
    {
        if (context != null)
        {
            // Prefers the application context so that a passed activity is not held by the
            // singleton. Falls back to the given context when that is null.
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            // A new locator starts with empty service fields, so services built on the old one are
            // not carried over.
            if (instance == null || instance.context != app) instance = new ServiceLocator(app);
        }
        // With null and no earlier call, this returns null.
        return instance;
    }

    public synchronized Object getService(int id)
    {
        switch (id)
        {
            case 1:
                if (serviceHolder == null) serviceHolder = new ServiceHolder(context);
                return serviceHolder;
            case 3:
                if (vpnManager == null) vpnManager = new VpnManager(context);
                return vpnManager;
            case 5:
                if (accountManager == null) accountManager = new AccountManager(context);
                return accountManager;
            default:
                // Any other id, such as 2 or 4, returns null.
                return null;
        }
    }

    public Context getContext()
    {
        return context;
    }

    public static AnalyticsLogger getAnalyticsLogger(Context context)
    {
        return getInstance(context).analytics;
    }

    public static StateManager getStateManager(Context context)
    {
        // The context is not used; the state manager is a process-wide singleton.
        return StateManager.getInstance();
    }

    /** Records a numbered usage event. */
    public void track(int code)
    {
        // The name is null, so only the code identifies the event.
        analytics.record(null, code);
    }
}
