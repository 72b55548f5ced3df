// Stand-in for Google Mobile Ads' InitializationStatus: handed to the initialisation listener;
// there are no mediation adapters to report on here.
package com.google.android.gms.ads.initialization;

/**
 * Lacks the SDK's getAdapterStatusMap.
 */
public interface InitializationStatus {
}
