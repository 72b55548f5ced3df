/*
 * Wraps one BillingClient tied to an Activity. The constructor connects at once and reports setup
 * through BillingListener. Callers then query purchases and product details, launch the purchase
 * flow and acknowledge purchases. Results arrive through the library's async callbacks, or through
 * this class acting as PurchasesUpdatedListener. Each result is forwarded to the single listener
 * via mainHandler. The activity is kept for launchBillingFlow.
 */
package billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's wrapper over the Play Billing client. Every listener call is posted to the main
 * thread, because the library may answer on its own threads and the screens touch their views.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    public interface BillingListener {
        /** Purchases from a completed purchase flow or from an OK purchases query. */
        void onPurchasesUpdated(List<Purchase> purchases);

        void onSkuDetailsResponse(List<SkuDetails> skuDetailsList);

        void onBillingSetupFinished(BillingResult billingResult);

        void onQueryPurchasesResponse(int responseCode, List<Purchase> purchases);

        void onPurchaseAcknowledged();
    }

    private final Activity activity;
    private final BillingListener listener;
    private final BillingClient billingClient;
    /**
     * Posting through this handler runs every listener call on the main thread, in the order
     * posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        // setListener(this) routes purchase flow outcomes to onPurchasesUpdated below.
        // enablePendingPurchases must be called before build.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                Log.d(TAG, "Setup finished: " + billingResult.getResponseCode());
                mainHandler.post(() -> listener.onBillingSetupFinished(billingResult));
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing service disconnected");
            }
        });
    }

    public boolean isReady() {
        return billingClient.isReady();
    }

    /**
     * Answers with onQueryPurchasesResponse; an OK answer is also handed to onPurchasesUpdated,
     * so the screens follow purchases made elsewhere (or gone).
     */
    public void queryPurchases(String skuType) {
        // Both calls run in one posted Runnable, so onQueryPurchasesResponse always comes first. A
        // non-OK answer reaches only onQueryPurchasesResponse.
        billingClient.queryPurchasesAsync(skuType, (billingResult, purchases) -> mainHandler.post(() -> {
            listener.onQueryPurchasesResponse(billingResult.getResponseCode(), purchases);
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                listener.onPurchasesUpdated(purchases);
            }
        }));
    }

    /** When the library gives no details (e.g. billing unavailable), the listener gets an empty list. */
    public void querySkuDetails(List<String> skuList, String skuType) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            // The BillingResult is not passed on. The listener therefore sees a failure and "no
            // matching products" alike, as an empty list.
            final List<SkuDetails> details = skuDetailsList != null ? skuDetailsList : new ArrayList<>();
            mainHandler.post(() -> listener.onSkuDetailsResponse(details));
        });
    }

    /** Does nothing for null details: the caller has already asked the user to retry. */
    public void launchPurchaseFlow(SkuDetails skuDetails) {
        if (skuDetails == null) {
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        // The code only says whether the flow opened. The purchase outcome arrives later through
        // onPurchasesUpdated.
        BillingResult result = billingClient.launchBillingFlow(activity, params);
        Log.d(TAG, "Purchase flow: " + result.getResponseCode());
    }

    public void acknowledge(Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        // Only success is reported. A failed acknowledgement produces no listener call.
        billingClient.acknowledgePurchase(params, billingResult -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                mainHandler.post(listener::onPurchaseAcknowledged);
            }
        });
    }

    /**
     * Posts already queued on mainHandler still run after this.
     */
    public void endConnection() {
        billingClient.endConnection();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "Purchases updated: " + billingResult.getResponseCode());
        // Non-OK results, such as a cancelled flow, stop at the log, and the listener is not told.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            mainHandler.post(() -> listener.onPurchasesUpdated(purchases));
        }
    }
}
