package o;

import java.util.List;

/**
 * An event source that a caller starts with its callback and stops again.
 */
public abstract class EventObservable<T> {

    /** The name the observable registers with at the EventDispatcher. */
    public abstract String id();

    /** Starts delivering events to the callback; returns the events found at start. */
    public abstract List<T> start(EventCallback<T> callback);

    /** Stops delivering; false when it was not started. */
    public abstract boolean stop();

    public abstract List<T> onRefresh(String source, boolean backFill);

    public abstract DeliveryMode deliveryMode();

    /** The events found now, without waiting for a broadcast. */
    public abstract List<T> fetch();
}
