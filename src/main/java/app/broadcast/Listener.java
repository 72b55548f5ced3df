/*
 * A single callback for each dispatched event, typed only as Object.
 */
package app.broadcast;

/**
 * Receives the events a {@link BroadcastObserver} dispatches to its listeners.
 */
public interface Listener {
    void onEvent(Object event);
}
