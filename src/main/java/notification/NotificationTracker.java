/*
 * Static helpers over one stored application context; init must run first. showMessage raises a
 * long toast, and track posts a notification. track picks a fixed id per type and builds a
 * HomeActivity PendingIntent with that id as its request code. It then creates the channel on API
 * 26+ and posts under the same id.
 */
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.galvizo.discovery.aries.R;
import com.galvizo.discovery.h12.activity.HomeActivity;

import app.horoscope2.HoroscopeMenu;

/**
 * Keeps the application context for toasts and notifications. A "reminder" notification takes
 * its title and text from the daily reminder strings, any other type shows its own title and
 * message. Tapping a notification opens HomeActivity, with a non-empty link as its "deeplink"
 * extra.
 */
public class NotificationTracker {

    private static final String CHANNEL_ID = "horoscope_notifications";
    private static final int REMINDER_ID = 1;
    private static final int PUSH_ID = 2;

    /**
     * This is null until init, so showMessage or track called earlier hand Android a null context.
     */
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void showMessage(String message) {
        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
    }

    public static void track(String type, String title, String message, String link) {
        int id;
        // The caller's title and message are replaced, so values passed with type "reminder" are
        // ignored.
        if ("reminder".equals(type)) {
            id = REMINDER_ID;
            title = HoroscopeMenu.getDailyTitle(appContext);
            message = HoroscopeMenu.getDailyContent(appContext);
        } else {
            id = PUSH_ID;
        }

        Intent intent = new Intent(appContext, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!"reminder".equals(type) && !TextUtils.isEmpty(link)) {
            intent.putExtra("deeplink", link);
        }
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per id and replaces its extras. The latest
        // push's deeplink therefore wins, and a push without a link clears an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists only updates its name, so doing it on
            // every call changes nothing else.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    appContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo_aries)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // Reusing the id replaces the previous notification, so at most one reminder and one push
        // show at a time.
        NotificationManagerCompat.from(appContext).notify(id, builder.build());
    }
}
