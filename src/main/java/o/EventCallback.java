package o;

/**
 * Receiver of observed events, handed in by the caller that starts an event source.
 */
public interface EventCallback<T> {

    /** Called by the app observables for each new event. */
    void onNewEvent(T event);

    /** Called by the network observable for each new event. */
    void onEvent(T event);
}
