package o;

import java.util.List;

/**
 * An event source that a caller starts observing with its callback and stops again.
 */
public interface EventSource<T> {

    List<T> queryEvents(String uid, boolean deleteAfterRead);

    /** The events found now, without waiting for a broadcast. */
    List<T> getEvents();

    /** Starts delivering events to the callback; returns the events found at start. */
    List<T> startObserving(EventCallback<T> callback);

    /** Stops delivering; false when it was not started. */
    boolean stopObserving();

    /** The name the source registers with at the EventDispatcher. */
    String getEventName();

    DeliveryMode getMode();

    void clearLastUsedNetwork();
}
