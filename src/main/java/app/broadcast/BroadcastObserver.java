package app.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;

import app.common.ContextUtils;
import app.common.EventSink;

/**
 * Allows to receive {@link Intent} broadcasts when they occur inside a {@link Context}
 */
public abstract class BroadcastObserver {

    protected final EventSink callback;
    private final IntentFilter filter;
    protected final Set listeners;
    private final Context context;

    private EventReceiver receiver = null;
    private volatile boolean active = false;


    protected BroadcastObserver(EventSink callback, IntentFilter filter, Context context)  {
        this.listeners = new HashSet();
        this.callback = callback;
        this.filter = filter;
        this.context = ContextUtils.resolve(context);
    }

    /**
     * Registers the receiver while the observer is active or has listeners, and unregisters it
     * once it is neither.
     * */
    private void updateRegistration() {
        // Registers on the first need only. The receiver == null check keeps a second call from
        // registering the same filter twice.
        if ((active || !listeners.isEmpty()) && receiver == null) {
            receiver = new EventReceiver(this, null);
            context.registerReceiver(receiver, filter);
        }

        // Unregisters only when inactive and without listeners. Nulling the field lets a later
        // call register a fresh receiver.
        if (!active && listeners.isEmpty() && receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Handles a received broadcast intent
     */
    protected abstract void onReceive(Context context, Intent intent);

    /**
     * Sets the {@link BroadcastObserver} in either a listened or unlistened state
     */
    public final synchronized void setActive(boolean active) {
        this.active = active;
        updateRegistration();
    }

    /**
     * Dispatches an event to a snapshot of all registered listeners
     */
    public final synchronized void notifyListeners(Object event) {
        // Iterates a copy, so a listener may add or remove listeners inside onEvent without a
        // ConcurrentModificationException.
        for (Object listener : new HashSet<>(listeners))
            ((Listener) listener).onEvent(event);
    }

    /**
     * @return True if the watcher is currently listening to events, False otherwise
     */
    public final synchronized boolean isRegistered() {
        // True exactly while a receiver is registered with the context.
        return receiver != null;
    }
}
