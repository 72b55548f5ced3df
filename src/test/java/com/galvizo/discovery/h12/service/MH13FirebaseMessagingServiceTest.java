/*
 * Feeds push messages straight to MH13FirebaseMessagingService.onMessageReceived and checks the
 * notification it posts. The test then follows the notification's content intent into
 * HomeActivity, where the deeplink must be routed to the weekly horoscope. A second test checks
 * where a new messaging token is stored.
 */
package com.galvizo.discovery.h12.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.galvizo.discovery.h12.activity.HomeActivity;
import com.galvizo.discovery.h12.activity.Horoscope12TemplateActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MH13FirebaseMessagingServiceTest {

    private Application app;

    @Before
    public void setUp() {
        FirebaseApp.clearInstancesForTest();
        app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);
    }

    @Test
    public void pushPostsNotificationThatOpensTheWeeklyHoroscope() {
        MH13FirebaseMessagingService service = Robolectric.setupService(MH13FirebaseMessagingService.class);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // A data-only message carrying just a deeplink posts no notification.
        service.onMessageReceived(new RemoteMessage.Builder("to@x").setData(Collections.singletonMap("deeplink", "/weekly")).build());
        assertEquals(0, notifications.size());

        // Built as a raw Bundle because RemoteMessage.Builder only sets data; the gcm.n.* keys
        // give the message a notification part whose title and body the service copies into the
        // posted notification.
        Bundle push = new Bundle();
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Your week");
        push.putString("gcm.n.body", "Read it now");
        push.putString("deeplink", "/weekly");
        service.onMessageReceived(new RemoteMessage(push));
        assertEquals(1, notifications.size());
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("Your week", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Read it now", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tap opens HomeActivity; launching Home with that intent and idling must start
        // Horoscope12TemplateActivity with extra_type type_week for /weekly.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Horoscope12TemplateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("type_week", next.getStringExtra("extra_type"));
    }

    @Test
    public void newTokenIsStored() {
        Robolectric.setupService(MH13FirebaseMessagingService.class).onNewToken("token-1");
        // The token is expected under key fb in the preferences file named _.
        assertEquals("token-1", app.getSharedPreferences("_", Context.MODE_PRIVATE).getString("fb", null));
    }
}
