// Stand-in for Google Mobile Ads' RewardItem: the reward a rewarded ad grants. No rewarded ad
// ever loads here, so none is made.
package com.google.android.gms.ads.rewarded;

/**
 * Lacks the SDK's getAmount and getType.
 */
public interface RewardItem {
}
