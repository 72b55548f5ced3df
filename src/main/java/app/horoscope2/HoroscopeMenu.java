/*
 * Supplies horoscope resources and builds the app's options menu. The text helpers turn a name
 * into a resource id through AppFeedbackHelper.getIdByName and read that string from the context's
 * resources, while the sign and month helpers map numbers to logo drawables and two-digit codes.
 * addMenuItems adds up to five items, each with its own click listener that logs to Firebase
 * Analytics or opens an activity, a share chooser, a store page or the rating dialog, all through
 * the captured context.
 */
package app.horoscope2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.galvizo.discovery.aries.R;
import com.galvizo.discovery.h12.activity.RemoveAdsActivity;
import com.galvizo.discovery.h12.activity.SettingsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Random;

import app.feedback.AppFeedbackHelper;
import preferences.AppPreferences;

public final class HoroscopeMenu {
    public static String getDailyContent(final Context context) {
        // The suffix is always 1, so every call reads the same push_daily_content_1 string.
        int resourceId = AppFeedbackHelper.getIdByName("push_daily_content_" + 1);
        return context.getResources().getString(resourceId);
    }

    public static String getDailyTitle(final Context context) {
        // The title suffix is picked at random from 1 to 33 inclusive, so each call may return a
        // different title.
        int resourceId = AppFeedbackHelper.getIdByName("push_daily_title_" + randomInRange(1, 33));
        return context.getResources().getString(resourceId);
    }

    /**
     * Returns a value in [min, max] with both ends included: for 1 and 33, nextInt(33) yields 0 to
     * 32 and adding 1 gives 1 to 33. min must be below max or IllegalArgumentException is thrown;
     * a new Random is created on each call.
     */
    private static int randomInRange(int min, int max) {
        if ( min >= max ) {
            throw new IllegalArgumentException("max must be greater than min");
        }
        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }

    /**
     * Maps 1 to 12 to the sign logos in zodiac order starting at Aries; any other value, including
     * 0 or a negative, falls back to the Aries logo.
     */
    public static int getSignLogo(int sign){
        if (sign == 1) {
            return R.drawable.logo_aries;
        }else if (sign == 2) {
            return R.drawable.logo_taurus;
        }else if (sign == 3) {
            return R.drawable.logo_gemini;
        }else if (sign == 4) {
            return R.drawable.logo_cancer;
        }else if (sign == 5) {
            return R.drawable.logo_leo;
        }else if (sign == 6) {
            return R.drawable.logo_virgo;
        }else if (sign == 7) {
            return R.drawable.logo_libra;
        }else if (sign == 8) {
            return R.drawable.logo_scorpio;
        }else if (sign == 9) {
            return R.drawable.logo_sagittarius;
        }else if (sign == 10) {
            return R.drawable.logo_capricorn;
        }else if (sign == 11) {
            return R.drawable.logo_aquarius;
        }else if (sign == 12) {
            return R.drawable.logo_pisces;
        }
        return R.drawable.logo_aries;
    }

    /**
     * Returns months 1 to 12 as a two-digit, zero-padded string, e.g. 7 gives 07; any other value
     * falls back to 01.
     */
    public static String getMonthCode(int month){
        if (month == 1) {
            return "01";
        }else if (month == 2) {
            return "02";
        }else if (month == 3) {
            return "03";
        }else if (month == 4) {
            return "04";
        }else if (month == 5) {
            return "05";
        }else if (month == 6) {
            return "06";
        }else if (month == 7) {
            return "07";
        }else if (month == 8) {
            return "08";
        }else if (month == 9) {
            return "09";
        }else if (month == 10) {
            return "10";
        }else if (month == 11) {
            return "11";
        }else if (month == 12) {
            return "12";
        }
        return "01";
    }

    /**
     * Items appear in the order they are added. context must be an Activity, because the click
     * handlers cast it and would throw ClassCastException otherwise. The other-signs item sets no
     * setShowAsAction, so it stays in
     * the overflow menu. The same menu instance is returned.
     */
    public static Menu addMenuItems(Menu menu, final Context context, final Context appContext,
                                    final boolean showShareOption) {

        // One analytics instance is shared by all the click listeners created below.
        final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);

        // Remove-ads is offered only when both AppFeedbackHelper checks pass, so this item may be
        // absent and the share item then comes first.
        if ( !AppFeedbackHelper.isNever() && AppFeedbackHelper.isAdAllowed(context) ) {
            menu.add(context.getString(R.string.menu_remove_ads))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            Bundle params = new Bundle();
                            params.putString("app_screen", "menu-bar");
                            params.putString("app_action", "remove-ads");
                            // Two events are logged per click: a generic button click carrying
                            // screen and action, and a purchase-intention event with no
                            // parameters.
                            analytics.logEvent("btn_click", params);
                            analytics.logEvent("IAP_infoIntention", new Bundle());
                            Intent intent = new Intent(context, RemoveAdsActivity.class);
                            context.startActivity(intent);

                            ((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                            // Returning true marks the click as handled.
                            return true;
                        }
                    }).setIcon(R.drawable.ic_remove_ads)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // The share item exists only when the caller asks for it.
        if ( showShareOption) {
            menu.add(context.getString(R.string.menu_share))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {

                            Bundle params = new Bundle();
                            params.putString("content_type", "horoscope");
                            analytics.logEvent("share", params);

                            final AppPreferences preferences = AppPreferences.getInstance(context);
                            // prepareShareText runs first because shareText is read right after it
                            // for the extra text.
                            preferences.prepareShareText(context);

                            Intent i = new Intent(android.content.Intent.ACTION_SEND);
                            i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_horoscope_subject));
                            i.putExtra(Intent.EXTRA_TEXT, preferences.shareText);
                            i.setType("text/plain");
                            // Wrapping the intent in a chooser makes the system ask which app to
                            // share with instead of using a default.
                            context.startActivity(Intent.createChooser(i, context.getString(R.string.title_window_share_horoscope)));

                            return true;
                        }
                    }).setIcon(R.drawable.ic_share)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        menu.add(context.getString(R.string.menu_other_signs))
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // A device with no app able to open the web link throws
                        // ActivityNotFoundException, which is caught and shown as a long toast
                        // instead of crashing.
                        try {
                            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID")));
                            ((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        } catch ( ActivityNotFoundException e ) {
                            Toast.makeText(context, context.getString(R.string.notification_market_not_installed), Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }).setIcon(R.drawable.ic_more_apps);

        menu.add(context.getString(R.string.menu_rate))
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The rating item only delegates to AppFeedbackHelper.showRateDialog and
                        // logs no analytics event.
                        AppFeedbackHelper.showRateDialog(context);
                        return true;
                    }
                }).setIcon(R.drawable.ic_rating)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(context.getString(R.string.menu_settings))
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Settings opens with the same slide-left transition as the remove-ads and
                        // other-signs items.
                        Intent intent = new Intent(context, SettingsActivity.class);
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        return true;
                    }
                }).setIcon(R.drawable.ic_settings)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return menu;
    }
}
