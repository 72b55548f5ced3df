/*
 * Shows the three decan readings of one zodiac sign for yesterday, today or tomorrow, with a
 * banner ad and an occasional interstitial ad. onCreate reads the sign and type extras, sets up
 * remote config and analytics, and starts an interstitial load. initialize then registers a local
 * broadcast receiver before requestHoroscopeData starts the background load under a progress
 * dialog and a 15-second timeout. The result returns as a "horoscope_decan_data" broadcast, which
 * showHoroscopeData renders and also turns into share text. Interstitial pacing keeps its counters
 * and last-shown time in AppPreferences and reads its limits from remote config.
 */
package com.galvizo.discovery.h12.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvizo.discovery.aries.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import loader.HoroscopeAsyncTask;

import notification.NotificationTracker;

import app.horoscope2.HoroscopeMenu;
import app.horoscope2.KnownHashes;

import preferences.AppPreferences;

import app.feedback.AppFeedbackHelper;
import utils.NetworkUtils;
import app.feedback.TextFormatUtils;

public class MoreOnDecansTemplateActivity extends AppCompatActivity {

    /**
     * Static, so it holds whichever instance ran initialize most recently; it is read by the
     * ad-permission checks and handed to the async task.
     */
    public static Context appContext;
    /**
     * Sign number from the "extra_sign" extra, 1 when absent; it is embedded in every result extra
     * key read in showHoroscopeData.
     */
    public static int zodiacSign;
    private AdView bannerAd;
    private TextView currentTextView;
    /**
     * Exists only once a request with network has started; it is dismissed by the timeout, by
     * showHoroscopeData or by onDestroy.
     */
    private ProgressDialog loadingDialog = null;
    /**
     * Only "type_today", "type_tomorrow" and "type_yesterday" get rendered; a missing extra leaves
     * this null, which sends showHoroscopeData into its RuntimeException branch.
     */
    private String horoscopeType;
    /**
     * Preference store for the share text and the interstitial pacing counters; it is reloaded
     * with load before each pacing read.
     */
    private AppPreferences adState;


