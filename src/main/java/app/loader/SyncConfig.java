/*
 * getInterval reads the setting on each call, so a changed value applies at once.
 */
package app.loader;

import com.brirevio.dataeyesdk.VpnManager;

/**
 * How often uploads to the server are due: setting "syncInterval" (ms), 12 hours by default.
 */
public final class SyncConfig
{
    /**
     * 12 h × 60 min × 60 s × 1000 ms = 43,200,000 ms.
     */
    static final long DEFAULT_INTERVAL = 12L * 60L * 60L * 1000L;

    private SyncConfig()
    {
    }

    public static long getInterval()
    {
        String value = VpnManager.getSetting("syncInterval");
        try
        {
            // A missing or non-numeric value falls back to the default. For example, "3600000"
            // gives one hour.
            return value == null ? DEFAULT_INTERVAL : Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            return DEFAULT_INTERVAL;
        }
    }
}
