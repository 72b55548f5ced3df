/*
 * Records a "reminder" event with empty title, message and link through NotificationTracker for
 * any broadcast received, initializing the tracker first.
 */
package com.galvizo.discovery.h12.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import notification.NotificationTracker;

public class ReminderReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationTracker.init(context);

        NotificationTracker.track("reminder", "", "", "");
    }
}
