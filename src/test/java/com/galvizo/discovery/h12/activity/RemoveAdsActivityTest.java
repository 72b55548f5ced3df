/*
 * Drives the remove-ads screen and the home screen under Robolectric. Subscription details and
 * purchases are fed straight into the listener each activity returns from createBillingListener.
 * The tests then check the description text, the button state, toasts, whether the activity
 * finishes, and the ad-allowed flag read back through AppFeedbackHelper. The two JSON factory
 * helpers let each test choose the period, the renewal flag and the purchase time. After a screen
 * opens or a response arrives, the main looper is idled so that anything the activity posted has
 * run before the asserts.
 */
package com.galvizo.discovery.h12.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.galvizo.discovery.aries.R;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import app.feedback.AppFeedbackHelper;
import billing.BillingManager;

/**
 * The remove-ads screen and the home screen's purchase state. There is no Play Store here, so the
 * real billing client answers that billing is unavailable; details and purchases are handed to the
 * screens' listeners by the tests themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsActivityTest {

    /**
     * The description must contain this price verbatim, so its comma and symbol have to survive
     * the string formatting; price_amount_micros in details() is the same amount in millionths.
     */
    private static final String PRICE = "2,99 €";

    /**
     * Parses a subscription SkuDetails from its JSON form; only the product id and the ISO 8601
     * subscriptionPeriod vary, e.g. details("aries_remove_ads_1m", "P3M") gives a three-month item
     * at PRICE.
     */
    private static SkuDetails details(String sku, String period) throws Exception {
        return new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"subs\",\"price\":\"" + PRICE + "\","
                + "\"price_amount_micros\":2990000,\"price_currency_code\":\"EUR\","
                + "\"subscriptionPeriod\":\"" + period + "\",\"title\":\"Remove ads\",\"description\":\"\"}");
    }

    /**
     * An acknowledged purchase of aries_remove_ads_1m at purchaseTime in epoch milliseconds; the
     * home-screen test varies the renewal flag and the time to find when ads come back.
     */
    private static Purchase purchase(boolean autoRenewing, long purchaseTime) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.0000\",\"packageName\":\"com.galvizo.discovery.aries\","
                + "\"productId\":\"aries_remove_ads_1m\",\"purchaseTime\":" + purchaseTime + ",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"autoRenewing\":" + autoRenewing + ",\"acknowledged\":true}", "signature");
    }

    /** What the app's FirebaseInitProvider does at process start (Robolectric starts no providers). */
    @Before
    public void initFirebase() {
        // Dropping the app left by an earlier test keeps initializeApp from failing on an already
        // existing default app.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    /**
     * setup() runs create, start and resume and makes the window visible; idling afterwards runs
     * whatever those callbacks posted before any view is read.
     */
    private static RemoveAdsActivity openRemoveAds() {
        RemoveAdsActivity activity = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void withoutSkuDetailsAsksToRetry() {
        // No details have been fed, so the screen shows the wait-and-retry text in place of a
        // price and keeps the button disabled.
        RemoveAdsActivity activity = openRemoveAds();
        TextView description = activity.findViewById(R.id.textFreeTryDescription);
        Button button = activity.findViewById(R.id.removeAdsFreeTryButton);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals(activity.getString(R.string.notification_wait_retry), description.getText().toString());
        assertFalse(button.isEnabled());

        // A click without details only asks to retry.
        button.performClick();
        // View.performClick runs the listener even though the button is disabled, so this reaches
        // the handler's own no-details branch, which toasts and leaves ads allowed.
        assertEquals(activity.getString(R.string.notification_wait_retry), ShadowToast.getTextOfLatestToast());
        assertTrue(AppFeedbackHelper.isAdAllowed(activity));
    }

    @Test
    public void showsPriceAndPeriodAndLaunchesPurchaseFlow() throws Exception {
        RemoveAdsActivity activity = openRemoveAds();
        BillingManager.BillingListener listener = activity.createBillingListener();
        // The id is built from the remote-config default_subscription_period value, so the fed
        // details carry the id of the default plan.
        String sku = "aries_remove_ads_" + FirebaseRemoteConfig.getInstance().getString("default_subscription_period");
        // Each period is paired by index with the label the description must show, e.g. P3M with
        // R.string.P3M.
        String[] periods = {"P1M", "P3M", "P6M", "P1Y", "P1W"};
        int[] labels = {R.string.P1M, R.string.P3M, R.string.P6M, R.string.P1Y, R.string.P1W};
        TextView description = activity.findViewById(R.id.textFreeTryDescription);
        Button button = activity.findViewById(R.id.removeAdsFreeTryButton);
        for (int i = 0; i < periods.length; i++) {
            // Each round replaces the details; for P1Y the text must equal
            // iap_free_try_description formatted with PRICE and the P1Y label.
            listener.onSkuDetailsResponse(Collections.singletonList(details(sku, periods[i])));
            shadowOf(Looper.getMainLooper()).idle();
            String expected = String.format(activity.getString(R.string.iap_free_try_description), PRICE, activity.getString(labels[i]));
            assertEquals(expected, description.getText().toString());
            assertTrue(button.isEnabled());
        }

        // The click hands the details to the billing client, which refuses: nothing is paid.
        ShadowLog.clear();
        // Because the log is cleared first, a BillingManager line starting with Purchase flow can
        // only come from this click.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("BillingManager").stream().anyMatch(l -> l.msg.startsWith("Purchase flow")));
        assertFalse(activity.isFinishing());
        assertTrue(AppFeedbackHelper.isAdAllowed(activity));
    }

    @Test
    public void freeTrialDetailsAloneShowMonthlyPrice() throws Exception {
        RemoveAdsActivity activity = openRemoveAds();
        // Only the free-trial details arrive, with no remove-ads id, yet the price still shows
        // with the one-month label and the button is enabled.
        activity.createBillingListener().onSkuDetailsResponse(Collections.singletonList(details("aries_free_trial_1", "P1M")));
        shadowOf(Looper.getMainLooper()).idle();
        TextView description = activity.findViewById(R.id.textFreeTryDescription);
        assertEquals(String.format(activity.getString(R.string.iap_free_try_description), PRICE, activity.getString(R.string.P1M)),
                description.getText().toString());
        assertTrue(activity.findViewById(R.id.removeAdsFreeTryButton).isEnabled());
    }

    @Test
    public void completedPurchaseTurnsAdsOffAndCloses() throws Exception {
        RemoveAdsActivity activity = openRemoveAds();
        BillingManager.BillingListener listener = activity.createBillingListener();
        // An empty purchase list changes nothing: the screen stays open and ads stay allowed.
        listener.onPurchasesUpdated(Collections.<Purchase>emptyList());
        assertFalse(activity.isFinishing());
        assertTrue(AppFeedbackHelper.isAdAllowed(activity));

        // A renewing purchase made now turns ads off and finishes the screen within the listener
        // call, since no looper idle comes between.
        listener.onPurchasesUpdated(Collections.singletonList(purchase(true, System.currentTimeMillis())));
        assertFalse(AppFeedbackHelper.isAdAllowed(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeButtonCloses() {
        RemoveAdsActivity activity = openRemoveAds();
        activity.findViewById(R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeFollowsPurchaseState() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        BillingManager.BillingListener listener = home.createBillingListener();
        View removeAds = home.findViewById(R.id.buttonRemoveAds);
        long now = System.currentTimeMillis();

        // A renewing purchase one day old (now minus 86,400,000 ms) still turns ads off and hides
        // the remove-ads button.
        listener.onPurchasesUpdated(Collections.singletonList(purchase(true, now - 24 * 3600 * 1000L)));
        assertFalse(AppFeedbackHelper.isAdAllowed(home));
        assertNotEquals(View.VISIBLE, removeAds.getVisibility());

        // A non-renewing purchase ten minutes old no longer counts, while the next one, a minute
        // old, does: the cut-off lies between one and ten minutes after purchaseTime.
        listener.onPurchasesUpdated(Collections.singletonList(purchase(false, now - 10 * 60 * 1000L)));
        assertTrue(AppFeedbackHelper.isAdAllowed(home));

        listener.onPurchasesUpdated(Collections.singletonList(purchase(false, now - 60 * 1000L)));
        assertFalse(AppFeedbackHelper.isAdAllowed(home));

        // An empty list brings ads back, so the flag follows every update rather than sticking
        // once set.
        listener.onPurchasesUpdated(Collections.<Purchase>emptyList());
        assertTrue(AppFeedbackHelper.isAdAllowed(home));
    }
}
