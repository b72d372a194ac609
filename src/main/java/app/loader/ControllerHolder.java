/*
 * A mutable slot for one ConnectionController, empty until it is assigned.
 */
package app.loader;

/**
 * Holds the connection controller that CallbackRunnable updates.
 */
final class ControllerHolder {
    ConnectionController controller;
}
