/*
 * Checks BroadcastObserver's registration rules using a small subclass that records each received
 * action and forwards it to the listeners. Every ping sends the broadcast and then idles the main
 * looper, because Robolectric delivers broadcasts through that looper. One test shows that
 * registration follows setActive, including repeated calls. The other shows that an attached
 * listener keeps the receiver registered even after setActive(false), and that removing the
 * listener lets the same call unregister it.
 */
package app.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BroadcastObserverTest {
    private static final String ACTION = "app.broadcast.test.PING";

    /** Records each broadcast and hands its action to the listeners. */
    static final class PingObserver extends BroadcastObserver {
        final List<String> received = new ArrayList<>();

        PingObserver(Context context) {
            // The filter matches only ACTION, so no other broadcast reaches onReceive.
            super(null, new IntentFilter(ACTION), context);
        }

        @Override
        protected void onReceive(Context context, Intent intent) {
            received.add(intent.getAction());
            // received records every delivery and the listeners see the same action, so the second
            // test can check both counts separately.
            notifyListeners(intent.getAction());
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Without idling, the broadcast would stay queued and the assertions after ping would see
     * nothing delivered.
     */
    private void ping() {
        context.sendBroadcast(new Intent(ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receivesBroadcastsOnlyWhileActive() {
        PingObserver observer = new PingObserver(context);
        // No setActive call has been made yet, so the observer is not registered and this ping is
        // dropped.
        ping();
        assertTrue(observer.received.isEmpty());

        observer.setActive(true);
        // A second setActive(true) must not register again. A double registration would deliver
        // the next ping twice and leave two entries in received.
        observer.setActive(true);
        assertTrue(observer.isRegistered());
        ping();
        assertEquals(Collections.singletonList(ACTION), observer.received);

        observer.setActive(false);
        assertFalse(observer.isRegistered());
        ping();
        // Still one entry: the ping sent after unregistering is not delivered.
        assertEquals(1, observer.received.size());
    }

    @Test
    public void staysRegisteredWhileListenedToAndDispatchesToListeners() {
        PingObserver observer = new PingObserver(context);
        final List<Object> events = new ArrayList<>();
        Listener listener = new Listener() {
            @Override
            public void onEvent(Object event) {
                events.add(event);
            }
        };
        observer.listeners.add(listener);
        // With a listener attached, setActive(false) still leaves the receiver registered.
        observer.setActive(false);
        assertTrue(observer.isRegistered());
        ping();
        assertEquals(Collections.<Object>singletonList(ACTION), events);

        observer.listeners.remove(listener);
        // Once the listener list is empty, the same call unregisters. The last ping then reaches
        // neither the listener nor received.
        observer.setActive(false);
        assertFalse(observer.isRegistered());
        ping();
        assertEquals(1, events.size());
        assertEquals(1, observer.received.size());
    }
}