    /**
     * Static, so a loaded ad outlives one instance of this screen; the load callback sets it, and
     * it is cleared when the ad is shown or a load fails.
     */
    private static InterstitialAd interstitialAd;
    private FirebaseAnalytics analytics;
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Loads asynchronously: the ad reaches the static field only through the callback, so a caller
     * cannot show it within the same call.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, AppFeedbackHelper.getInterstitialAdId(this), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i("TAG", loadAdError.getMessage());
                analytics.logEvent("interstitial_onAdFailedToLoad", new Bundle());
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                Log.i("TAG", "onAdLoaded");
                analytics.logEvent("interstitial_onAdLoaded", new Bundle());
            }
        });
    }

    /**
     * Example: a 1080-pixel-wide display at density 2.625 gives 1080 / 2.625 = 411.4, truncated to
     * 411 dp, as the width for the adaptive banner.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void fetchRemoteConfig() {
        // 43200 is the minimum cache interval in seconds; values are activated only on success, so
        // until then getString returns earlier activated values or the XML defaults.
        remoteConfig.fetch(43200).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    remoteConfig.activate();
                }
            }
        });
    }

    /**
     * Built on the thread that creates the activity, so the timeout runs on the main thread, where
     * the dialog may be touched.
     */
    final Handler handler = new Handler();

    /**
     * Fires 15 seconds after a request if no result ended the wait; an IllegalArgumentException
     * from dismiss, thrown when the dialog's window is already detached, is ignored so the timeout
     * message still appears.
     */
    protected Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                loadingDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
            NotificationTracker.showMessage(getString(R.string.notification_horoscope_timeout));
        }
    };

    /**
     * Without a network connection nothing is started and no timeout is scheduled; only a message
     * is shown.
     */
    private void requestHoroscopeData() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            // No dialog is shown for a finishing activity, because its window can no longer host
            // one.
            if (!isFinishing()) {
                loadingDialog = ProgressDialog.show(this, getString(R.string.progress_dialog_title), getString(R.string.progress_dialog_message), true);
            }
            // Removing before posting keeps at most one timeout pending, even if this runs twice.
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, 15000);
            // The intent only carries the type and sign to the task; its target component is this
            // class.
            final Intent intent = new Intent(MoreOnDecansTemplateActivity.this, MoreOnDecansTemplateActivity.class);
            intent.putExtra("extra_type", horoscopeType);
            intent.putExtra("extra_sign", zodiacSign);  // The zodiac sign to consult
            HoroscopeAsyncTask asyncTask = new HoroscopeAsyncTask(appContext);
            asyncTask.execute(intent);
        } else {
            NotificationTracker.showMessage(getString(R.string.no_data_connection));
        }
    }

    /**
     * Puts each decan's title and content into its own views while appending the same strings to a
     * share text, then stores that text and ends the timeout and dialog. Example: sign 3 reads
     * extras such as "horoscope_datasign_n3_second_decan_content".
     */
    private void showHoroscopeData(Intent intent) {
        try {
            if (intent != null) {
                String text = "";
                text = text + getString(R.string.share_horoscope_content);
                boolean isTodayDecan = horoscopeType.equalsIgnoreCase("type_today");
                boolean isTomorrowDecan = horoscopeType.equalsIgnoreCase("type_tomorrow");
                boolean isYesterdayDecan = horoscopeType.equalsIgnoreCase("type_yesterday");
                // Any other type skips rendering but still reaches the timeout removal and dialog
                // dismissal below.
                if (isTodayDecan || isTomorrowDecan || isYesterdayDecan) {
                    String title1  = intent.getStringExtra("horoscope_datasign_n" + zodiacSign + "_first_decan_title");
                    String title2  = intent.getStringExtra("horoscope_datasign_n" + zodiacSign + "_second_decan_title");
                    String title3  = intent.getStringExtra("horoscope_datasign_n" + zodiacSign + "_third_decan_title");

                    String content1  = intent.getStringExtra("horoscope_datasign_n" + zodiacSign + "_first_decan_content");
                    String content2  = intent.getStringExtra("horoscope_datasign_n" + zodiacSign + "_second_decan_content");
                    String content3  = intent.getStringExtra("horoscope_datasign_n" + zodiacSign + "_third_decan_content");

                    currentTextView = (TextView) findViewById(R.id.titleForDecan1);
                    currentTextView.setText(title1);

                    // A missing extra is null, and it is concatenated into the share text as the
                    // word "null".
                    text += getString(R.string.title_first_decan) + ": " + title1 + "\n";
                    currentTextView = (TextView) findViewById(R.id.contentForDecan1);
                    currentTextView.setText(content1);
                    text += content1 + "\n\n";

                    currentTextView = (TextView) findViewById(R.id.titleForDecan2);
                    currentTextView.setText(title2);

                    text += getString(R.string.title_second_decan) + ": " + title2 + "\n";
                    currentTextView = (TextView) findViewById(R.id.contentForDecan2);
                    currentTextView.setText(content2);
                    text += content2 + "\n\n";

                    currentTextView = (TextView) findViewById(R.id.titleForDecan3);
                    currentTextView.setText(title3);

                    text += getString(R.string.title_third_decan) + ": " + title3 + "\n";
                    currentTextView = (TextView) findViewById(R.id.contentForDecan3);
                    currentTextView.setText(content3);
                    text += content3 + "\n\n";

                    // Date
                    Calendar calendar = Calendar.getInstance();
                    // The label shows today's date shifted by one day for yesterday or tomorrow;
                    // Calendar.add carries over month and year boundaries.
                    DateFormat df = new SimpleDateFormat(getString(R.string.abbrev_wday_month_day_no_year), Locale.getDefault());
                    currentTextView = (TextView) findViewById(R.id.titleDateForDecans);
                    if (isYesterdayDecan) {
                        calendar.add(Calendar.DATE, -1);
                    } else if (isTomorrowDecan) {
                        calendar.add(Calendar.DATE, 1);
                    }
                    Date date = calendar.getTime();
                    currentTextView.setText(TextFormatUtils.capitalizeWords(df.format(date)));
                    adState.setShareText(text);
                }
            } else {
                NotificationTracker.showMessage(getString(R.string.notification_horoscope_error));
            }
            // Reached both for a rendered result and for a null intent, so either one ends the
            // wait.
            handler.removeCallbacks(timeoutRunnable);
            try {
                loadingDialog.dismiss();
            } catch (IllegalArgumentException iae) {
                Log.d("DEBUG", "ERROR-1 MoreOnDecansTemplateActivity: " + iae);
            }
        } catch (RuntimeException re) {
            NotificationTracker.showMessage(getString(R.string.notification_horoscope_error));
            handler.removeCallbacks(timeoutRunnable);
            try {
                loadingDialog.dismiss();
                Log.d("DEBUG", "ERROR-3 MoreOnDecansTemplateActivity: " + re.getCause());
            } catch (IllegalArgumentException iae) {
                Log.d("DEBUG", "ERROR-2 MoreOnDecansTemplateActivity: " + iae);
            }
        }
    }

    protected BroadcastReceiver decanDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checks the action even though the registration filter already limits deliveries to
            // that same action.
            if (action.equals("horoscope_decan_data"))
                showHoroscopeData(intent);
        }
    };

    /**
     * Must run before requestHoroscopeData so the receiver is registered before any result can be
     * broadcast; it also sets appContext, which maybeShowInterstitial and the banner setup in
     * onCreate read.
     */
    private void initialize() {
        appContext = this;
        LocalBroadcastManager.getInstance(this).registerReceiver(decanDataReceiver, new IntentFilter("horoscope_decan_data"));
        adState = AppPreferences.getInstance(this);
        adState.load(this);
        NotificationTracker.init(this);

        // Layout
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.title_decans));
        setupLayout();
        maybeShowInterstitial();
    }

    /**
     * Shows an interstitial only when three conditions hold: ads are allowed, more seconds than
     * the remote "minimum_gap_time_intersticial" value have passed since the last one, and the
     * display count has reached a threshold that drops as more interstitials are shown.
     */
    private void maybeShowInterstitial(){
        if (AppFeedbackHelper.isAdAllowed(appContext)) {
            adState.load(this);
            final String minimum_gap_time_intersticial = remoteConfig.getString("minimum_gap_time_intersticial");
            // Parsed directly, so a non-numeric remote value throws NumberFormatException here,
            // while the three rates below fall back to defaults.
            final long minimumGapTime = Long.parseLong(minimum_gap_time_intersticial);
            final long lastTime = adState.lastInterstitialTime;
            // Seconds since the epoch, the same unit that showInterstitialAd stores as the last
            // interstitial time.
            final long time = System.currentTimeMillis() / 1000;

            if ((time - lastTime) > minimumGapTime) {
                // Starts a load when none is held; because loading is asynchronous, the ad can
                // only serve a later visit.
                if (interstitialAd == null) {
                    this.loadInterstitialAd();
                }
                final int sessionCount = adState.displayCount;
                final int interstitialCount = adState.interstitialCount;
                final String rate_max_interstitial_display = remoteConfig.getString("rate_max_interstitial_display");
                final String rate_interstitial_display = remoteConfig.getString("rate_interstitial_display");
                final String decay_factor_interstitial_display = remoteConfig.getString("decay_factor_interstitial_display");
                final int minDisplayRate;
                if (AppFeedbackHelper.isNumeric(rate_max_interstitial_display)) {
                    minDisplayRate = Integer.parseInt(rate_max_interstitial_display);
                } else {
                    minDisplayRate = 7;
                }
                final int maxDisplayRate;
                if (AppFeedbackHelper.isNumeric(rate_interstitial_display)) {
                    maxDisplayRate = Integer.parseInt(rate_interstitial_display);
                } else {
                    maxDisplayRate = 14;
                }
                final int decayFactor;
                if (AppFeedbackHelper.isNumeric(decay_factor_interstitial_display)) {
                    decayFactor = Integer.parseInt(decay_factor_interstitial_display);
                } else {
                    decayFactor = 2;
                }
                // The threshold falls by decayFactor for each interstitial already shown, but
                // never below minDisplayRate. With the defaults 7, 14 and 2: 0 shown gives 14, 3
                // shown gives max(7, 8) = 8, and 4 or more give 7.
                final int displayThreshold = Math.max(minDisplayRate, maxDisplayRate - decayFactor * interstitialCount);
                // displayCount is compared as read from preferences; it is reset to 0 whenever an
                // interstitial is shown.
                if (sessionCount >= displayThreshold && interstitialAd != null) {
                    this.showInterstitialAd();
                }
            }
        }
    }

    private void setupLayout() {
        setContentView(R.layout.screen_decans);
    }

    /**
     * Rechecks ad permission and ad availability itself, so it can be called outside
     * maybeShowInterstitial; without a loaded ad it only logs an analytics event.
     */
    public void showInterstitialAd(){
        if (AppFeedbackHelper.isAdAllowed(appContext)) {
            if (interstitialAd != null) {
                // The callback is attached before show so that a dismissal or a failure reloads
                // the next ad, and a successful show clears the static reference.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        Log.d("TAG", "The ad was dismissed.");
                        loadInterstitialAd();    // Recarga un nuevo intersticial
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content fails to show.
                        Log.d("TAG", "The ad failed to show.");

                        Bundle bundle = new Bundle();
                        bundle.putString("app_screen", "decans");
                        analytics.logEvent("ads_interstitial_onAdFailedToShow", bundle);

                        loadInterstitialAd();    // Recarga un nuevo intersticial
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        interstitialAd = null;
                        Log.d("TAG", "The ad was shown.");
                    }
                });
                interstitialAd.show(this);
                analytics.logEvent("ads_interstitial_show", new Bundle());

                // Force for the next display
                adState.load(this);
                // Pacing state is updated right after show is called, whatever the callbacks later
                // report: display count back to 0, interstitial count plus one, and the current
                // time in seconds for the gap check.
                int interstitialCount = adState.interstitialCount;
                interstitialCount++;
                adState.setDisplayCount(0);
                adState.setInterstitialCount(interstitialCount);
                adState.setLastInterstitialTime(System.currentTimeMillis() / 1000);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("app_screen", "decans");
                analytics.logEvent("ads_interstitial_isLoaded_false", bundle);
                Log.d("TAG", "The interstitial ad wasn't ready yet.");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        zodiacSign = intent.getIntExtra("extra_sign", 1);
        horoscopeType = intent.getStringExtra("extra_type");

        remoteConfig = FirebaseRemoteConfig.getInstance();
        final FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings);
        // Defaults from XML let getString return values before any fetch succeeds.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        fetchRemoteConfig();

        analytics = FirebaseAnalytics.getInstance(this);

        // Sets the global config for all the requests.
        MobileAds.setRequestConfiguration(
                new RequestConfiguration.Builder()
                        .setTestDeviceIds(KnownHashes.hashes)
                        .build()
        );

        // Starts the interstitial load before initialize, so it proceeds while the layout and the
        // data request are set up.
        this.loadInterstitialAd();
        initialize(); // Init layout
        requestHoroscopeData();

        // The container exists only after setupLayout has set the content view, so this must
        // follow initialize.
        final FrameLayout adContainerView = findViewById(R.id.ad_view_container);
        bannerAd = new AdView(this);
        // Hides the whole container when the banner fails and shows it again once a banner loads.
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                adContainerView.setVisibility(View.GONE);
                Bundle bundle = new Bundle();
                bundle.putString("app_screen", "decans");
                bundle.putString("errorCode", String.valueOf(adError));
                analytics.logEvent("ads_banner_AdFailedToLoad", bundle);
            }

            @Override
            public void onAdLoaded() {
                adContainerView.setVisibility(View.VISIBLE);
            }
        });
        bannerAd.setAdUnitId(AppFeedbackHelper.getBannerAdId(this));
        adContainerView.addView(bannerAd);
        // When ads are not allowed, the banner is still added to the container but gets no size or
        // request, and only the banner view is hidden.
        final boolean adAllowed = AppFeedbackHelper.isAdAllowed(appContext);
        if (adAllowed) {
            final AdRequest adRequest =
                    new AdRequest.Builder()
                            .build();
            bannerAd.setAdSize(getAdSize());
            bannerAd.loadAd(adRequest);
        } else {
            bannerAd.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        HoroscopeMenu.addMenuItems(menu, appContext, this, true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        // A pending timeout and the progress dialog must not outlive the screen
        handler.removeCallbacks(timeoutRunnable);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
        // Unregistering stops any late result broadcast from reaching showHoroscopeData after
        // destruction.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(decanDataReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {  // Handle all the different options on the action bar
        switch (item.getItemId()) {
            case android.R.id.home:
                try {
                    // An IllegalStateException from going back is recorded to Crashlytics instead
                    // of crashing; the item still counts as handled.
                    onBackPressed();
                } catch (IllegalStateException e) {
                    final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log("IllegalStateException when clicking on Home button on Decans Page");
                    crashlytics.recordException(e);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAd != null) {
            bannerAd.resume();
        }
        // Logs a screen_view analytics event on every resume, not only on creation.
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "decans");
        analytics.logEvent("screen_view", bundle);
    }
}
