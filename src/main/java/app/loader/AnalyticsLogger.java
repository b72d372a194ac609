/*
 * Recorders pass numbered events to the outer instance's synchronized record, which writes them as
 * debug log lines. tracker and events are two names for the same path. ListenerDispatcher only
 * collects listeners.
 */
package app.loader;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's usage events. The tracker and events recorders write through one recording method
 * to the log; the dispatcher keeps the diagnostics listeners.
 */
public final class AnalyticsLogger
{
    /** Recorder of numbered events, optionally with a label. */
    public final class Recorder
    {
        /** Records the event's code with a label (or null). */
        public void track(String label, Integer code)
        {
            // An inner class so that it reaches the outer record; code must not be null, since it
            // is unboxed to int there.
            record(label, code);
        }
    }

    /** Keeps the listeners that follow diagnostics. */
    public static final class ListenerDispatcher
    {
        private final List<Object> listeners = new ArrayList<Object>();

        public synchronized void addListener(Object listener)
        {
            // A listener that is already present is not added a second time.
            if (!listeners.contains(listener)) listeners.add(listener);
        }
    }

    public final Recorder tracker = new Recorder();
    public final Recorder events = new Recorder();
    public final ListenerDispatcher dispatcher = new ListenerDispatcher();

    AnalyticsLogger(Context context)
    {
    }

    /** The one recording method behind both recorders. */
    public synchronized void record(String label, int code)
    {
        // For example code 1 with label "usage_access" logs "1 usage_access"; a null label logs
        // the code alone.
        Log.d("AnalyticsLogger", code + (label == null ? "" : " " + label));
    }
}
