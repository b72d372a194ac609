/*
 * Static pass-through to NetworkUtils.isOnline; the private constructor keeps it from being
 * instantiated.
 */
package app.loader;

/**
 * Tells whether a network is available (diagnostics run only then).
 */
public final class NetworkMonitor
{
    private NetworkMonitor()
    {
    }

    public static boolean isNetworkAvailable()
    {
        return NetworkUtils.isOnline();
    }
}
