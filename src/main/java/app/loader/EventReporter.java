/*
 * Singleton wrapper that turns events into AnalyticsLogger records under a label: plain events
 * under "event", numbered ones under "event " plus the number, and the screen-off or shutdown flag
 * as its own label with value 0.
 */
package app.loader;

import android.content.Context;

/**
 * Reports numbered events (bearer changes, shutdown) and the screen or shutdown flag to the
 * app's usage events.
 */
public final class EventReporter
{
    private static EventReporter instance;

    private final AnalyticsLogger analytics;

    private EventReporter(AnalyticsLogger analytics)
    {
        this.analytics = analytics;
    }

    public static synchronized EventReporter getInstance(Context context)
    {
        AnalyticsLogger analytics = ServiceLocator.getAnalyticsLogger(context);
        // Rebuilt whenever the locator hands out a different logger, so the reporter never keeps
        // writing to a replaced one.
        if (instance == null || instance.analytics != analytics) instance = new EventReporter(analytics);
        return instance;
    }

    public void report(Integer event)
    {
        analytics.record("event", event);
    }

    /** A numbered event with its value (o.\u068b: a matched location offer reports 1, 1). */
    public void report(int event, int value)
    {
        // Example: event 7 with value 2 is recorded as "event 7" with 2.
        analytics.record("event " + event, value);
    }

    /** false when the screen goes off, true on shutdown. */
    public void report(Boolean shutdown)
    {
        analytics.record(shutdown ? "shutdown" : "screen_off", 0);
    }
}
