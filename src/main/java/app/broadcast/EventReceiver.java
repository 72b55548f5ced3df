/*
 * Adapts BroadcastObserver to Android's BroadcastReceiver type, so the observer can be registered
 * as a receiver.
 */
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The receiver a {@link BroadcastObserver} registers: every broadcast goes to the observer.
 */
class EventReceiver extends BroadcastReceiver {
    private final BroadcastObserver observer;

    /**
     * The second argument is unused; the observer passes null.
     */
    EventReceiver(BroadcastObserver observer, Object unused) {
        this.observer = observer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Context and intent pass through unchanged. A null observer throws here on the first
        // broadcast.
        observer.onReceive(context, intent);
    }
}
