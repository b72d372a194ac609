/*
 * Static fields only; the private constructor keeps the class from being instantiated. Before any
 * update the data counts as due: needsRefresh starts true and lastUpdateTime at 0.
 */
package app.loader;

/**
 * When the account data was last updated and whether an update is running or due.
 * SyncManager keeps these; a successful SMS purchase resets them so the data is due again.
 */
public final class DataState
{
    public static long lastUpdateTime = 0L;
    public static boolean updated = false;
    public static boolean updating = false;
    public static boolean needsRefresh = true;

    private DataState()
    {
    }
}
