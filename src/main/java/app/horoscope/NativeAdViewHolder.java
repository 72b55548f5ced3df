/*
 * Wraps an ad row. The constructor finds the NativeAdView in the inflated layout and registers its
 * media, headline, body, call-to-action and star-rating child views with it once.
 * populateNativeAdView then gets those same views back from the NativeAdView, so each bind only
 * sets values.
 */
package app.horoscope;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galvizo.discovery.aries.R;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;

class NativeAdViewHolder extends RecyclerView.ViewHolder {
    private NativeAdView nativeAdView;

    NativeAdViewHolder(View itemView) {
        super(itemView);
        nativeAdView = itemView.findViewById(R.id.native_ad_view_daily);

        nativeAdView.setMediaView(nativeAdView.findViewById(R.id.ad_media));

        // Register the view used for each individual asset.
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
        nativeAdView.setBodyView(nativeAdView.findViewById(R.id.ad_body));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
        nativeAdView.setStarRatingView(nativeAdView.findViewById(R.id.ad_stars));
    }

    public NativeAdView getNativeAdView() {
        return nativeAdView;
    }
}
