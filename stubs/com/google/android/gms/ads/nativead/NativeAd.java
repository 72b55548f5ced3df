// Stand-in for Google Mobile Ads' NativeAd: the assets a native ad card shows. No load ever
// fills here, so no instance is made; the type is what the app's lists and adapters name.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract Double getStarRating();

    public abstract void destroy();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
