/*
 * Presents the remove-ads offer. Billing is queried for two subscription SKUs, and the free-try
 * button and its description are filled from whichever details arrive. A tap launches the purchase
 * flow for the remove-ads subscription or, failing that, the free trial. Any completed purchase
 * logs an analytics event, turns ads off through AppFeedbackHelper and closes the screen. When
 * billing is not ready in onCreate, a pending flag defers the queries to onBillingSetupFinished.
 */
package com.galvizo.discovery.h12.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galvizo.discovery.aries.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.List;

import billing.BillingManager;

import app.feedback.AppFeedbackHelper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

public class RemoveAdsActivity extends AppCompatActivity {

    private BillingManager billingClient;
    /**
     * Set when billing was not ready in onCreate; cleared once onBillingSetupFinished has issued
     * the queries.
     */
    private boolean subscriptionQueryPending;
    private List<Purchase> purchases;
    /**
     * Filled by SKU detail responses; wherever both are present, the remove-ads details take
     * priority over the free-trial ones.
     */
    private SkuDetails removeAdsDetails;
    private SkuDetails freeTrialDetails;
    private FirebaseRemoteConfig remoteConfig;
    public Context context;

    /**
     * When neither details object has arrived yet, it shows a retry toast, logs to Crashlytics and
     * returns null, which the button passes on to launchPurchaseFlow unchanged.
     */
    private SkuDetails getPurchasableDetails() {
        if (removeAdsDetails != null) {
            return removeAdsDetails;
        } else if (freeTrialDetails != null) {
            return freeTrialDetails;
        }

        // Free try subscription not loaded for unknown reasons
        Toast.makeText(context, getResources().getString(R.string.notification_wait_retry), Toast.LENGTH_SHORT).show();
        FirebaseCrashlytics.getInstance().log("RemoveAdsActivity - Free Trial SkuDetails not yet loaded");
        return null;
    }

    /**
     * Builds a new Handler on the main looper on each call; it is used to move view updates from
     * billing callbacks onto the UI thread.
     */
    private Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    private String getFreeTrialSku() {
        // Always yields "aries_free_trial_1", since the lower-casing applies to a fixed string.
        return "Aries".toLowerCase() + "_free_trial_1";
    }

    private String getRemoveAdsSku() {
        // Read on every call, so the id follows whichever config is active: a value X gives
        // "aries_remove_ads_X", taken from the XML defaults until a fetch is activated.
        final String subscriptionPeriod = remoteConfig.getString("default_subscription_period");
        return "Aries".toLowerCase() + "_remove_ads_" + subscriptionPeriod;
    }

