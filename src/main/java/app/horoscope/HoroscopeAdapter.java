/*
 * Shows a mixed list in a RecyclerView: the last position is a footer, NativeAd entries become ad
 * rows, position 0 becomes a date header unless the category is "type_sign_compatibility", and the
 * other entries become HoroscopeItem cards. getItemViewType picks the type, onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder recomputes the type to cast the
 * entry and fill the holder. Content cards show each share button only when a matching app is
 * installed. A card with code "CATCPN" swaps its share buttons for an enable button that opens a
 * settings dialog. The analytics and crash-log handles are static and are set again by each
 * constructor.
 */
package app.horoscope;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.feedback.AppFeedbackHelper;
import preferences.AppPreferences;
import com.galvizo.discovery.aries.R;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

public class HoroscopeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder, so the four values must stay distinct.
     */
    private static final int ITEM = 0;
    private static final int UNIFIED_AD = 1;
    private static final int HEADER = 2;
    private static final int FOOTER = 3;

    private final Context context;
    /**
     * Entry types depend on position: a String header, NativeAd objects and HoroscopeItem cards,
     * with the last entry always shown as the footer whatever it holds.
     */
    private final List<Object> items;
    /**
     * Read in getItemViewType to drop the header, and in onBindViewHolder to hide ratings for
     * "type_month"; the second check calls a method on it, so it must be non-null there.
     */
    private final String category;

    /**
     * Static, so all adapter instances share it, and each constructor replaces it with the
     * instance for its own context.
     */
    private static FirebaseAnalytics analytics;

    /**
     * Reset to false each time the settings dialog opens, and set to true only when that dialog is
     * cancelled.
     */
    private boolean dialogCancelled = false;

    /**
     * Looks up the card's child views once per inflated content layout, so each bind only updates
     * their text, visibility and listeners.
     */
    public static class ContentViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final TextView content;
        private final RatingBar ratingBar;
        private final ConstraintLayout cardLayout;
        private final ImageButton genericShareButton;
        private final ImageButton twitterShareButton;
        private final ImageButton whatsappShareButton;
        private final Button enableButton;


        ContentViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title_text);
            content = itemView.findViewById(R.id.content_text);
            ratingBar = itemView.findViewById(R.id.ratingbar);
            cardLayout = itemView.findViewById(R.id.card_upper_constraint_layout);
            genericShareButton = itemView.findViewById(R.id.share_generic);
            twitterShareButton = itemView.findViewById(R.id.share_twitter);
            whatsappShareButton = itemView.findViewById(R.id.share_whatsapp);
            enableButton = itemView.findViewById(R.id.btn_enable);

        }
    }

    /**
     * Shared in the same way as analytics; every getItemViewType call writes a breadcrumb to it,
     * so the constructor must have set it before the first layout.
     */
    private static FirebaseCrashlytics crashlytics;

    /**
     * The list is kept by reference, not copied. items is assigned before getItemCount is called,
     * so the log line reports the starting size, and a null list throws at that call.
     */
    public HoroscopeAdapter(Context context, List<Object> items, String category) {
        this.context = context;
        this.items = items;
        this.category = category;

        HoroscopeAdapter.analytics = FirebaseAnalytics.getInstance(context);
        HoroscopeAdapter.crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("RecyclerViewAdapter - instantiation with " + getItemCount() + " item(s).");
    }

    /**
     * Turns each literal two-character backslash-n sequence into a real line break, e.g.
     * "Love\\nWork" is shown on two lines; a null text throws.
     */
    private String formatText(String text) {
        return text.replace("\\n", "\n");
    }

    /**
     * Logs a btn_click event tagged "generic", then passes the title and formatted content to
     * AppFeedbackHelper with code -1 and an empty package.
     */
    private void shareGeneric(HoroscopeItem item, View view) {
        Bundle bundle = new Bundle();
        bundle.putString("app_screen", "horoscope");
        bundle.putString("app_action", "generic");
        analytics.logEvent("btn_click", bundle);

        AppFeedbackHelper.shareApp(context, -1, "",
                null, item.getTitle(), formatText(item.getContent()));
    }

    private void shareTwitter(HoroscopeItem item, View view) {
        Bundle bundle = new Bundle();
        bundle.putString("app_screen", "horoscope");
        bundle.putString("app_action", "twitter");
        analytics.logEvent("btn_click", bundle);

        // Unlike the generic share, this one uses code 2 and the package that AppFeedbackHelper
        // finds for the Twitter client.
        AppFeedbackHelper.shareApp(context, 2,
                AppFeedbackHelper.findTwitterPackage(context), null, item.getTitle(), formatText(item.getContent()));
    }

    private void shareWhatsapp(HoroscopeItem item, View view) {
        Bundle bundle = new Bundle();
        bundle.putString("app_screen", "horoscope");
        bundle.putString("app_action", "whatsapp");
        analytics.logEvent("btn_click", bundle);

        // Uses code 3 with an empty package string; the button only appears after the bind has
        // checked that the WhatsApp package is installed.
        AppFeedbackHelper.shareApp(context, 3, "",
                null, item.getTitle(), formatText(item.getContent()));
    }

    private void showSettingsRedirectionDialog(View view) {
        Log.d("NOTIFWORKFLOW", "onBindViewHolder - Card for notifications permission has been clicked");
        dialogCancelled = false;

        // The context is cast to Activity, so the adapter must be built with an Activity context,
        // or this throws ClassCastException when the button is pressed.
        Dialog redirectionDialog = AppFeedbackHelper.showSettingsRedirectionDialog(context, (Activity) context);
        redirectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        redirectionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Only the cancel path changes stored state: it loads the shared preferences and
                // then sets the default-reminder-pending flag.
                dialogCancelled = true;
                Log.d("NOTIFWORKFLOW", "onBindViewHolder - SettingsRedirectionNotificationDialog has been accepted");
                AppPreferences mAppPreferences = AppPreferences.getInstance(context);
                mAppPreferences.load(context);
                mAppPreferences.setDefaultReminderPending(true);
            }
        });

    }

    /**
     * Copies the headline, body and call-to-action text into the asset views that
     * NativeAdViewHolder registered, then attaches the ad. The casts require those layout views to
     * be a TextView and a Button.
     */
    private void populateNativeAdView(NativeAd nativeAd,
                                      NativeAdView adView) {

        // Set other ad assets.
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // Show the star rating only when the ad has one
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());

            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        // The entry is fetched before any check, so a position outside the list throws here.
        Object recyclerViewItem = items.get(position);
        // The order of the checks matters: the last position is always FOOTER, even when it holds
        // a NativeAd or an item. Example: five entries [String, item, ad, item, any] in another
        // category give HEADER, ITEM, UNIFIED_AD, ITEM, FOOTER. A one-entry list has only a footer
        // and no header.
        if (position == getItemCount() - 1) {
            crashlytics.log("RecyclerViewAdapter - getItemViewType: footer (position: " + position + ")");
            return FOOTER;
        } else if (recyclerViewItem instanceof NativeAd) {
            crashlytics.log("RecyclerViewAdapter - getItemViewType: native ad (position: " + position + ")");
            return UNIFIED_AD;
        } else {
            if (!"type_sign_compatibility".equals(category)) {
                if (position == 0) {
                    crashlytics.log("RecyclerViewAdapter - getItemViewType: header (position: " + position + ")");
                    return HEADER;
                } else {
                    crashlytics.log("RecyclerViewAdapter - getItemViewType: item (position: " + position + ")");
                    return ITEM;
                }


            } else {

                crashlytics.log("RecyclerViewAdapter - getItemViewType: item (position: " + position + ")");
                return ITEM;


            }

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Any type other than ad, header or footer, ITEM included, gets the content card layout.
        switch (viewType) {
            case UNIFIED_AD:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_unified, parent, false);
                return new NativeAdViewHolder(view);
            case HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_header, parent, false);
                return new HeaderViewHolder(view);
            case FOOTER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_footer, parent, false);
                return new FooterViewHolder(view);
            default:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_content, parent, false);
                return new HoroscopeAdapter.ContentViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is worked out again from the position, so each cast below assumes the holder
        // was created for that same type. FOOTER has no case, so the footer stays as it was
        // inflated.
        int viewType = getItemViewType(position);

        switch (viewType) {
            case UNIFIED_AD:
                NativeAdViewHolder nativeAdViewHolder = (NativeAdViewHolder) holder;
                NativeAd nativeAd = (NativeAd) items.get(position);
                populateNativeAdView(nativeAd, nativeAdViewHolder.getNativeAdView());
                break;
            case ITEM:
                HoroscopeAdapter.ContentViewHolder contentHolder = (HoroscopeAdapter.ContentViewHolder) holder;
                HoroscopeItem currentItem = (HoroscopeItem) items.get(position);

                contentHolder.title.setText(currentItem.getTitle());
                contentHolder.content.setText(formatText(currentItem.getContent()));
                // A recycled holder may keep the zero height or smaller size set below for an
                // earlier item, so both are restored first.
                contentHolder.title.setMinHeight(0);
                contentHolder.title.setMaxHeight(Integer.MAX_VALUE);
                // The normal title size is also applied on every bind, because a long title
                // shrinks it below.
                contentHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.horo_title_textSize));
                if (TextUtils.isEmpty(currentItem.getTitle())) {
                    // An empty or null title collapses the view to zero height, and the size check
                    // for long titles is skipped.
                    contentHolder.title.setHeight(0);
                } else if (currentItem.getTitle().length() > 20) {
                    // Use the smaller text size for titles longer than 20 characters
                    contentHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.horo_subcategory_textSize));
                }
                // The rating is set on the bar even when the bar is hidden. The bar shows only if
                // a rating exists, the category is not "type_month" in any letter case, and the
                // integer part is not -1. For example, -1.5 truncates to -1 and is hidden, while
                // -0.5 truncates to 0 and is shown.
                if (currentItem.getRating() != null) {
                    Double rate = currentItem.getRating();
                    float rateF = rate.floatValue();
                    contentHolder.ratingBar.setRating(rateF);
                    if (category.equalsIgnoreCase("type_month")) {
                        contentHolder.ratingBar.setVisibility(View.GONE);

                    } else if (rate.intValue() == -1) {
                        contentHolder.ratingBar.setVisibility(View.GONE);
                    } else {
                        contentHolder.ratingBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    contentHolder.ratingBar.setVisibility(View.GONE);
                }

                // Each bind sets new listeners that capture this bind's item, so a recycled holder
                // shares the current card, not the earlier one.
                contentHolder.genericShareButton.setOnClickListener(view -> shareGeneric(currentItem, view));

                // The Twitter button shows if any one of the listed client packages is installed,
                // and every card repeats these checks each time it is bound.
                if (   AppFeedbackHelper.isPackageInstalled(context, "com.twitter.android")
                        || AppFeedbackHelper.isPackageInstalled(context, "com.twitter.android.lite")
                        || AppFeedbackHelper.isPackageInstalled(context, "it.mvilla.android.fenix2")
                        || AppFeedbackHelper.isPackageInstalled(context, "com.arthurivanets.owly")
                        || AppFeedbackHelper.isPackageInstalled(context, "com.klinker.android.twitter_l")
                        || AppFeedbackHelper.isPackageInstalled(context, "in.nfnlabs.stormit")
                        || AppFeedbackHelper.isPackageInstalled(context, "com.hootsuite.droid.full")
                        || AppFeedbackHelper.isPackageInstalled(context, "com.levelup.touiteur")
                        || AppFeedbackHelper.isPackageInstalled(context, "com.twidroid")
                        || AppFeedbackHelper.isPackageInstalled(context, "com.samruston.twitter")
                        || AppFeedbackHelper.isPackageInstalled(context, "com.twitpane")
                        || AppFeedbackHelper.isPackageInstalled(context, "io.friendly.twitter")
                        || AppFeedbackHelper.isPackageInstalled(context, "com.nick.mowen.albatross")
                        || AppFeedbackHelper.isPackageInstalled(context, "com.handmark.tweetcaster")) {

                    contentHolder.twitterShareButton.setVisibility(View.VISIBLE);
                    contentHolder.twitterShareButton.setOnClickListener(view -> shareTwitter(currentItem, view));
                } else {
                    contentHolder.twitterShareButton.setVisibility(View.GONE);
                }

                if (AppFeedbackHelper.isPackageInstalled(context, "com.whatsapp")) {
                    contentHolder.whatsappShareButton.setVisibility(View.VISIBLE);
                    contentHolder.whatsappShareButton.setOnClickListener(view -> shareWhatsapp(currentItem, view));
                } else { // otherwise hide functionality
                    contentHolder.whatsappShareButton.setVisibility(View.GONE);
                }


                // Same entry as currentItem. A null code leaves it a normal card, and the code is
                // compared ignoring letter case.
                HoroscopeItem item = (HoroscopeItem) items.get(position);
                // This runs after the visibility checks above, so for the permission card it
                // overrides every share button the installed-app checks turned on.
                if (item.getCode() != null && item.getCode().equalsIgnoreCase("CATCPN")) {
                    // Notification permission card: replace the share buttons with the enable button
                    contentHolder.genericShareButton.setVisibility(View.GONE);
                    contentHolder.twitterShareButton.setVisibility(View.GONE);
                    contentHolder.whatsappShareButton.setVisibility(View.GONE);

                    contentHolder.enableButton.setVisibility(View.VISIBLE);
                    contentHolder.enableButton.setOnClickListener((view -> {
                        showSettingsRedirectionDialog(view);

                    }));
                } else {
                    // A holder recycled from the card gets its share button back
                    contentHolder.genericShareButton.setVisibility(View.VISIBLE);
                    // The Twitter and WhatsApp buttons already got their visibility from the
                    // installed-app checks, so only these two views need restoring here.
                    contentHolder.enableButton.setVisibility(View.GONE);
                }



                break;

            case HEADER:
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                // The header entry must be a String; anything else at position 0 throws
                // ClassCastException.
                String currentHeader = (String) items.get(position);

                headerHolder.dateView.setText(currentHeader);
                break;
        }

    }

}
