/*
 * A static map from uid to an Integer, guarded by the class lock; close removes one uid and
 * invalidate clears them all.
 */
package app.loader;

import java.util.HashMap;

/**
 * Connections held per uid. A bearer change drops them all; closing a uid drops its own.
 */
public final class ConnectionCache
{
    private static final HashMap<Integer, Integer> connections = new HashMap<Integer, Integer>();

    private ConnectionCache()
    {
    }

    public static synchronized void close(int uid)
    {
        connections.remove(uid);
    }

    public static synchronized void invalidate()
    {
        connections.clear();
    }
}