    private void fetchRemoteConfig() {
        // Same fetch as in the decans screen: a minimum cache interval of 43200 seconds, with
        // activation only on success.
        remoteConfig.fetch(43200L).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    remoteConfig.activate();
                }
            }
        });
    }

    /**
     * Every reported purchase is treated as an ad removal; each call logs one event and marks ads
     * as not allowed.
     */
    private void onPurchaseCompleted(Purchase purchase) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent("IAP_purchaseOK", new Bundle());
        AppFeedbackHelper.setAdsAllowed(this.context, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        remoteConfig = FirebaseRemoteConfig.getInstance();
        final FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        fetchRemoteConfig();

        // Layout
        getSupportActionBar().hide();
        setContentView(R.layout.screen_remove_ads_incitement);
        ImageButton imageButton = (ImageButton) findViewById(R.id.closeButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only finishes the screen; no purchase state is changed.
                finish();
            }
        });

        final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        Button freeTryButton = (Button) findViewById(R.id.removeAdsFreeTryButton);
        freeTryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logEvent("IAP_Free_Trial_purchaseIntention", new Bundle());
                // Uses the remove-ads details first, then the free-trial ones;
                // getPurchasableDetails covers the case where neither has arrived.
                billingClient.launchPurchaseFlow(getPurchasableDetails());
            }
        });

        BillingManager.BillingListener billingListener = createBillingListener();
        billingClient = new BillingManager(this, billingListener);

        // When billing is not ready, both the detail and purchase queries wait for
        // onBillingSetupFinished through the pending flag.
        if (billingClient.isReady()) {
            billingClient.queryPurchases("subs");
        } else {
            subscriptionQueryPending = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            // Ends the connection of the BillingManager built in onCreate; the null check covers a
            // destroy that happens before it was assigned.
            billingClient.endConnection();
        }
    }

    public BillingManager.BillingListener createBillingListener() {
        return new BillingManager.BillingListener() {
            @Override
            public void onPurchaseAcknowledged() {
                Toast.makeText(context, getResources().getString(R.string.notification_purchase_acknowledged), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onQueryPurchasesResponse(int responseCode, List<Purchase> purchasesList) {
                // Keeps the latest list exactly as delivered.
                purchases = purchasesList;
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                // A null or empty update leaves the screen open; otherwise every purchase is
                // handled and the screen closes once.
                if (purchases != null && !purchases.isEmpty()) {
                    for (Purchase purchase : purchases) {
                        onPurchaseCompleted(purchase);
                    }
                    finish();
                }
            }

            @Override
            public void onSkuDetailsResponse(List<SkuDetails> skuDetailsList) {
                // Remove Ads IAP subscription
                if (skuDetailsList != null) {
                    // Ids are matched case-insensitively against the current remove-ads id and the
                    // fixed free-trial id; other SKUs are ignored, and a later match replaces an
                    // earlier one.
                    for (SkuDetails skuDetails : skuDetailsList) {
                        String sku = skuDetails.getSku();
                        if (sku.equalsIgnoreCase(getRemoveAdsSku())) {
                            removeAdsDetails = skuDetails;
                            skuDetails.getSubscriptionPeriod();
                        } else if (sku.equalsIgnoreCase(getFreeTrialSku())) {
                            freeTrialDetails = skuDetails;
                        }
                    }

                    // Set whether "Free Try Now" is active
                    if (removeAdsDetails != null) {
                        final String price = removeAdsDetails.getPrice();
                        final String period = removeAdsDetails.getSubscriptionPeriod();
                        boolean ok;
                        String subscriptionPeriod;
                        // Maps the ISO 8601 period code to a localized label; default shares the
                        // P1M case, so an unrecognized period is shown as monthly.
                        switch (period) {
                            default:
                            case "P1M":
                                subscriptionPeriod = getResources().getString(R.string.P1M);
                                ok = true;
                                break;
                            case "P3M":
                                subscriptionPeriod = getResources().getString(R.string.P3M);
                                ok = true;
                                break;
                            case "P6M":
                                subscriptionPeriod = getResources().getString(R.string.P6M);
                                ok = true;
                                break;
                            case "P1Y":
                                subscriptionPeriod = getResources().getString(R.string.P1Y);
                                ok = true;
                                break;
                            case "P1W":
                                subscriptionPeriod = getResources().getString(R.string.P1W);
                                ok = true;
                                break;
                        }
                        final String description = getResources().getString(R.string.iap_free_try_description);
                        // The description is a format string that takes the price first and the
                        // period label second.
                        final String message = String.format(description, price, subscriptionPeriod);
                        // Update the page
                        final boolean button = ok;
                        // Posted to the main looper so the views are touched on the UI thread,
                        // whichever thread delivers this callback.
                        getMainHandler().post(() -> {
                            postFreeTryState(button, message);
                        });
                    } else if (freeTrialDetails == null) {
                        boolean ok = false;
                        String freeTryMessage = getResources().getString(R.string.notification_wait_retry);
                        final boolean button = ok;
                        final String message = freeTryMessage;
                        getMainHandler().post(() -> {
                            postFreeTryState(button, message);
                        });

                    } else {
                        // Only the free trial is available: its price is shown with the monthly
                        // label, whatever its own period is.
                        final String price = freeTrialDetails.getPrice();
                        boolean ok = true;
                        final String subscriptionPeriod = getResources().getString(R.string.P1M);
                        final String description = getResources().getString(R.string.iap_free_try_description);
                        final String message = String.format(description, price, subscriptionPeriod);
                        // Update the page
                        final boolean button = ok;
                        final String freeTryMessage = message;
                        getMainHandler().post(() -> {
                            postFreeTryState(button, freeTryMessage);
                        });
                    }
                }
            }

            // Enables or disables the free-try button and makes the description visible with the
            // given text.
            private void postFreeTryState(final boolean state, final String message) {
                Button freeTryButton = (Button) findViewById(R.id.removeAdsFreeTryButton);
                freeTryButton.setEnabled(state);
                TextView textView = (TextView) findViewById(R.id.textFreeTryDescription);
                textView.setText(message);
                textView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Run the queries deferred in onCreate because the billing client was not ready yet.
                if (subscriptionQueryPending) {
                    // Both SKUs go into one subscription detail query, followed by a purchases
                    // query, whose answers arrive through the callbacks above.
                    List<String> skuList = new ArrayList<>();
                    skuList.add(getRemoveAdsSku());
                    skuList.add(getFreeTrialSku());
                    billingClient.querySkuDetails(skuList, "subs");
                    billingClient.queryPurchases("subs");
                    // Clearing the flag keeps a later setup callback from repeating the queries.
                    subscriptionQueryPending = false;
                }
            }
        };
    }
}
