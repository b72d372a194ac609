package o;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes the intents that the manifest or runtime receivers get to the listener registered under
 * their event name.
 */
public class EventDispatcher {

    public interface Listener {
        void onBroadcast(Intent intent);
    }

    private static final Map<String, Listener> listeners = new HashMap<>();

    /** The last listener registered under a name replaces the one before. */
    public static synchronized void register(String name, Listener listener) {
        listeners.put(name, listener);
    }

    /** An intent for a name that nothing registered is dropped. */
    public static void dispatch(Intent intent, String name) {
        Listener listener;
        synchronized (EventDispatcher.class) {
            listener = listeners.get(name);
        }
        if (listener != null) {
            listener.onBroadcast(intent);
        }
    }
}
