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
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.analytics = new AnalyticsLogger(this.context);
    }

    /** Creates the locator on the first call with a context; later calls (also with null) return it. */
    public static synchronized ServiceLocator getInstance(Context context)
    {
        if (instance == null)
        {
            if (context == null) throw new IllegalStateException("ServiceLocator not created yet");
            instance = new ServiceLocator(context);
        }
        return instance;
    }

    /** Drops the instance so that a new one is built from the stored data (an app restart). */
    static synchronized void reset()
    {
        instance = null;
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
        return StateManager.getInstance();
    }

    /** Records a numbered usage event. */
    public void track(int code)
    {
        analytics.record(null, code);
    }
}
