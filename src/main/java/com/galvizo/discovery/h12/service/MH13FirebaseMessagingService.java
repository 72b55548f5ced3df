/*
 * Handles Firebase Cloud Messaging callbacks. For an incoming message it reads an optional
 * "deeplink" from the data payload, then takes the title and body from the notification payload.
 * It records a "push" event with NotificationTracker only when a notification payload is present
 * and its body is non-null. Refreshed registration tokens are stored in private preferences.
 */
package com.galvizo.discovery.h12.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import notification.NotificationTracker;

public class MH13FirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        String title = "";
        String message = "";
        String link = "";

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("notification", "Message data payload: " + remoteMessage.getData());

            try {
                JSONObject json = new JSONObject(remoteMessage.getData());
                try {
                    // getString throws when the key is missing, leaving link as the empty string.
                    link = json.getString("deeplink");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();

            Log.d("notification", "Message link: " + link);
            // Data-only messages, or notifications with a null body, are not tracked at all.
            if (message != null) {
                NotificationTracker.init(this);
                NotificationTracker.track("push", title, message, link);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // The token is written asynchronously via apply() under key "fb" in the private
        // preferences file "_".
        getSharedPreferences("_", MODE_PRIVATE).edit().putString("fb", token).apply();
    }
}
