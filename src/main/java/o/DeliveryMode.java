package o;

/**
 * How an event source hands on its events.
 */
public enum DeliveryMode {
    REALTIME
}
