// Stand-in for Google Mobile Ads' AdView: a plain, empty FrameLayout. Every loadAd answers
// "no fill": onAdFailedToLoad is posted on the main looper, so the app's fallback runs.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final AdListener listener = adListener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", MobileAds.ERROR_DOMAIN));
                }
            }
        });
    }

    /** Drops a pending answer: a destroyed view calls back no more. */
    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Empty here; in Google Mobile Ads, pause and resume halt and restart the view's ad
     * processing.
     */
    public void pause() {
    }

    public void resume() {
    }
}
