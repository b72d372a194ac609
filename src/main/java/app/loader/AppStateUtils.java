package app.loader;

import android.app.Activity;

/**
 * The account data was changed by the user (e.g. a new month start): it is synced again.
 */
public final class AppStateUtils
{
    private AppStateUtils()
    {
    }

    public static void notifyChanged(Activity activity)
    {
        SyncManager.refresh();
    }
}
