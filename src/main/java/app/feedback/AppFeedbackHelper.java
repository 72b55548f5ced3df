/*
 * Holds static helpers for the app's rating, feedback email, notification-permission, sharing,
 * language, ad-id and daily-fact features, and the only state they share is the static analytics
 * field. The rating path starts at showRateDialog: a negative answer leads to showFeedbackDialog
 * and sendFeedbackEmail, while a like leads to requestInAppReview, whose failure falls back to
 * showThankYouDialog and rateOnStore. The notification path runs from the incitation or
 * explanation dialog to the system permission request, and a separate dialog opens the app's
 * settings page. Preference helpers use the default SharedPreferences plus an "AdsSettings" file,
 * and every dialog method casts its Context to Activity.
 */
package app.feedback;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.galvizo.discovery.aries.R;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.gms.tasks.Task;
import resources.ResourceIds;
import preferences.AppPreferences;

public class AppFeedbackHelper {

    /**
     * Set by setAdsAllowed and by the custom-layout and rate dialog methods, and read by
     * handleReviewInfo and by the click listeners; listeners read the field when clicked, not when
     * created, so they use whatever instance was stored last.
     */
    private static FirebaseAnalytics analytics;

    /**
     * Has no condition: the result is false on every call.
     */
    public static boolean isNever() {
        return false;
    }

    // InAppReview
    private static void onReviewResult(Task<Void> task) {
    }

