package app.common;

/**
 * The receiving end a {@link app.broadcast.BroadcastObserver} is given for the events it observes.
 */
public interface EventSink {
}
