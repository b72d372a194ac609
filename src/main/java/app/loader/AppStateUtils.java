/*
 * Flags the shared DataState so that the next sync fetches the account data again.
 */
package app.loader;

import android.app.Activity;

/**
 * Marks the account data as changed by the user (e.g. a new month start) so the next sync
 * refreshes it.
 */
public final class AppStateUtils
{
    private AppStateUtils()
    {
    }

    public static void notifyChanged(Activity activity)
    {
        // Both flags are set together, needing a refresh and not yet updated.
        DataState.needsRefresh = true;
        DataState.updated = false;
    }
}