    /**
     * Runs when requestReviewFlow completes; on success the returned ReviewInfo is passed straight
     * into launchReviewFlow, which needs the Context to be an Activity. onReviewResult does
     * nothing, so the outcome of the launched flow is not acted on.
     */
    private static void handleReviewInfo(ReviewManager manager, Context context, Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            @SuppressLint("RestrictedApi") ReviewInfo reviewInfo = task.getResult();
            Task<Void> onReviewResultTask = manager.launchReviewFlow((Activity) context, reviewInfo);
            onReviewResultTask.addOnCompleteListener(AppFeedbackHelper::onReviewResult);
        } else {
            // An error happened, fall back to the thank-you dialog
            showThankYouDialog(context);
            // Logs through the static field rather than a fresh getInstance call, so this relies
            // on an earlier method such as showRateDialog having assigned it.
            Bundle bundle = new Bundle();
            analytics.logEvent("in_app_review_issue", bundle);
        }
    }

    /**
     * Two-step in-app review: requestReviewFlow fetches a ReviewInfo asynchronously, and the
     * lambda keeps the manager and context so handleReviewInfo can launch the flow with them.
     */
    public static void requestInAppReview(Context context) {
        ReviewManager manager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> handleReviewInfo(manager, context, task));
    }

    private static void openPlayStoreListing(Context context) {
        try {
            // The target is the store_base_url string with a fixed package id appended, not the
            // running package name. The slide animation only runs if startActivity did not throw.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.store_base_url) + "com.example.discovery.aries")));
            ((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } catch (ActivityNotFoundException e) {
            // No activity can handle the VIEW intent, so the user gets a long toast instead of a
            // crash.
            Toast.makeText(context, context.getString(R.string.notification_market_not_installed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the whole asset as one UTF-8 string, or null when opening or reading throws
     * IOException; the buffer is sized from available() and filled by a single read.
     */
    private static String readAssetAsString(Context ctx, String filename) {
        String json = null;
        try {
            InputStream is = ctx.getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            //noinspection ResultOfMethodCallIgnored
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Maps the stored "settings_langage" value to a display name by substring test, in the fixed
     * order fr, en, es, de, pt, hi. For example "fr_FR" gives "Français", and a value that matches
     * none, or an empty value, gives "".
     */
    public static String getLanguageName(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String langage = sharedPreferences.getString("settings_langage", "");
        if (TextUtils.isEmpty(langage)) {
            return "";
        } else if (langage.toLowerCase().contains("fr")) {
            return "Français";
        } else if (langage.toLowerCase().contains("en")) {
            return "English";
        } else if (langage.toLowerCase().contains("es")) {
            return "Español";
        } else if (langage.toLowerCase().contains("de")) {
            return "Deutsch";
        } else if (langage.toLowerCase().contains("pt")) {
            return "Português";
        } else if (langage.toLowerCase().contains("hi")) {
            return "हिन्दी";
        }

        return "";
    }


    /**
     * Checks a fixed list of package names in order and returns the first one installed, so order
     * sets priority when several are present; returns "" when none is found.
     */
    public static String findTwitterPackage(Context context) {
        if (isPackageInstalled(context, "com.twitter.android")) {
            return "com.twitter.android";
        } else if (isPackageInstalled(context, "com.twitter.android.lite")) {
            return "com.twitter.android.lite";
        } else if (isPackageInstalled(context, "it.example.android.fenix2")) {
            return "it.example.android.fenix2";
        } else if (isPackageInstalled(context, "com.example.owly")) {
            return "com.example.owly";
        } else if (isPackageInstalled(context, "com.example.android.twitter_l")) {
            return "com.example.android.twitter_l";
        } else if (isPackageInstalled(context, "in.nfnlabs.stormit")) {
            return "in.nfnlabs.stormit";
        } else if (isPackageInstalled(context, "com.hootsuite.droid.full")) {
            return "com.hootsuite.droid.full";
        } else if (isPackageInstalled(context, "com.levelup.touiteur")) {
            return "com.levelup.touiteur";
        } else if (isPackageInstalled(context, "com.twidroid")) {
            return "com.twidroid";
        } else if (isPackageInstalled(context, "com.example.twitter")) {
            return "com.example.twitter";
        } else if (isPackageInstalled(context, "com.twitpane")) {
            return "com.twitpane";
        } else if (isPackageInstalled(context, "io.friendly.twitter")) {
            return "io.friendly.twitter";
        } else if (isPackageInstalled(context, "com.example.albatross")) {
            return "com.example.albatross";
        } else if (isPackageInstalled(context, "com.handmark.tweetcaster")) {
            return "com.handmark.tweetcaster";
        }
        return "";
    }

    /**
     * Remainder that is never negative when y is positive. Example: floorMod(-7, 3) gives -7 % 3 =
     * -1, then -1 + 3 = 2; floorMod(7, 3) stays 1. A y of zero makes % throw ArithmeticException.
     */
    public static int floorMod(int x, int y) {
        int r = x % y;
        // shift a negative remainder up by y
        if ((r < 0)) {
            r += y;
        }
        return r;
    }

    /**
     * When the permission is already granted nothing is shown and nothing is stored; only the
     * denied branch records that the workflow was asked.
     */
    public static void requestNotificationPermission(Context context, Activity activity) {
        Log.d("NOTIFWORKFLOW", "notificationPermissionWorkflow - Launching Permission Worfkflow");

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            Log.d("NOTIFWORKFLOW", "notificationPermissionWorkflow - Permission already granted");
        } else {
            Log.d("NOTIFWORKFLOW", "notificationPermissionWorkflow - PermissionWorkflowAsked set to true");
            // The asked flag is written before the system prompt appears, so it stays true even if
            // the user dismisses the prompt.
            AppPreferences.getInstance(context).setPermissionWorkflowAsked(true);
            AppFeedbackHelper.showNotificationPermissionDialog(activity);
        }
    }

    private static String replaceSignature(Context context, String text, String language) {
        String signature = "<b>#" + context.getResources().getString(R.string.sign_name) + "</b>";
        return text.replace("@SIGN", signature);
    }

    /**
     * commit() writes synchronously, so getLanguageName sees the new value as soon as this
     * returns.
     */
    @SuppressLint("CommitPrefEdits")
    public static void setLanguage(Context context, String language) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("settings_langage", language);
        editor.commit();
    }

    /**
     * Order matters: the formatted time is stored, the alarm is scheduled for 9:00, and only then
     * is the reminders flag switched on.
     */
    public static void setDefaultReminder(Context context) {
        Log.d("NOTIFWORKFLOW", "setDefaultReminder - Enabling default reminder");

        // Default reminder time 9:00AM
        String defaultReminderTime = AppFeedbackHelper.formatReminderTime(context, 9, 0);

        AppPreferences.getInstance(context).setDefaultReminderTime(defaultReminderTime);
        AlarmScheduler.schedule(context, 9, 0);
        setRemindersEnabled(context, true);
    }

    /**
     * Stores the ad flag, then sets the paying_user property to its negation: allowed = false
     * becomes "true". The flag is read back by isAdAllowed.
     */
    public static void setAdsAllowed(Context context, boolean allowed) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("settings_is_allowed_to_display_ad", allowed);
        editor.commit();
        // Assigns the shared static field as a side effect, which later listeners and
        // handleReviewInfo also use.
        analytics = FirebaseAnalytics.getInstance(context);
        String paying_user = Boolean.toString(!allowed);
        analytics.setUserProperty("paying_user", paying_user);
    }

    /**
     * Writes "settings_reminders" synchronously with commit(); setDefaultReminder calls this last,
     * after scheduling.
     */
    public static void setRemindersEnabled(Context context, boolean value) {
        Log.d("NOTIFWORKFLOW", "setRemindersCheckboxValue - Reminder value is set to " + value);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("settings_reminders", value);
        editor.commit();
    }

    /**
     * Builds the share text as jobTitle + ":" , the quote, a blank line, then share_app_content
     * and the short store url separated by a space. Modes 2 and 3 pin a target package, any other
     * mode adds a subject instead, and every mode still goes through a chooser.
     */
    public static void shareApp(Context context, int shareIntentMode, String packageName, View v, String jobTitle, String quoteText) {
        String additionalString = jobTitle + ":"
                + "\n"
                + quoteText
                + "\n"
                + "\n"
                + context.getResources().getString(R.string.share_app_content)
                + " "
                + context.getString(R.string.play_url_short);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // Mode 2 targets the caller's packageName, for example a value from findTwitterPackage;
        // mode 3 targets a fixed package.
        if (shareIntentMode == 2 || shareIntentMode == 3) {
            // Mode sharing with target app
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, additionalString);
            if (shareIntentMode == 2) {
                sendIntent.setPackage(packageName);
            }
            if (shareIntentMode == 3) {
                sendIntent.setPackage("com.whatsapp");
            }
            if (shareIntentMode == 4) {
                sendIntent.setPackage("com.instagram.android");
            }

        } else {
            // Mode sharing with app picker
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, additionalString);
            // Only the picker branch sets EXTRA_SUBJECT; the pinned-package branch sends text
            // alone.
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                    context.getResources().getString(R.string.share_horoscope_subject));
        }
        // Start activity / app chooser picker
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.menu_share)));
    }

    /**
     * Goes straight to the system prompt without setting the asked flag. The request code 19358 is
     * what the activity's permission-result callback receives, so it must match there.
     */
    public static void showNotificationPermissionDialog(Activity activity) {
        Log.d("NOTIFWORKFLOW", "triggerSystemDialogForNotificationPermission - Launching system dialog for permission");
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 19358);
    }

    /**
     * Package-private entry point used by the thank-you dialog; all work happens in
     * openPlayStoreListing.
     */
    static void rateOnStore(Context context) {
        openPlayStoreListing(context);
    }

    /**
     * Shows a full-width, untitled custom dialog with a transparent window background, so the
     * layout draws its own card. Touches outside do not close it, so only the two buttons end it,
     * and the dialog is returned to the caller either way.
     */
    public static Dialog showNotificationExplanationDialog(final Context context, final Activity activity) {

        analytics = FirebaseAnalytics.getInstance(context);

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_explanation_notification);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);

        // Shows and logs only when the Activity is not finishing. The buttons below are still
        // wired when it is not shown, because a custom dialog's views exist once setContentView
        // runs.
        if (!((Activity) context).isFinishing()) {
            dialog.show();
            Bundle bundle = new Bundle();
            bundle.putString("app_screen", "explanation_notification_dialog");
            analytics.logEvent("scrn_view", bundle);
            analytics.logEvent("explanation_notification_dialog", new Bundle());
        }

        final Button btnNo = dialog.findViewById(R.id.btn_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("app_screen", "explanation_notification_dialog");
                bundle.putString("app_action", "refusal");
                analytics.logEvent("btn_click", bundle);
                dialog.dismiss();
            }
        });
        final Button btnAllow = dialog.findViewById(R.id.btn_allow);
        btnAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("app_screen", "explanation_notification_dialog");
                bundle.putString("app_action", "approval");
                analytics.logEvent("btn_click", bundle);
                // cancel() rather than dismiss() also fires any cancel listener the caller set on
                // the returned dialog, before the permission prompt is requested.
                dialog.cancel();
                showNotificationPermissionDialog(activity);
            }
        });
        return dialog;
    }

    /**
     * Uses a local analytics instance that shadows the static field, so the listener below logs
     * through this one.
     */
    public static void showFeedbackDialog(final Context context) {

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.dialog_help_us_improve_title))
                .setMessage(context.getResources().getString(R.string.dialog_help_us_improve_content))
                .setNegativeButton(context.getResources().getString(R.string.dialog_close), null)
                .setPositiveButton(context.getResources().getString(R.string.dialog_email), null).create();
        // AlertDialog buttons only exist after show(), so the method must return before getButton
        // when the dialog is not shown.
        if (!((Activity) context).isFinishing()) {
            dialog.show();
            Bundle bundle = new Bundle();
            bundle.putString("app_screen", "dont-like_dialog");
            analytics.logEvent("scrn_view", bundle);
        } else {
            // Never shown, so the dialog has no buttons
            return;
        }
        // Replacing the positive button's listener stops the automatic dismissal, which is why
        // dismiss() is called by hand before the email is sent. The negative button keeps its
        // default close behaviour.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("app_screen", "dont-like_dialog");
                bundle.putString("app_action", "email");
                analytics.logEvent("btn_click", bundle);
                dialog.dismiss();
                AppFeedbackHelper.sendFeedbackEmail(context);
            }
        });
    }

    /**
     * Same window setup as the explanation dialog; its enable button goes through
     * requestNotificationPermission, which checks the current grant state and records the asked
     * flag, instead of prompting directly.
     */
    public static Dialog showNotificationIncitationDialog(final Context context, final Activity activity) {

        analytics = FirebaseAnalytics.getInstance(context);
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_incitation_notification);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);

        // Shown and logged only while the Activity is alive, but the buttons are still wired and
        // the dialog is returned.
        if (!((Activity) context).isFinishing()) {
            dialog.show();
            Bundle bundle = new Bundle();
            bundle.putString("app_screen", "incitation_dialog");
            analytics.logEvent("scrn_view", bundle);
            analytics.logEvent("incitation_dialog", new Bundle());
        }
        final Button btnLater = dialog.findViewById(R.id.btn_later);
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("app_screen", "incitation_dialog");
                bundle.putString("app_action", "later");
                analytics.logEvent("btn_click", bundle);
                dialog.dismiss();
            }
        });
        final Button btnEnable = dialog.findViewById(R.id.btn_enable);
        btnEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("app_screen", "incitation_dialog");
                bundle.putString("app_action", "approval");
                analytics.logEvent("btn_click", bundle);
                dialog.cancel();
                // The permission prompt needs both a Context for the check and an Activity for the
                // request, so both arguments are passed through.
                requestNotificationPermission(context, activity);

            }
        });
        return dialog;
    }

    /**
     * Entry point of the rating flow. Unlike the other custom dialogs it does not turn off cancel
     * on outside touch, so tapping outside closes it without logging a button.
     */
    public static void showRateDialog(Context context) {
        // Assigning the shared field here also makes it available to handleReviewInfo, which can
        // fail back through the in-app review path started below.
        analytics = FirebaseAnalytics.getInstance(context);
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_opinion_matters);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (!((Activity) context).isFinishing()) {
            dialog.show();
            Bundle bundle = new Bundle();
            bundle.putString("app_screen", "rate_dialog");
            analytics.logEvent("scrn_view", bundle);
            analytics.logEvent("feedback_ask", new Bundle());
        }

        // Not-good and so-so both lead to the same feedback dialog; only the logged action
        // differs.
        final ImageButton btnNotGood = dialog.findViewById(R.id.imageButtonNotGood);
        btnNotGood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("app_screen", "rate_dialog");
                bundle.putString("app_action", "dont-like");
                analytics.logEvent("btn_click", bundle);
                dialog.dismiss();
                showFeedbackDialog(context);
            }
        });
        final ImageButton btnSoSo = dialog.findViewById(R.id.imageButtonSoSo);
        btnSoSo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("app_screen", "rate_dialog");
                bundle.putString("app_action", "soso");
                analytics.logEvent("btn_click", bundle);
                dialog.dismiss();
                showFeedbackDialog(context);
            }
        });
        final ImageButton btnLike = dialog.findViewById(R.id.imageButtonLike);
        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("app_screen", "rate_dialog");
                bundle.putString("app_action", "like");
                analytics.logEvent("btn_click", bundle);
                // A like logs two events, the generic btn_click and feedback_like, before handing
                // over to the in-app review.
                analytics.logEvent("feedback_like", new Bundle());
                dialog.dismiss();
                requestInAppReview(context);
            }
        });
    }

    /**
     * Offers to open the system settings page for this app; cancel on outside touch is off, so
     * only the two buttons close it.
     */
    public static Dialog showSettingsRedirectionDialog(final Context context, final Activity activity) {
        analytics = FirebaseAnalytics.getInstance(context);

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_settings_redirection_notification);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);

        if (!((Activity) context).isFinishing()) {
            dialog.show();
            Bundle bundle = new Bundle();
            bundle.putString("app_screen", "settings_redirection_dialog");
            analytics.logEvent("scrn_view", bundle);
            analytics.logEvent("settings_redirection_dialog", new Bundle());
        }
        final Button btnNo = dialog.findViewById(R.id.btn_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("app_screen", "settings_redirection_dialog");
                bundle.putString("app_action", "do_not_enable");
                analytics.logEvent("btn_click", bundle);
                dialog.dismiss();
            }
        });

        final Button btnSettings = dialog.findViewById(R.id.btn_settings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("app_screen", "settings_redirection_dialog");
                bundle.putString("app_action", "redirect_to_settings");
                analytics.logEvent("btn_click", bundle);
                dialog.cancel();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Builds a "package:<this app's package>" uri, which the application-details
                // settings screen uses to pick the app.
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                context.startActivity(intent);
            }
        });

        return dialog;
    }

    /**
     * Also used as the fallback when the in-app review request fails; its positive button opens
     * the store listing.
     */
    public static void showThankYouDialog(final Context context) {

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.dialog_thank_you_title))
                .setMessage(context.getResources().getString(R.string.dialog_thank_you_content))
                .setNegativeButton(context.getResources().getString(R.string.dialog_close), null)
                .setPositiveButton(context.getResources().getString(R.string.dialog_comment), null).create();
        // Same show-then-wire order as showFeedbackDialog, since getButton returns a button only
        // after show().
        if (!((Activity) context).isFinishing()) {
            dialog.show();
            Bundle bundle = new Bundle();
            bundle.putString("app_screen", "like_dialog");
            analytics.logEvent("scrn_view", bundle);
        } else {
            // Never shown, so the dialog has no buttons
            return;
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("app_screen", "like_dialog");
                bundle.putString("app_action", "rate");
                analytics.logEvent("btn_click", bundle);
                analytics.logEvent("feedback_rate", new Bundle());
                dialog.dismiss();
                rateOnStore(context);
            }
        });
    }

    /**
     * Clears the "AdsSettings" file. After this the ad id
     * getters fall back to the built-in resource ids.
     */
    public static void clearAdsSettings(Context context) {
        // Uses the application context and the same private "AdsSettings" file that getAdsSetting
        // reads; commit() writes synchronously before the method returns.
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("AdsSettings", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Turns an hour and minute into display text through AlarmScheduler.buildCalendar and
     * formatTime, so the text follows the device's clock setting.
     */
    public static String formatReminderTime(Context context, int hour, int minute) {
        return formatTime(context, AlarmScheduler.buildCalendar(hour, minute));
    }

    public static String formatTime(Context context, Calendar c) {
        // "kk" runs 1 to 24, so midnight would show as "24:00"; "h:mm aa" gives a 1 to 12 hour
        // with an AM/PM marker. A null calendar gives "".
        String format = is24HourClock(context) ? "kk:mm" : "h:mm aa";
        return c == null ? "" : (String) DateFormat.format(format, c);
    }

    public static boolean is24HourClock(Context context) {
        return DateFormat.is24HourFormat(context);
    }

    /**
     * A non-empty "AdsSettings" value overrides the built-in resource; an absent key gives "" and
     * falls back to R.string.admob_id.
     */
    public static String getBannerAdId(Context context) {
        String adId = getAdsSetting(context, "admob_id_banners");
        if (!TextUtils.isEmpty(adId)) {
            return adId;
        }
        return context.getResources().getString(R.string.admob_id);
    }

    public static String getInterstitialAdId(Context context) {
        // The key is spelled "admob_id_interstials" and must match that spelling exactly where the
        // value is written.
        String adId = getAdsSetting(context, "admob_id_interstials");
        if (!TextUtils.isEmpty(adId)) {
            return adId;
        }
        return context.getResources().getString(R.string.admob_inter_id);
    }

    /**
     * Same override-then-fallback rule as the banner and interstitial getters, with native_ad_id
     * as the default.
     */
    public static String getNativeAdId(Context context) {
        String adId = getAdsSetting(context, "admob_id_natives");
        if (!TextUtils.isEmpty(adId)) {
            return adId;
        }
        return context.getResources().getString(R.string.native_ad_id);
    }

    /**
     * Returns "" when the key is missing, which the getters treat the same as an empty stored
     * value.
     */
    private static String getAdsSetting(Context context, String param) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("AdsSettings", Context.MODE_PRIVATE);
        return sharedPreferences.getString(param, "");
    }

    /**
     * Reverse of getLanguageName: tests the lowercased display name for a substring, so "Français"
     * gives "fr" and "Deutsch" gives "de". Anything unmatched, "English" or "" included, gives
     * "en"; a null language throws NullPointerException.
     */
    public static String languageCode(Context context, String language) {

        if (language.toLowerCase().contains("fran")) {
            return "fr";
        } else if (language.toLowerCase().contains("espa")) {
            return "es";
        } else if (language.toLowerCase().contains("deutsch")) {
            return "de";
        } else if (language.toLowerCase().contains("portug")) {
            return "pt";
        } else if (language.toLowerCase().contains("हिन्दी")) {
            return "hi";
        } else {
            return "en";
        }
    }

    /**
     * Picks one fact's "body" text from a per-language asset array and fills in its signature;
     * codes other than fr, es and de, pt and hi included, use facts_en.json.
     */
    public static String getRandomFact(Context context, String language, boolean pinnedFact) {

        String jsonLang = "";
        if (language.equalsIgnoreCase("fr")) {
            jsonLang = "facts_fr.json";
        } else if (language.equalsIgnoreCase("es")) {
            jsonLang = "facts_es.json";
        } else if (language.equalsIgnoreCase("de")) {
            jsonLang = "facts_de.json";
        } else {
            jsonLang = "facts_en.json";
        }

        try {
            // Getting JSON Array from asset.
            JSONArray quotes = new JSONArray(readAssetAsString(context, jsonLang));
            int quotesLength = quotes.length();
            int position = 0;

            // Unpinned calls use an unseeded Random, so repeated calls can return different facts.
            if (!pinnedFact) {
                Random rand = new Random();
                // nextInt needs a positive bound; an empty array makes it throw
                // IllegalArgumentException, which is not a JSONException.
                position = rand.nextInt(quotesLength);
            } else {
                // Seeding value using current date
                // Pick a fact for the day
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                // The milliseconds field is never reset, but dividing by 1000 drops it, so the
                // seed is the same for the whole local day. Every pinned call that day gives the
                // same position, as long as the array length stays the same.
                long factseed = (c.getTimeInMillis() / 1000L) + (long) (9999);
                Random rand = new Random(factseed);
                position = rand.nextInt(quotesLength);
            }

            // Pick one at random and return it
            try {
                // A JSONException from get, such as a missing "body" key, yields the E0 message; a
                // parse failure of the whole array yields E1 below.
                JSONObject item = (JSONObject) quotes.get(position);
                String factText = (String) item.get("body");

                return replaceSignature(context, factText, language);
            } catch (JSONException e) {
                String noFactAvailable = context.getResources().getString(R.string.no_fact_available) + " - E0";
                return noFactAvailable;
            }

        } catch (JSONException e) {
            // No fact available
            e.printStackTrace();
            String noFactAvailable = context.getResources().getString(R.string.no_fact_available) + " - E1";
            return noFactAvailable;
        }
    }

    /**
     * Reads an int field by name through reflection; any failure, such as an unknown name or a
     * non-int field, is wrapped in a RuntimeException naming the field and class.
     */
    public static int getResourceId(String pVariableName, Class<?> pResourcename) {
        try {
            Field idField = pResourcename.getDeclaredField(pVariableName);
            return idField.getInt(idField);
        } catch (Exception e) {
            throw new RuntimeException("No resource ID found for: "
                    + pVariableName + " / " + pResourcename, e);
        }
    }

    /**
     * Looks the name up as a field of ResourceIds, so getIdByName("x") returns the int value of
     * ResourceIds.x.
     */
    public static int getIdByName(String pVariableName) {
        return getResourceId(pVariableName, ResourceIds.class);
    }

    public static void sendFeedbackEmail(final Context context) {

        // Falls back to "Undefined" and -1 when the package lookup throws, so the email is still
        // sent with placeholder values.
        String versionName = "Undefined";
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        int versionCode = -1;
        try {
            versionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // Device info
        String buildInfo = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                + " " + android.os.Build.VERSION.RELEASE + " "
                + android.os.Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT]
                .getName();

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");

        // Recipient
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getResources().getString(R.string.email_support)});
        // Add a subject
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                context.getResources().getString(R.string.app_name)
                        + context.getResources().getString(R.string.email_help_us_subject_suffix));

        // Lines are joined with "<br/>" and turned into styled text by Html.fromHtml, so the
        // breaks appear in the email body instead of as literal tags.
        String message = context.getResources().getString(R.string.email_help_us_content_start) + "<br/><br/>"
                + context.getResources().getString(R.string.email_help_us_content_middle) + "<br/><br/>"
                + context.getResources().getString(R.string.email_help_us_content_app_name)
                + context.getResources().getString(R.string.app_name) + "<br/>"
                + context.getResources().getString(R.string.email_help_us_content_app_version)
                + versionName + "<br/>"
                + context.getResources().getString(R.string.email_help_us_content_app_version_code)
                + versionCode + "<br/>"
                + context.getResources().getString(R.string.email_help_us_content_device)
                + buildInfo + "<br/>";

        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message + ""));
        // Lists every activity that can take the send intent so a preferred mail client can be
        // pinned before the chooser is built.
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(emailIntent, 0);

        // Prefer the first Gmail activity when one is installed
        ResolveInfo best = null;
        // The first match wins: a package ending in ".gm" or an activity name containing "gmail";
        // if none matches, the intent stays implicit.
        for (ResolveInfo info : activities)
            if (info.activityInfo.packageName.endsWith(".gm")
                    || info.activityInfo.name.toLowerCase().contains("gmail")) {
                best = info;
                break;
            }
        if (best != null) {
            emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
        }

        // Add a chooser to fire
        if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.feedback_email_app_picker)));
        } else {
            Log.e("email_app_error", "Fail to find a mail application to share the recipe !");
        }
    }

    /**
     * Defaults to true when "settings_is_allowed_to_display_ad" has never been written, so ads
     * count as allowed until setAdsAllowed(false) runs.
     */
    public static boolean isAdAllowed(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean adAllowed = sharedPreferences.getBoolean("settings_is_allowed_to_display_ad", true);

        return adAllowed;
    }

    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            // Check if package is installed
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * True only for strings Integer.valueOf parses: "12", "-3" and "+3" pass, while "1.5", "", a
     * null, or an out-of-range "2147483648" throw NumberFormatException and return false.
     */
    public static boolean isNumeric(String str) {
        try {
            int d = Integer.valueOf(str);
        } catch (NumberFormatException ex) {
            return false;
        }
        return true;
    }

}
