// Stand-in for Google Mobile Ads' FullScreenContentCallback (interstitial and rewarded ads). No
// full-screen ad is ever loaded here, so nothing calls these.
package com.google.android.gms.ads;

/**
 * Lacks the SDK's onAdClicked and onAdImpression callbacks.
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
