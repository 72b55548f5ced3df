/*
 * Shows one sign's horoscope for a chosen period as a RecyclerView of cards backed by the shared
 * cardItems list. That list holds a date label, an optional notification-permission card, category
 * cards parsed from JSON, a footer and, when enabled, a native ad. onCreate reads the sign and
 * type extras and prepares Remote Config and ads; setUpScreen builds the layout, adapter and ad
 * containers. getHoroscope then checks the network, posts a timeout and either fetches or reuses
 * cached JSON through prepareAndGetHoroscopeData or starts HoroscopeAsyncTask. Parsed data and any
 * "horoscope_data" local broadcast both reach refreshHoroscopeUI, which appends the cards and
 * cancels the timeout and progress dialog.
 */
package com.galvizo.discovery.h12.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvizo.discovery.aries.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageReference;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.feedback.AppFeedbackHelper;
import app.feedback.TextFormatUtils;
import app.horoscope.HoroscopeAdapter;
import app.horoscope.HoroscopeItem;
import loader.HoroscopeAsyncTask;
import loader.ZodiacDataHelper;
import app.horoscope2.HoroscopeMenu;
import app.horoscope2.KnownHashes;
import model.HoroscopeCategory;
import notification.NotificationTracker;
import preferences.AppPreferences;

/**
 * Main horoscope screen displaying the Daily, Weekly, Monthly horoscopes of a sign.
 */
public class Horoscope12TemplateActivity extends AppCompatActivity {
    /**
     * Static, so it always points at whichever instance last ran setUpScreen. The ad builders, the
     * network check and the AppFeedbackHelper calls use it in place of "this".
     */
    public static Context appContext;
    /**
     * Static; onCreate sets it from "extra_sign", defaulting to 1. It is forwarded unchanged to
     * every screen this one starts and is turned into the storage file name through
     * HoroscopeMenu.getMonthCode.
     */
    public static int zodiacSign;
    private Button navButton;
    /**
     * A shared instance whose fields are read only after load(...). That is why almost every
     * method calls load again before reading displayCount, interstitialCount, language or the
     * permission flags.
     */
    private AppPreferences appPreferences;
    private AdView bannerAdView;
    private AdLoader nativeAdLoader;
    /**
     * Wraps the same list object as cardItems, so every insertion into cardItems has to be
     * followed by notifyDataSetChanged for the RecyclerView to show it.
     */
    private HoroscopeAdapter horoscopeAdapter;
    /**
     * Comes from "extra_type" and may be null until selectSignLayout replaces null with
     * "type_today". It selects the layout, the storage folder, the cache key prefix, the date
     * shift and which navigation buttons are wired.
     */
    private String horoscopeType;
    /**
     * Mixed content: a String date label at index 0, HoroscopeItem cards, NativeAd objects and the
     * String "FOOTER". Insert positions elsewhere rely on the label already being at index 0.
     */
    private List<Object> cardItems;
    /**
     * Stays null until getHoroscope shows it. That happens only when the network check passes and
     * the activity is not finishing.
     */
    private ProgressDialog progressDialog = null;
    private FirebaseAnalytics analytics;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Bound to the main thread's looper because the activity is constructed there. It only
     * schedules timeoutRunnable, so removeCallbacks(timeoutRunnable) clears everything it holds.
     */
    final Handler handler = new Handler();
    private Long notificationModulo;
    private boolean explanationDialogAccepted;// a boolean to verify the action taken after the explanationDialog has been cancelled.
    /**
     * Kept so onDestroy can cancel a countdown that is still running. Otherwise onFinish could set
     * permissionTriggered on a screen that is gone.
     */
    private CountDownTimer permissionCountDownTimer;
    //To optimize time to load horoscopes, timeout is first set to 15 seconds (approximate avg value for data connection),
    //but updated when checking the network to a more optimal value.
    private int timeoutMillis = 15*1000;
    /**
     * Static, so an interstitial loaded by one instance can be shown by the next one. It is
     * cleared as soon as an ad is shown or a load fails.
     */
    private static InterstitialAd interstitialAd;
    /**
     * Starts true but is overwritten from Remote Config in setUpScreen before isNativeAdEnabled
     * reads it.
     */
    private Boolean nativeAdsEnabled = true;
    // Variable for notification permission sequence
    private boolean permissionTriggered = false;
    /**
     * Like permissionTriggered, this is copied into the intent extras of the day-navigation
     * buttons. Once the incitation dialog has been shown, the next screens in the session skip the
     * workflow too.
     */
    private boolean permissionWorkflowSkipped = false;
    /**
     * Per instance only, so the explanation dialog appears at most once per screen even if
     * permission results are reported several times.
     */
    private boolean explanationDialogShown = false;
    /**
     * The list must exist before setUpScreen adds the date label and before the adapter wraps it.
     */
    public Horoscope12TemplateActivity() {
        this.cardItems = new ArrayList();
    }

    /**
     * Registered in setUpScreen and unregistered in onDestroy. It passes any "horoscope_data"
     * broadcast, such as one carrying a categoryArrayList, to refreshHoroscopeUI together with the
     * broadcast's own type.
     */
    protected BroadcastReceiver horoscopeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String horoType = "type_today";

            try{
                horoType = intent.getStringExtra("extra_type");
            }catch (NullPointerException ignored){}

            // The IntentFilter only admits "horoscope_data", so this check matches the
            // registration and rejects nothing else in practice.
            if (action.equals("horoscope_data")) {
                refreshHoroscopeUI(intent, horoType);
            }
        }
    };


    /**
     * Posted by getHoroscope with the network-dependent delay. refreshHoroscopeUI,
     * showHoroscopeError and onDestroy remove it, so it runs only when no result or error arrived
     * in time. Dismissing a dialog whose window is already detached throws
     * IllegalArgumentException, which is swallowed.
     */
    protected Runnable timeoutRunnable = new Runnable() {
        public void run() {
            try {
                progressDialog.dismiss();
            }catch(IllegalArgumentException e){
                //Do nothing, it means the view no longer exist => the activity has been either resumed or stopped
            }
            // This toast is the only user-facing sign of a timeout. Download errors that skip
            // showHoroscopeError rely on it.
            NotificationTracker.showMessage(getString(R.string.notification_horoscope_timeout));

            Bundle params = new Bundle();
            // The empty event and the recorded exception let timeouts be counted separately from
            // "horoscope_failed" errors.
            analytics.logEvent("horoscope_timeout", params);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("Display toast");
            crashlytics.recordException(new Exception("Horoscope unavailable // Timeout"));
        }
    };

    // Fonction qui calcule le moment de la carte "Activer les notifications"
    private void initCountDownTimerForPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions the whole
        // workflow does nothing. The method is called once per screen from setUpScreen, so a flag
        // flipped by the timer only takes effect on the next screen. Example: the countdown ends
        // 10 s after today's screen opens, the user taps Tomorrow, and the new screen receives
        // permissionTriggered true, shows the incitation dialog and forwards
        // permissionWorkflowSkipped true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.d("NOTIFWORKFLOW", "initCountDownTimerForPermission - Android API 33+ detected");
            // Si on n'a pas déjà skippé le workflow de demande de la permission
            if (!permissionWorkflowSkipped) {

                // permissionWorkflowSkipped may have arrived through
                // "extra_skip_permission_workflow_for_session" from a previous day screen.
                Log.d("NOTIFWORKFLOW", "initCountDownTimerForPermission - Permission Workflow is not skipped for now in this session");
                // Si la permission n'a pas encore été accordée
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                {
                    Log.d("NOTIFWORKFLOW", "initCountDownTimerForPermission - Permission not granted");
                    // On récupère les données stockées dans les préférences
                    appPreferences.load(this);
                    // Si on n'a jamais demandé la permission à l'utilisateur
                    if (!appPreferences.permissionAsked)
                    {
                        // appPreferences.permissionAsked was just reloaded, so this reflects a
                        // request made on any earlier screen.
                        Log.d("NOTIFWORKFLOW", "initCountDownTimerForPermission - Permission has never been asked to the user");
                        // Si le timer n'a pas encore atteint sa fin pendant cette session
                        if (!permissionTriggered)
                        {
                            // The countdown only sets a flag. Nothing is shown on this screen when
                            // it finishes.
                            Log.d("NOTIFWORKFLOW", "initCountDownTimerForPermission - Timer has never reached the minimal value for this session");
                            // On lance le timer de 10 secondes
                            permissionCountDownTimer = new CountDownTimer(10000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    // Permet de déclencher le workflow de demande de la permission au prochain passage
                                    permissionTriggered = true;
                                    Log.d("NOTIFWORKFLOW", "initCountDownTimerForPermission - Timer Permission Triggered");
                                }
                            }.start();
                        }
                        else {
                            Log.d("NOTIFWORKFLOW", "initCountDownTimerForPermission - Timer has already reached the minimal value for this session");
                            // The static appContext is passed alongside this activity. After this
                            // the workflow is marked skipped, so the dialog is shown at most once
                            // per chain of day screens.
                            AppFeedbackHelper.showNotificationIncitationDialog(appContext, this);
                            // On passe le workflow pour le reste de la session
                            permissionWorkflowSkipped = true;
                        }
                    }
                    // Si on a déjà demandé la permission à l'utilisateur au moins une fois
                    else
                    {
                        Log.d("NOTIFWORKFLOW", "initCountDownTimerForPermission - Permission has already been asked at least once to the user");
                        // On doit afficher la carte régulièrement en fonction de leurs paramètres (Modulo)
                        notificationModulo = remoteConfig.getLong("modulo_card_notification_permission");
                        if (notificationModulo != null) {
                            // Only launch counts whose floorMod with the positive modulo is 0 get
                            // the card. A value of 0 or less disables the card, and because the >
                            // 0 test runs first, floorMod never sees a zero divisor.
                            int moduloValue = notificationModulo.intValue();
                            // Nombre de lancement de l'application
                            int appLaunchNumber = PreferenceManager.getDefaultSharedPreferences(this).getInt("SETTINGS_APP_LAUNCH_NUMBER", 0);
                            // 0 désactive la carte ; si la logique modulo correspond, on affiche la carte
                            if (moduloValue > 0 && AppFeedbackHelper.floorMod(appLaunchNumber, moduloValue) == 0) {
                                // setUpScreen adds the date label before calling this method, so
                                // the list has at least one item and index 1 is valid. The card
                                // therefore lands right under the date, before any horoscope cards
                                // arrive.
                                if (cardItems != null && !cardItems.isEmpty()) {
                                    // Création de la carte "Activer les notifications"
                                    HoroscopeItem item = new HoroscopeItem(
                                            "CATCPN",
                                            getResources().getString(R.string.card_notification_title),
                                            getResources().getString(R.string.card_notification_description),
                                            0,
                                            null);
                                    // Ajout de la carte à la liste
                                    cardItems.add(1, item);
                                    // Mise à jour de l'adapter
                                    horoscopeAdapter.notifyDataSetChanged();
                                }
                                else {
                                    Log.d("NOTIFWORKFLOW", "initCountDownTimerForPermission - Normal conditions to display card are not fulfilled (list is null or empty)");
                                }
                            }
                            else {
                                Log.d("NOTIFWORKFLOW", "initCountDownTimerForPermission - The trigger to display card has not been enabled");
                            }
                        }
                        else {// Exception
                            // The null branch is kept only for reporting to Crashlytics; it shows
                            // nothing to the user.
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Horoscope12TemplateActivity - initCountDownTimerForPermission - moduloCardNotificationPermission is null"));
                        }
                    }
                }
                else {
                    Log.d("NOTIFWORKFLOW", "initCountDownTimerForPermission - Permission already granted");
                }
            }
            else {
                Log.d("NOTIFWORKFLOW", "initCountDownTimerForPermission - Skipping permission workflow for this session");
            }
        }
    }



    /**
     * The order of steps matters. appContext and appPreferences are set before the ad builders use
     * them. selectSignLayout calls setContentView, and may replace a null type, before any
     * findViewById or getTodayDateLabel. The date label goes in before the adapter and the
     * permission card. The native-ad callback refers to horoscopeAdapter, which is assigned
     * further down; it only works because ad callbacks arrive asynchronously after this method
     * returns.
     */
    private void setUpScreen() {
        appContext = this;
        // The receiver must be registered before getHoroscope starts HoroscopeAsyncTask, or an
        // early broadcast would be lost.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.horoscopeReceiver, new IntentFilter("horoscope_data"));
        // Assigned here because initCountDownTimerForPermission, showInterstitialIfDue and
        // setUpDecanButton all read appPreferences.
        appPreferences = AppPreferences.getInstance(this);
        appPreferences.load(this);
        // NotificationTracker.showMessage is used by the network check, the timeout and the error
        // paths, so it has to be initialised before getHoroscope.
        NotificationTracker.init(this);



        // Init action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//Show back icon
        // getSupportActionBar is assumed non-null here; the activity's theme has to provide an
        // action bar.
        getSupportActionBar().setHomeButtonEnabled(true);//App icon as back button
        getSupportActionBar().setElevation(0.0F);//Remove shadow under toolbar

        // Select correct screen layout given horoscope type
        selectSignLayout();


        // Prepare list of horoscope items
        cardItems.add(0, getTodayDateLabel());

        // fetchRemoteConfig activates new values asynchronously, so this read sees the defaults or
        // an earlier activated fetch, not the fetch just started in onCreate.
        nativeAdsEnabled = remoteConfig.getBoolean("isNativeAdsEnabled");

        //Setup native headline_ads if needed
        VideoOptions adOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();


        // Setup admob banner
        final FrameLayout adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
        // The banner is always created and added to the container, but it only loads when native
        // ads are disabled or the native load fails. loadBannerAd sets its size first.
        bannerAdView = new AdView(this);
        // The listener toggles the container rather than the AdView, so a failed banner leaves no
        // empty space.
        bannerAdView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // String.valueOf(adError) logs the whole error description, not just a numeric
                // code.
                adContainer.setVisibility(View.GONE);
                Bundle params = new Bundle();
                params.putString("app_screen", "horoscope_"+horoscopeType);
                params.putString("errorCode", String.valueOf(adError));
                analytics.logEvent("ads_banner_AdFailedToLoad", params);

            }


            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                adContainer.setVisibility(View.VISIBLE);
            }
        });
        // The ad unit id must be set before the view is added and before any loadAd call.
        bannerAdView.setAdUnitId(AppFeedbackHelper.getBannerAdId(this));
        adContainer.addView(bannerAdView);

        //Setup native headline_ads if needed
        AdLoader.Builder builder = new AdLoader.Builder(appContext, AppFeedbackHelper.getNativeAdId(this))
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            // Each native ad is handled once, either inserted into cardItems or destroyed.
            // onDestroy later destroys the inserted ones.
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                // While the loader is still loading, the delivered ad is neither inserted nor
                // destroyed. Only callbacks that arrive after loading has finished, while the
                // screen is still there, add a card.
                if (nativeAdLoader.isLoading()) {
                    // The AdLoader is still loading ads.
                    // Expect more adLoaded or onAdFailedToLoad callbacks.
                } else if (!isDestroyed()) {
                    // The AdLoader has finished loading ads.
                    int nativeAdPosition = new Random().nextInt(4) + 2; // Displays native card at a random position between 2 and 5
                    // nextInt(4) + 2 gives 2 to 5. With the date label, six category cards and a
                    // footer (size 8), a draw of 4 puts the ad between cards. If only the date
                    // label exists (size 1), any draw is greater than 0, so index 1 is used.
                    try {
                        // Comparing with size - 1 keeps the ad before the last item, so it never
                        // lands after the footer once the footer exists.
                        if (cardItems.isEmpty() || nativeAdPosition > cardItems.size() - 1) {
                            nativeAdPosition = 1; // We add the native ad in the second position
                        }
                        cardItems.add(nativeAdPosition, nativeAd);// add(int index, Object object)
                    }catch(IndexOutOfBoundsException e) {
                        // Index 1 is the fallback for any position that turns out to be out of
                        // range.
                        cardItems.add(1, nativeAd); // fall back to the second position
                    }
                    // The ad becomes a card in the same list the adapter renders.
                    horoscopeAdapter.notifyDataSetChanged();
                }

                // An ad that arrives after the activity is destroyed is not added, only released.
                if (isDestroyed()) {
                    // The ad is released at once so it does not outlive the destroyed screen.
                    nativeAd.destroy();
                }
            }
            }).withAdListener(new AdListener() {
                 // A failed native load falls back to the adaptive banner, so the screen still
                 // gets one ad when it can.
                 @Override
                 public void onAdFailedToLoad(LoadAdError adError) {
                      // Handle the failure by logging, altering the UI, and so on.
                     Log.d("Ads", "Debug : Native ad failed to load, fallback triggered");
                     Bundle params = new Bundle();
                     params.putString("errorCode", String.valueOf(adError));
                     analytics.logEvent("ads_native_AdFailedToLoad", params);
                     // bannerAdView is the same view already placed in the container; its own
                     // listener then shows or hides that container.
                     loadBannerAd(bannerAdView);
                 }
             }).withNativeAdOptions(new NativeAdOptions.Builder().setVideoOptions(adOptions).setAdChoicesPlacement(1).build());

        // Both native and banner loading are skipped when AppFeedbackHelper.isAdAllowed returns
        // false. In that case only the AdView is hidden, not its container.
        if (AppFeedbackHelper.isAdAllowed(appContext)) {

                // Native and banner are alternatives: only one load starts here, and the banner
                // can still follow later as the native fallback.
                if (isNativeAdEnabled()) {
                    // Show Native ad
                    nativeAdLoader = builder.build();
                    // The loader is stored in a field so the native callback can ask isLoading()
                    // on the same instance.
                    AdRequest adRequest = new AdRequest.Builder().build();
                    nativeAdLoader.loadAd(adRequest);
                } else {
                    // Show Admob banner
                    loadBannerAd(bannerAdView);
                }
        }
        else{
            // Hide admob banner
            bannerAdView.setVisibility(View.GONE);
        }

        // Display list of cards
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // A vertical list, one card per row.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // getCardItems returns the field itself, so the adapter and this activity share one list
        // and later adds need only a notify call.
        horoscopeAdapter = new HoroscopeAdapter(appContext, this.getCardItems(), horoscopeType);
        // From here on, items added by the native-ad, permission and refresh paths become visible
        // once notified.
        recyclerView.setAdapter(horoscopeAdapter);

        //case to change activity when clicking on navigation buttons in case of day horoscope
        setUpDayNavigationButtons();


        // Runs after the views exist, because showInterstitialAd may present a full-screen ad over
        // this activity.
        showInterstitialIfDue();

        // Permission workflow
        initCountDownTimerForPermission();
    }

    /**
     * The AdSize must be set before loadAd. Because this method sets it each time, the banner is
     * sized for the current width whether it loads first or as the native fallback.
     */
    private void loadBannerAd(AdView bannerAdView){
        // Each call builds a fresh, empty request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Uses the adaptive anchored size computed from the screen width in dp.
        bannerAdView.setAdSize(getAdSize());
        bannerAdView.loadAd(adRequest);
    }

    /**
     * Shows an interstitial once enough loads have passed since the last one. displayCount is
     * raised by one per getHoroscope and reset to 0 by showInterstitialAd. The threshold is 14
     * minus 2 per interstitial already shown, never below 7 (the defaults). With the defaults,
     * successive thresholds are 14, 12, 10, 8, then 7 from the fifth interstitial on.
     */
    private void showInterstitialIfDue(){
        //case to show interstitial
        if (AppFeedbackHelper.isAdAllowed(appContext)) {
            // Reloaded so lastInterstitialTime, displayCount and interstitialCount reflect what
            // showInterstitialAd last stored.
            appPreferences.load(this);

            // Parsed without the isNumeric guard used below, so this Remote Config string must be
            // a plain integer number of seconds.
            long minimumGapTime = Long.parseLong(remoteConfig.getString("minimum_gap_time_intersticial"));
            // lastInterstitialTime is stored in seconds by showInterstitialAd, the same unit as
            // currentTime below.
            long lastInterstitialTime = appPreferences.lastInterstitialTime;
            // Milliseconds are divided by 1000 to match the stored seconds.
            long currentTime = System.currentTimeMillis() / 1000L;

            // Strictly greater: a gap exactly equal to the minimum does not qualify.
            if((currentTime - lastInterstitialTime) > minimumGapTime){
                // InterstitialAd.load is asynchronous, so an ad requested here is only ready on a
                // later screen through the static field.
                if(interstitialAd == null)
                    loadInterstitialAd();

                // displayCount counts horoscope loads since the last interstitial.
                int appLaunchCount = appPreferences.displayCount;
                // interstitialCount drives the decay of the threshold below.
                int interstitialCount = appPreferences.interstitialCount;

                // These three strings come from Remote Config. Any value that isNumeric rejects
                // falls back to the defaults 7, 14 and 2.
                String maxInterstitialDisplayText = remoteConfig.getString("rate_max_interstitial_display");
                String interstitialDisplayText = remoteConfig.getString("rate_interstitial_display");
                String decayFactorInterstitialDisplayText = remoteConfig.getString("decay_factor_interstitial_display");

                // Defaults: the threshold never drops below 7, starts at 14 and falls by 2 per
                // interstitial shown.
                int maxInterstitialDisplay = 7;
                int interstitialDisplay = 14;
                int decayFactor = 2;

                if (AppFeedbackHelper.isNumeric(maxInterstitialDisplayText))
                    maxInterstitialDisplay = Integer.parseInt(maxInterstitialDisplayText);
                if (AppFeedbackHelper.isNumeric(interstitialDisplayText))
                    interstitialDisplay = Integer.parseInt(interstitialDisplayText);
                if (AppFeedbackHelper.isNumeric(decayFactorInterstitialDisplayText))
                    decayFactor = Integer.parseInt(decayFactorInterstitialDisplayText);

                // Example: interstitialCount 3 gives 14 - 3 * 2 = 8.
                int minRateInterstitialDisplay = interstitialDisplay - (interstitialCount * decayFactor);
                // max keeps the threshold at or above maxInterstitialDisplay. Count 5 gives 14 -
                // 10 = 4, which is raised to 7.
                int maxRateInterstitialDisplay = Math.max(maxInterstitialDisplay,minRateInterstitialDisplay);

                // With the threshold of 8 from the example, the interstitial shows once
                // displayCount reaches 8.
                if (appLaunchCount >= maxRateInterstitialDisplay) {
                    // If the ad is still loading, nothing happens now; displayCount keeps growing
                    // and the next screen tries again.
                    if (interstitialAd != null) {
                        showInterstitialAd();
                    }
                }
            }
        }
    }

    /**
     * Wires the decan button on daily screens only after data has been shown, since
     * refreshHoroscopeUI calls it. Unlike the day buttons, it keeps this screen on the back stack.
     */
    private void setUpDecanButton(){
        // The shared navButton field now refers to the decan button.
        navButton = (Button) findViewById(R.id.buttonDailyDecans);
        // Reloaded so the language check reads the current stored language.
        appPreferences.load(this);
        /*Desactivate button to go to item decan for some languages*/
        if(appPreferences.language.equalsIgnoreCase("pt") || appPreferences.language.equalsIgnoreCase("hi"))
            navButton.setVisibility(View.GONE);
        else
            navButton.setVisibility(View.VISIBLE);
        // Opens MoreOnDecansTemplateActivity with the same sign and type and logs a "btn_click"
        // event.
        navButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MoreOnDecansTemplateActivity.class);
                // The static zodiacSign is read at click time.
                intent.putExtra("extra_sign", zodiacSign);
                intent.putExtra("extra_type", horoscopeType);
                startActivity(intent);
                // The slide animation is applied to the transition just started.
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                Bundle params = new Bundle();
                params.putString("app_screen", "horoscope");
                params.putString("app_action", "horoscope_decan");
                analytics.logEvent("btn_click", params);

            }
        });
    }

    /**
     * Only the three daily types get these buttons. Each button restarts this activity with
     * another type and then finishes the current one, so moving between days does not grow the
     * back stack. The button matching the current type is disabled and names the action bar title.
     * navButton is reassigned three times and ends up pointing at the Tomorrow button.
     */
    private void setUpDayNavigationButtons(){
        if(horoscopeType.equalsIgnoreCase("type_today") || horoscopeType.equalsIgnoreCase("type_tomorrow") ||horoscopeType.equalsIgnoreCase("type_yesterday") ) {
            //case to change activity when clicking on yesterday horoscope
            navButton = (Button) findViewById(R.id.buttonDailyHoroYesterday);
            if (horoscopeType.equalsIgnoreCase("type_yesterday")) {
                // Disabling the current day's button avoids reopening the same screen.
                navButton.setEnabled(false);
                // The action bar title is set only through these matching branches.
                getSupportActionBar().setTitle(getString(R.string.button_yesterday));
            }
            // Each listener builds a new intent for this same activity class with a fixed type.
            navButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), Horoscope12TemplateActivity.class);
                    intent.putExtra("extra_sign", zodiacSign);
                    intent.putExtra("extra_type", "type_yesterday");
                    // Forwarding both permission flags lets initCountDownTimerForPermission on the
                    // next screen continue the session's workflow.
                    intent.putExtra("extra_permission_trigger", permissionTriggered);
                    intent.putExtra("extra_skip_permission_workflow_for_session", permissionWorkflowSkipped);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    // finish only schedules teardown, so the analytics lines after it still run.
                    finish();
                    Bundle params = new Bundle();
                    params.putString("app_screen", "horoscope");
                    params.putString("app_action", "horoscope_yesterday");
                    analytics.logEvent("btn_click", params);
                }
            });
            //case to change activity when clicking on today horoscope
            navButton = (Button) findViewById(R.id.buttonDailyHoroToday);
            // Same pattern as the Yesterday button, for type_today.
            if (horoscopeType.equalsIgnoreCase("type_today")) {
                navButton.setEnabled(false);
                getSupportActionBar().setTitle(getString(R.string.button_today));
            }
            navButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), Horoscope12TemplateActivity.class);
                    intent.putExtra("extra_sign", zodiacSign);
                    intent.putExtra("extra_type", "type_today");
                    intent.putExtra("extra_permission_trigger", permissionTriggered);
                    intent.putExtra("extra_skip_permission_workflow_for_session", permissionWorkflowSkipped);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    finish();
                    Bundle params = new Bundle();
                    params.putString("app_screen", "horoscope");
                    params.putString("app_action", "horoscope_today");
                    analytics.logEvent("btn_click", params);
                }
            });
            //case to change activity when clicking on tomorrow horoscope
            navButton = (Button) findViewById(R.id.buttonDailyHoroTomorrow);
            // Same pattern again, for type_tomorrow.
            if (horoscopeType.equalsIgnoreCase("type_tomorrow")) {
                navButton.setEnabled(false);
                getSupportActionBar().setTitle(getString(R.string.button_tomorrow));
            }
            navButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), Horoscope12TemplateActivity.class);
                    intent.putExtra("extra_sign", zodiacSign);
                    intent.putExtra("extra_type", "type_tomorrow");
                    intent.putExtra("extra_permission_trigger", permissionTriggered);
                    intent.putExtra("extra_skip_permission_workflow_for_session", permissionWorkflowSkipped);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    finish();
                    Bundle params = new Bundle();
                    params.putString("app_screen", "horoscope");
                    params.putString("app_action", "horoscope_tomorrow");
                    analytics.logEvent("btn_click", params);
                }
            });
        }
    }

    /**
     * Turns one JSON document of the form
     * {"categories":[{"order","type","title","text","rating"?}]} into a list of HoroscopeCategory.
     * The list is wrapped in an Intent in the same shape the broadcast uses and passed straight to
     * refreshHoroscopeUI on the calling thread. On success the JSON is written to the preference
     * cache unless AppFeedbackHelper.isNever() is true. A missing required key or a malformed
     * document throws JSONException, which routes to showGenericError.
     */
    private void parseHoroscopeJson(String responseString,String h12Type,String lang,String h12PartialId,String h12AbsoluteId) {
        // TextUtils.isEmpty already treats null as empty, so both tests lead to the same branch.
        if(responseString == null || TextUtils.isEmpty(responseString))
        {
            // showGenericError only cancels the timeout, dismisses the dialog and logs. The user
            // sees no error message on this path.
            showGenericError("Generic horoscope error - " + h12AbsoluteId);

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("parseJSONHoroscopeData - Parsing KO: Generic horoscope error");
        }
        else {
            try {
                //Parse responseString
                JSONObject dataJsonObj = new JSONObject(responseString);
                // getJSONArray throws JSONException when "categories" is missing or is not an
                // array.
                JSONArray array = dataJsonObj.getJSONArray("categories");
                int arrayLength = array.length();

                // Only used as a carrier for the list; the intent is never sent.
                final Intent horoscopeIntent = new Intent("horoscope_data");
                List<HoroscopeCategory> horoscopeCategoryList = new ArrayList<>();

                // An empty "categories" array still succeeds: no category cards, only the footer.
                for (int i = 0; i < arrayLength; i++) {
                    JSONObject categoryJsonObj = (JSONObject) array.get(i);

                    HoroscopeCategory horoscopeCategory = new HoroscopeCategory();
                    // order, type, title and text are required; each getter throws JSONException
                    // when its key is absent.
                    horoscopeCategory.setOrder(categoryJsonObj.getInt("order"));
                    horoscopeCategory.setType(categoryJsonObj.getString("type"));
                    horoscopeCategory.setTitle(categoryJsonObj.getString("title"));
                    horoscopeCategory.setText(categoryJsonObj.getString("text"));

                    // optString returns "" for a missing key, so only present ratings are read.
                    String rating = categoryJsonObj.optString("rating");
                    if (rating != null && !TextUtils.isEmpty(rating)) {
                        // Read as Number so both integer and decimal ratings convert through
                        // doubleValue.
                        Number number = (Number) categoryJsonObj.get("rating");
                        horoscopeCategory.setRating(number.doubleValue());
                    }
                    horoscopeCategoryList.add(horoscopeCategory);
                }
                // ArrayList is Serializable, which putExtra needs; the cast only satisfies the
                // overload.
                horoscopeIntent.putExtra("categoryArrayList", (Serializable) horoscopeCategoryList);


                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.log("parseJSONHoroscopeData - Parsing OK, start horoscopeRefreshingUI");
                // The data is displayed before the cache is written. For cached input, the same
                // JSON is written back under the same key.
                refreshHoroscopeUI(horoscopeIntent,h12Type);

                if (!AppFeedbackHelper.isNever())
                {
                    removeOldCachedHoroscopes(responseString,h12Type,lang,h12PartialId);
                }
            } catch (JSONException e) {
                //Exception => show error in data section
                StringWriter stringWriter = new StringWriter();
                // The full stack trace text goes both into the Crashlytics log and into the error
                // message.
                e.printStackTrace(new PrintWriter(stringWriter));
                String exception = stringWriter.toString();

                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.log("parseJSONHoroscopeData - Parsing KO: "+exception);
                crashlytics.recordException(e);

                showGenericError("JSON Exception: " + exception+ " - " + h12AbsoluteId);
            }
        }

    }


    /**
     * Maps the type and today's date to a Cloud Storage path of the form <storage
     * url>/<folder>/<lang>/<daily|weekly|monthly>/<year>/<month or week>[/<day>]/<code>.json. It
     * first tries the preference cache, keyed only by type family, language and day, week or month
     * number. Downloads run asynchronously and report through parseHoroscopeJson or
     * showHoroscopeError. Example: daily, language fr, day 7 of month 3 reads
     * .../fr/daily/<year>/3/7/<code>.json and caches it under daily_fr_7.
     */
    private void prepareAndGetHoroscopeData(String horoType,int zodiacSign) {
        //Trace
        Trace myTrace = FirebasePerformance.startTrace("prepareAndGetHoroscopeDataTrace");

        //Load context data
        appPreferences = AppPreferences.getInstance(appContext);
        appPreferences.load(appContext);

        //Month
        String monthCode = HoroscopeMenu.getMonthCode(zodiacSign);

        //Strip beginning zero
        new ZodiacDataHelper();
        // parseInt drops any leading zero, so a code of "05" becomes 5 and the file is named
        // 5.json.
        int monthToStrip = Integer.parseInt(monthCode.length() == 2 && monthCode.substring(0) == "0" ? monthCode.substring(1) : monthCode);


        // Create calendar object to get month of week and today date depending on type of data
        Calendar todayCalendar = Calendar.getInstance(Locale.FRANCE);
        // A French-locale calendar starts weeks on Monday. Combined with at least 4 days in the
        // first week, this gives ISO-8601 week numbers.
        todayCalendar.setMinimalDaysInFirstWeek(4);//Consider 4 days is enough to put date in current year


        // The shift happens before any field is read, so tomorrow on the last day of a month
        // yields day 1 of the next month, and of the next year in December.
        if (horoType.equalsIgnoreCase("type_yesterday"))
            todayCalendar.add(Calendar.DATE, -1);
        else if (horoType.equalsIgnoreCase("type_tomorrow"))
            todayCalendar.add(Calendar.DATE, +1);

        int year = todayCalendar.get(Calendar.YEAR);
        // Calendar months start at 0, so +1 matches the 1-12 folder names.
        int month = todayCalendar.get(Calendar.MONTH) + 1;//Calendar.JANUARY is equal to 0.
        int day = todayCalendar.get(Calendar.DAY_OF_MONTH);
        // This week number is read from the unshifted date, since weekly screens are never
        // yesterday or tomorrow.
        int weekNumber = todayCalendar.get(Calendar.WEEK_OF_YEAR);

        // The storage path and the cache key both depend on this language.
        String lang = appPreferences.language;


        //Get data from Firebase storage
        FirebaseStorage storage = FirebaseStorage.getInstance();

        // The same Crashlytics instance is captured by the download callbacks below.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        // Final so the asynchronous listeners can use the same reference.
        final StorageReference storageReference;

        // The cache key holds only this number, not the year. For example, weekly data for week 10
        // is cached as weekly_<lang>_10.
        String partialId; // for cache
        // The full path string is kept only for logs and error reports.
        String absoluteId;

        // Weekly files are grouped by ISO week number under the year owning that week.
        if (horoType.equalsIgnoreCase("type_week")) {
            crashlytics.log("prepareAndGetHoroscopeData - Start weekly download");

            // partialId is taken before the year is adjusted and does not depend on it.
            partialId = String.valueOf(weekNumber);

            // A week number above 50 in January means the date still belongs to the last week of
            // the previous year, and week 1 in December to the next year. The storage path must
            // therefore use that year's folder.
            if(weekNumber >50 && month == 1) //to get last year week number in case we are at beginning of year
                year=year-1;
            else if (weekNumber == 1 && month == 12)
                year=year+1;

            // The URL built here must match absoluteId exactly, because error reports use the
            // latter.
            storageReference = storage.getReferenceFromUrl(appContext.getResources().getString(R.string.firebase_storage_url)
                    + "/" + appContext.getResources().getString(R.string.custom_horoscope_firebase_storage_folder)
                    + "/" + lang + "/weekly/" + year + "/" + String.valueOf(weekNumber) + "/" + monthToStrip + ".json");

            // The same path string, kept for logs and error reports.
            absoluteId = appContext.getResources().getString(R.string.firebase_storage_url)
                    + "/" + appContext.getResources().getString(R.string.custom_horoscope_firebase_storage_folder)
                    + "/" + lang + "/weekly/" + year + "/" + String.valueOf(weekNumber) + "/" + monthToStrip + ".json";
        } else if (horoType.equalsIgnoreCase("type_month")) {
            crashlytics.log("prepareAndGetHoroscopeData - Start monthly download");

            // Monthly cache entries are keyed by the month number 1-12.
            partialId = String.valueOf(month);

            // Monthly files sit under year/month.
            storageReference = storage.getReferenceFromUrl(appContext.getResources().getString(R.string.firebase_storage_url)
                    + "/" + appContext.getResources().getString(R.string.custom_horoscope_firebase_storage_folder)
                    + "/" + lang + "/monthly/" + year + "/" + month + "/" + monthToStrip + ".json");

            absoluteId = appContext.getResources().getString(R.string.firebase_storage_url)
                    + "/" + appContext.getResources().getString(R.string.custom_horoscope_firebase_storage_folder)
                    + "/" + lang + "/monthly/" + year + "/" + month + "/" + monthToStrip + ".json";
        } else {
            crashlytics.log("prepareAndGetHoroscopeData - Start daily download");

            // Daily cache entries are keyed by the day of month, so yesterday, today and tomorrow
            // each use their own day number.
            partialId = String.valueOf(day);

            // Daily files sit under year/month/day.
            storageReference = storage.getReferenceFromUrl(appContext.getResources().getString(R.string.firebase_storage_url)
                    + "/" + appContext.getResources().getString(R.string.custom_horoscope_firebase_storage_folder)
                    + "/" + lang + "/daily/" + year + "/" + month + "/" + String.valueOf(day) + "/" + monthToStrip + ".json");

            absoluteId = appContext.getResources().getString(R.string.firebase_storage_url)
                    + "/" + appContext.getResources().getString(R.string.custom_horoscope_firebase_storage_folder)
                    + "/" + lang + "/daily/" + year + "/" + month + "/" + String.valueOf(day) + "/" + monthToStrip + ".json";
        }

        // Attempt to load the horoscope from Cache
        String jsonCachedFile = getCachedHoroscope(horoType, lang, partialId);


        // getCachedHoroscope returns "" when nothing is stored, so only a stored JSON string takes
        // the cache path. That path parses synchronously and dismisses the dialog almost at once.
        if (!TextUtils.isEmpty(jsonCachedFile))
        {
            // Horoscope exists in cache => use this one
            absoluteId = "FROM CACHE: " + absoluteId;


            // Parse received json file containing the new horoscope
            crashlytics.log("prepareAndGetHoroscopeData - Parsing json from cache");
            // The prefixed absoluteId marks any parse error as coming from the cache.
            parseHoroscopeJson(jsonCachedFile, horoType, lang, partialId, absoluteId);

        }
        else
        {

            // Only reached on a cache miss.
            crashlytics.log("prepareAndGetHoroscopeData - Start downloading from Cloud Storage");
            // Limit retries to the network-dependent timeout
            storageReference.getStorage().setMaxDownloadRetryTimeMillis(timeoutMillis);
            // Set on the shared FirebaseStorage instance, so the limits also apply to later
            // storage operations in the app. Their value comes from checkNetworkAndSetTimeout.
            storageReference.getStorage().setMaxOperationRetryTimeMillis(timeoutMillis);

            // Times only the download, separately from the overall trace.
            Trace TRACE_DOWNLOAD_HOROSCOPE = FirebasePerformance.getInstance().newTrace("downloadFirebaseData");
            TRACE_DOWNLOAD_HOROSCOPE.start();
            // The attribute lets download times be compared by horoscope type.
            TRACE_DOWNLOAD_HOROSCOPE.putAttribute("horoscope_type", horoType);

            // Local copies are final so the anonymous listeners can capture them.
            final String finalAbsoluteId = absoluteId;
            final String finalLang = lang;
            final String finalPartialId = partialId;
            // getBytes fails when the file is larger than 1 048 576 bytes (1 MiB). Task listeners
            // added without an executor run on the main thread, so the UI can be updated directly
            // from them.
            storageReference.getBytes(1048576).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {
                    // The trace is stopped on both success and failure.
                    crashlytics.log("prepareAndGetHoroscopeData - Download OK");
                    TRACE_DOWNLOAD_HOROSCOPE.putAttribute("end_type", "success");
                    TRACE_DOWNLOAD_HOROSCOPE.stop();

                    // Data for json table is returned
                    String responseString = "";

                    // An encoding failure leaves responseString empty, which the check below
                    // treats as no data.
                    try {
                        // UnsupportedEncodingException is an IOException, hence the catch type.
                        responseString = new String(bytes, "UTF-8");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // An empty body neither refreshes nor reports an error. The posted
                    // timeoutRunnable is left to fire and tell the user.
                    if (!TextUtils.isEmpty(responseString)) {
                        crashlytics.log("prepareAndGetHoroscopeData - Start parseJSONHoroscopeData");
                        parseHoroscopeJson(responseString, horoType, finalLang, finalPartialId, finalAbsoluteId);
                    }


                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    // The cast assumes the failure is a StorageException, as storage tasks report.
                    int errorCode = ((StorageException) exception).getErrorCode();
                    String errorMessage = exception.getMessage();
                    StringWriter stringWriter = new StringWriter();
                    exception.printStackTrace(new PrintWriter(stringWriter));
                    String exceptionMessage = stringWriter.toString();

                    // Both the code and the message go into the Crashlytics log before any error
                    // handling.
                    crashlytics.log("prepareAndGetHoroscopeData - Download error: ErrorCode="+errorCode+" | errorMessage="+errorMessage);
                    TRACE_DOWNLOAD_HOROSCOPE.putAttribute("end_type", "Error - " + errorCode);
                    TRACE_DOWNLOAD_HOROSCOPE.stop();
                    // When the retry time runs out, showHoroscopeError is skipped and
                    // timeoutRunnable stays posted; its toast is then the user-facing report.
                    // Every other code cancels the timeout through showHoroscopeError.
                    if (errorCode != StorageException.ERROR_RETRY_LIMIT_EXCEEDED) {
                        showHoroscopeError(String.valueOf(errorCode), finalAbsoluteId + " // code erreur : " + errorCode + " // message erreur : " + errorMessage + " // Loading Exception: " + exceptionMessage);
                    }
                }
            });
        }


        //Check for rating
        if(horoType.equalsIgnoreCase("type_yesterday") || horoType.equalsIgnoreCase("type_tomorrow")) {
            // The rating prompt is only considered on yesterday and tomorrow screens.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The launch count lives in default SharedPreferences under
            // "SETTINGS_APP_LAUNCH_NUMBER", not in AppPreferences.
            int nbLaunch = sharedPreferences.getInt("SETTINGS_APP_LAUNCH_NUMBER", 0);
            boolean isFeedbackPopUpDisplayed = sharedPreferences.getBoolean("SETTINGS_FEEDBACK_ASKED", false);
            // Remote Config can turn the prompt off entirely.
            boolean isRatingNeeded = remoteConfig.getBoolean("ask_feedback");

            // A non-numeric Remote Config value keeps the default minimum of 10.
            String ratingMinNbLaunchText = remoteConfig.getString("ask_feedback_min_launch");
            int ratingMinNbLaunch = 10;
            if (AppFeedbackHelper.isNumeric(ratingMinNbLaunchText))
                ratingMinNbLaunch = Integer.parseInt(ratingMinNbLaunchText);

            // Strictly greater: with the default of 10, launch 11 is the first that qualifies. The
            // "SETTINGS_FEEDBACK_ASKED" flag limits the prompt to once per install.
            if (nbLaunch > ratingMinNbLaunch && isRatingNeeded && !isFeedbackPopUpDisplayed) {
                AppFeedbackHelper.showRateDialog(appContext);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("SETTINGS_FEEDBACK_ASKED", true);
                // commit writes synchronously, so the flag is stored before the next screen can
                // read it.
                editor.commit();
            }
        }

        // This trace ends before an asynchronous download finishes, so it covers only the setup
        // and any cache parse.
        myTrace.stop();
    }

    /**
     * Reads from default SharedPreferences, where removeOldCachedHoroscopes stores entries under
     * the same key builder.
     */
    private String getCachedHoroscope(String horoType, String lang, String partialId)
    {
        // Return the file stored in cache if exists, "" otherwise

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Yesterday, today and tomorrow all map to the "daily" prefix, so what differs between
        // them is the day number.
        String cacheKey = buildCachePreferenceKey(horoType, lang, partialId);
        // "" is returned for a missing key, which prepareAndGetHoroscopeData treats as a cache
        // miss.
        return sharedPreferences.getString(cacheKey, "");
    }

    /**
     * Stores the JSON under its key, then deletes entries for earlier periods. Weekly with week 10
     * removes keys 9 and 1-9. Week 1 removes 0 and 51-53. Monthly with month 3 removes 2, then
     * 1-2, and month 1 removes 0 and 12. Daily with day 10 removes 1-7, 24-27 and 28-31. Day 25
     * removes 1-22 and 28-31. Days 1-3 and 27-31 remove nothing. All removals are queued on one
     * editor and applied asynchronously.
     */
    private void removeOldCachedHoroscopes(String jsonFile, String horoType, String lang, String partialId)
    {
        // Store the new json file and remove the old ones from preferences

        // Add json file into SharedPreferences file with the specific cacheKey
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The key for the current period is written before pruning; none of the ranges below
        // includes it.
        String cacheKey = buildCachePreferenceKey(horoType, lang, partialId);
        // This write uses its own editor, separate from the pruning editor below.
        sharedPreferences.edit().putString(cacheKey, jsonFile).apply();

        //Remove old horoscopes in shared preferences accordingly to their date
        SharedPreferences.Editor myPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // partialId is always a day, week or month number from prepareAndGetHoroscopeData, so
        // parseInt gets digits.
        int date = Integer.parseInt(partialId);
        // The type decides which numbering the removal ranges use.
        if (horoType.equalsIgnoreCase("type_week"))
        {// weekly horoscopes

            //Remove all previous weekly horoscopes before the current week
            if (date >= 1 && date <= 52) {
                // Week 53 is never removed by this branch; it is only cleared by the week 0 or 1
                // case below.
                myPreferencesEditor.remove(buildCachePreferenceKey(horoType, lang, String.valueOf(date-1)));
                myPreferencesEditor.apply();
                // The loop also covers date - 1 again, which is harmless.
                for (int i = 1; i < date; i++) {
                    myPreferencesEditor.remove(buildCachePreferenceKey(horoType, lang, String.valueOf(i)));
                    myPreferencesEditor.apply();
                }
            }

            //Remove last weeks of previous year if needed
            if (date == 0 || date == 1) {
                // At the turn of the year the previous year's last week numbers are cleared.
                myPreferencesEditor.remove(buildCachePreferenceKey(horoType, lang, "53"));
                myPreferencesEditor.apply();
                myPreferencesEditor.remove(buildCachePreferenceKey(horoType, lang, "52"));
                myPreferencesEditor.apply();
                myPreferencesEditor.remove(buildCachePreferenceKey(horoType, lang, "51"));
                myPreferencesEditor.apply();
            }
        }else if (horoType.equalsIgnoreCase("type_month")){// monthly horoscopes

            //Remove all previous monthly horoscopes
            if (date >= 1 && date <= 12) {
                // Month 1 yields key 0, which never exists; December is handled by the check
                // below.
                myPreferencesEditor.remove(buildCachePreferenceKey(horoType, lang, String.valueOf(date-1)));
                myPreferencesEditor.apply();
            }
            // Clears every earlier month of the same year.
            if (date > 1){
                for (int i = 1; i < date; i++) {
                    myPreferencesEditor.remove(buildCachePreferenceKey(horoType, lang, String.valueOf(i)));
                    myPreferencesEditor.apply();
                }
            }

            //Remove december horoscope of the last year if needed
            if (date == 0 || date == 1) {
                // December's entry from the previous year is cleared in January.
                myPreferencesEditor.remove(buildCachePreferenceKey(horoType, lang, "12"));
                myPreferencesEditor.apply();
            }
        }else{// daily horoscopes

            //Remove all previous daily horoscopes (except D-2, D-1 days depending on current date)
            if (date >= 4 && date <= 26) {

                // Keeps the two previous days. For day 10, i stops at 7, so days 8, 9 and 10 stay.
                for (int i = 1; i < (date-2); i++) {
                    myPreferencesEditor.remove(buildCachePreferenceKey(horoType, lang, String.valueOf(i)));
                    myPreferencesEditor.apply();
                }

                // Up to day 22, days 24-27 can only belong to the previous month, so they are
                // dropped. From day 23 they may be current, so they are kept.
                if (date<=22){
                    for (int i = 24; i <= 27; i++) {
                        myPreferencesEditor.remove(buildCachePreferenceKey(horoType, lang, String.valueOf(i)));
                        myPreferencesEditor.apply();
                    }
                }

                // Days 28-31 are always from the previous month inside the 4-26 window.
                for (int i = 28; i <= 31; i++) {
                    myPreferencesEditor.remove(buildCachePreferenceKey(horoType, lang, String.valueOf(i)));
                    myPreferencesEditor.apply();
                }
            }
        }


    }

    /**
     * horoscopeType.equalsIgnoreCase throws NullPointerException when "extra_type" was missing.
     * The catch then fixes the type to "type_today", so every later use of horoscopeType in
     * setUpScreen and getHoroscope sees a value.
     */
    private void selectSignLayout() {
        // Only the week and month types have their own layouts; every other type, including decan
        // types, uses the day layout.
        try{
            if (horoscopeType.equalsIgnoreCase("type_week")) {
                setContentView(R.layout.screen_horoscope_week);
            } else if (horoscopeType.equalsIgnoreCase("type_month")) {
                setContentView(R.layout.screen_horoscope_month);
            } else {
                setContentView(R.layout.screen_horoscope_day);
            }
        }
        catch(NullPointerException e)
        {
            // Set before setContentView so the rest of the screen treats the load as a today load.
            horoscopeType = "type_today";
            setContentView(R.layout.screen_horoscope_day);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("Type has not been found in selectSignLayout => defaulting to today type");
            crashlytics.recordException(e);
        }

    }

    /**
     * Unboxes the Remote Config flag read in setUpScreen.
     */
    private boolean isNativeAdEnabled(){

        // Equivalent to returning nativeAdsEnabled directly.
        if(nativeAdsEnabled) {
            return true;
        }else
            return false;
    }

    /**
     * Returns true only when a connection is usable, after setting timeoutMillis, which
     * getHoroscope uses for the timeout and prepareAndGetHoroscopeData for storage retries. Every
     * path that returns false has set errorMessage and shows it, and getHoroscope then starts no
     * load. Cellular examples: 1 500 kbps gives 30 s and a notice, 5 000 kbps gives 15 s, 50 000
     * kbps gives 6 s, and 100 kbps is refused as too slow.
     */
    private boolean checkNetworkAndSetTimeout()
    {
        // Each failing path below overwrites this before it is shown.
        String errorMessage = "";

        // If there is a network, then check for details of network
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(CONNECTIVITY_SERVICE);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // A missing ConnectivityManager counts as no connection.
        if (connectivityManager != null)
        {
            // From API 29 the decision uses NetworkCapabilities; older versions use the
            // NetworkInfo type and subtype.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) // Since API Level 29
            {
                @SuppressLint("MissingPermission") Network activeNetwork = connectivityManager.getActiveNetwork();
                // getNetworkCapabilities returns null when there is no active network, which is
                // handled below as no connection.
                @SuppressLint("MissingPermission") NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);

                // Transports are tested in the order cellular, Wi-Fi, Ethernet, then anything
                // else.
                if (capabilities != null)
                {
                    // A network that is both cellular and something else is judged by its cellular
                    // bandwidth.
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    {
                        // Mobile internet
                        int connectionDownstreamSpeed = capabilities.getLinkDownstreamBandwidthKbps(); //around 150 for Slow connection; 2000 for Average; 21000 for Fast
                        crashlytics.log("Mobile connection for SDK v"+Build.VERSION.SDK_INT);

                        // The bands are under 150 (refused), 150-2000, 2001-21000, and above 21000
                        // kbps.
                        if (connectionDownstreamSpeed >= 150) {
                            // Values 150-2000 inclusive get the longest timeout and a user notice.
                            if (connectionDownstreamSpeed <= 2000) {
                                // Bandwidth of 2000 kbps
                                crashlytics.log("Not very fast connection (speed: "+connectionDownstreamSpeed+" kbps)");

                                // 30 s for slow-but-usable links.
                                timeoutMillis = 30000;
                                NotificationTracker.showMessage(getString(R.string.notification_timeout_increased));
                            } else if (connectionDownstreamSpeed <= 21000) {
                                // Bandwidth of 21 000 kbps
                                crashlytics.log("Rather fast connection (speed: "+connectionDownstreamSpeed+" kbps)");
                                timeoutMillis = 15000;
                            } else {
                                crashlytics.log("Fast connection (speed: "+connectionDownstreamSpeed+" kbps)");
                                timeoutMillis = 6000;
                            }
                            return true;
                        } else {
                            crashlytics.log("Slow connection (speed: "+connectionDownstreamSpeed+" kbps)");
                            errorMessage = getString(R.string.notification_connection_too_slow);
                        }
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    {
                        //WiFi
                        crashlytics.log("WIFI connection for SDK v"+Build.VERSION.SDK_INT);
                        // Wi-Fi always gets the short 6 s timeout, whatever its actual speed.
                        timeoutMillis = 6000;
                        return true;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                    {
                        //Ethernet
                        crashlytics.log("Ethernet connection for SDK v"+Build.VERSION.SDK_INT);
                        timeoutMillis = 6000;
                        return true;
                    }
                    else{
                        //VPN, Bluetooth, etc.
                        crashlytics.log("Other connection for SDK v"+Build.VERSION.SDK_INT);
                        // Unclassified transports are allowed but given the longest timeout.
                        timeoutMillis = 30000;
                        NotificationTracker.showMessage(getString(R.string.notification_timeout_increased));
                        return true;
                    }
                }else
                {
                    // Reached when capabilities is null.
                    crashlytics.log("capabilities is null, so it seems there are no active connections");
                    errorMessage = getString(R.string.no_data_connection);
                }
            }else  //Before API29
            {
                // On older versions the deprecated NetworkInfo API is the source.
                @SuppressLint("MissingPermission") NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                // isConnectedOrConnecting also accepts a network that is still connecting.
                boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

                if (isConnected)
                {
                    // activeNetwork is non-null here because isConnected checked it.
                    int connectionType = activeNetwork.getType();
                    // Only TYPE_WIFI and TYPE_MOBILE are told apart; everything else shares the
                    // "other" branch.
                    if (connectionType == ConnectivityManager.TYPE_WIFI)
                    {
                        //WiFi
                        crashlytics.log("WIFI connection");
                        timeoutMillis = 6000;
                        return true;
                    } else if (connectionType != ConnectivityManager.TYPE_MOBILE)
                    {
                        //VPN, Ethernet, Bluetooth, etc.
                        crashlytics.log("Other connection");
                        timeoutMillis = 30000;
                        NotificationTracker.showMessage(getString(R.string.notification_timeout_increased));
                        return true;
                    } else
                    {
                        //Mobile connection
                        //GPRS, EDGE, UMTS, HSDPA, HSUPA, HSPA, HSPA+, CDMA, EVDO_0 (A or B), 1xRTT, LTE, eHRPD, IDEN, EHRPD, HSPAP, G(2-e)
                        crashlytics.log("Mobile connection");
                        // Subtypes are compared by their numeric order, GPRS 1 < EDGE 2 < UMTS 3.
                        // Unknown (0) therefore counts as too slow, and LTE (13) gets 6 s.
                        int connectionSubType = activeNetwork.getSubtype();

                        // GPRS or unknown subtypes are refused.
                        if (connectionSubType <= TelephonyManager.NETWORK_TYPE_GPRS) {
                            // Bandwidth <= GPRS type
                            crashlytics.log("Bandwidth \u2264 GPRS type (subtype: "+connectionSubType+")");
                            errorMessage = getString(R.string.notification_connection_too_slow);
                        } else if (connectionSubType <= TelephonyManager.NETWORK_TYPE_EDGE) {
                            // GPRS < Bandwidth <= Edge type
                            crashlytics.log("GPRS < Bandwidth \u2264 Edge type (subtype: "+connectionSubType+")");
                            timeoutMillis = 30000;
                            NotificationTracker.showMessage(getString(R.string.notification_timeout_increased));
                            return true;
                        } else if (connectionSubType <= TelephonyManager.NETWORK_TYPE_UMTS) {
                            // Edge < Bandwidth <= UMTS type
                            crashlytics.log("Edge < Bandwidth \u2264 UMTS type (subtype: "+connectionSubType+")");
                            timeoutMillis = 15000;
                            return true;
                        } else {
                            // Bandwidth > UMTS type
                            crashlytics.log("Bandwidth > UMTS type (subtype: "+connectionSubType+")");
                            timeoutMillis = 6000;
                            return true;
                        }
                    }
                }else
                {
                    crashlytics.log("ConnectivityManager is not null, but activeNetwork is null or without connection.");
                    errorMessage = getString(R.string.no_data_connection);
                }

            }
        }else{
            crashlytics.log("ConnectivityManager is null");
            errorMessage = getString(R.string.no_data_connection);
        }

        // Every path that reaches this point has replaced the empty initial message.
        NotificationTracker.showMessage(errorMessage);

        // On false, getHoroscope shows no dialog and posts no timeout.
        return false;
    }


    /**
     * Fills in the code for errors that have none, such as an empty body or a JSON failure.
     */
    private void showGenericError(String errorMessage) {
        String errorCode = "No code";

        showHoroscopeError(errorCode,errorMessage);
    }

    /**
     * Shared error exit for storage and parse failures. It stops the pending timeout, closes the
     * dialog and reports to Analytics and Crashlytics, but shows nothing to the user.
     */
    private void showHoroscopeError(String errorCode,String errorMessage) {
        // Removing the runnable first keeps the timeout toast from also appearing for an error
        // already handled.
        handler.removeCallbacks(timeoutRunnable);
        try{
            progressDialog.dismiss();
        }catch(IllegalArgumentException e){
            //Do nothing, it means the view no longer exist => the activity has been either resumed or stopped
        }

        // Sending data
        Bundle bundle = new Bundle();
        // The Analytics event carries no parameters; the details go only to Crashlytics.
        analytics.logEvent("horoscope_failed", bundle);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(errorMessage);
        crashlytics.recordException(new Exception("Horoscope unavailable // Code " + errorCode));
    }


    // Load an ad.
    private void loadInterstitialAd(){
        // A fresh request each time, used by onCreate, by showInterstitialIfDue and after an
        // interstitial is dismissed or fails to show.
        AdRequest adRequest = new AdRequest.Builder().build();
        // The result lands asynchronously in the static field: the ad on success, null on failure.
        InterstitialAd.load(this, AppFeedbackHelper.getInterstitialAdId(this), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        Log.i("TAG", loadAdError.getMessage());
                        analytics.logEvent("interstitial_onAdFailedToLoad", new Bundle());
                        // Null lets showInterstitialIfDue request another ad on a later screen.
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // Stored statically, so a later screen can show it even if this one is
                        // gone.
                        interstitialAd = ad;
                        Log.i("TAG", "onAdLoaded");
                        analytics.logEvent("interstitial_onAdLoaded", new Bundle());
                    }
                });
    }

    /**
     * Yesterday, today and tomorrow all share the "daily" prefix and differ only by day of month.
     * So the tomorrow screen on day 7 and the today screen on day 8 both use daily_<lang>_8 and
     * share one cache entry.
     */
    private String buildCachePreferenceKey(String horoType, String lang, String partialHoroId)
    {
        // Build the right SharedPreferences key used to store / retrieve the json file in cache

        // ex "monthly_fr_1" + activity horoscope type - language - date (D, W, M)
        String cachePrefix = "";
        // Anything other than week or month, including decan types, falls into the daily prefix.
        if (horoType.equalsIgnoreCase("type_week"))
        {
            cachePrefix+= "weekly";
        }
        else if (horoType.equalsIgnoreCase("type_month"))
        {
            cachePrefix+= "monthly";
        }
        else
        {
            cachePrefix+= "daily";
        }

        // The key has no sign or year component.
        return cachePrefix + "_" + lang + "_" + partialHoroId;
    }

    /**
     * The adaptive banner needs its width in dp. For example, 1080 px at density 2.75 gives (int)
     * 392.7 = 392 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Truncation rounds the width down, so the banner never exceeds the screen.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Fetches Remote Config with a 43 200 s (12 h) minimum interval, so fetches within that window
     * are served from the local copy. Activation happens asynchronously on completion and only
     * affects reads made after it, not those already done in setUpScreen.
     */
    private void fetchRemoteConfig(){
        // The interval argument is in seconds.
        remoteConfig.fetch(43200) //seconds
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // Failed fetches leave the previously active values in place.
                        if (task.isSuccessful()) {
                            // After config data is successfully fetched, it must be activated before it can be used.
                            remoteConfig.activate();
                        }
                    }
                });
    }

    /**
     * Builds the label at index 0 of cardItems. It reads horoscopeType, so it must run after
     * selectSignLayout has replaced a null type. The yesterday and tomorrow shift matches the date
     * logic of prepareAndGetHoroscopeData, but this method uses the default locale's calendar.
     */
    private String getTodayDateLabel()
    {
        // Return a String representing the date of the displayed horoscope
        Calendar calendar = Calendar.getInstance();
        // The pattern comes from string resources, so each translation can choose its own format.
        String pattern = getString(R.string.abbrev_wday_month_day_no_year);
        // Formatting uses the device locale, unlike the French-locale calendar used for storage
        // paths.
        DateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());


        // Week and month screens keep today's date.
        if (horoscopeType.equalsIgnoreCase("type_yesterday"))
            calendar.add(Calendar.DATE, -1);
        else if (horoscopeType.equalsIgnoreCase("type_tomorrow"))
            calendar.add(Calendar.DATE, +1);

        String date = dateFormat.format(calendar.getTime());
        // TextFormatUtils.capitalizeFirst upper-cases the start of the formatted label.
        date = TextFormatUtils.capitalizeFirst(date);
        return date;
    }



    /**
     * Entry point for loading. It checks the network, which also sets timeoutMillis, then shows
     * the dialog, posts the timeout with that delay and counts the load in displayCount. Daily,
     * weekly and monthly types use Cloud Storage or the cache; any other type goes to
     * HoroscopeAsyncTask, whose result is expected through the "horoscope_data" receiver. When the
     * network check fails, none of this happens.
     */
    private void getHoroscope() {
        // The trace ends right after the load is started, not when it completes.
        Trace myTrace = FirebasePerformance.startTrace("getHoroscopeTrace");

        //Check that data connection is correct
        if (checkNetworkAndSetTimeout()) {
            // Showing a dialog for a finishing activity can throw BadTokenException, so the dialog
            // is skipped then.
            if (!isFinishing())// check to avoid "BadTokenException"
                progressDialog = ProgressDialog.show(Horoscope12TemplateActivity.this, getString(R.string.progress_dialog_title), getString(R.string.progress_dialog_message), true);


            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("getHoroscope - Starting treatment");

            // Removing first guarantees that at most one timeout is pending for this screen.
            handler.removeCallbacks(timeoutRunnable);
            // Uses the timeout just chosen by checkNetworkAndSetTimeout, for example 6 000 ms on
            // Wi-Fi.
            handler.postDelayed(timeoutRunnable, timeoutMillis);
            appPreferences.load(this);
            // Each load adds one to displayCount, which showInterstitialIfDue compares with its
            // threshold.
            appPreferences.setDisplayCount(appPreferences.displayCount + 1);

            // Parameters to launch loader
            Intent horoscopeIntent = new Intent(this, Horoscope12TemplateActivity.class);
            // The extras mirror what this activity reads in onCreate; the intent is passed only to
            // HoroscopeAsyncTask.
            horoscopeIntent.putExtra("extra_type", horoscopeType);
            horoscopeIntent.putExtra("extra_sign", zodiacSign);

            crashlytics.log("getHoroscope - Firebase+context data set");

            // Start loading from Cloud Storage, or the async task for decans

            if (horoscopeType.equalsIgnoreCase("type_today") || horoscopeType.equalsIgnoreCase("type_tomorrow")
                    || horoscopeType.equalsIgnoreCase("type_yesterday")
                    || horoscopeType.equalsIgnoreCase("type_week")
                    || horoscopeType.equalsIgnoreCase("type_month")
            )
            {
                crashlytics.log("getHoroscope - Launching prepareAndGetHoroscopeData");
                // Cached or downloaded JSON reaches refreshHoroscopeUI through parseHoroscopeJson.
                prepareAndGetHoroscopeData(horoscopeType, zodiacSign);
            }
            else
            {
                crashlytics.log("getHoroscope - Launching HoroscopeAsyncTask for decan");
                // Receives the static appContext and the intent with type and sign.
                new HoroscopeAsyncTask(appContext).execute(horoscopeIntent);
            }


        }
        // Stopped whether or not a load was started.
        myTrace.stop();
    }



    /**
     * Appends one HoroscopeItem per category after whatever cardItems already holds, then a
     * "FOOTER", and rebuilds the stored share text. It always cancels the timeout and dismisses
     * the dialog, on success and on failure alike. A missing or wrongly typed "categoryArrayList"
     * throws, for example NullPointerException from Collections.sort(null) or ClassCastException;
     * the RuntimeException catch turns that into an error toast.
     */
    private void refreshHoroscopeUI(Intent horoscopeIntent,String horoType) {
        // Accumulates "title :\ntext\n\n" for each category.
        String shareHoroscope = "";
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            // Both callers always pass an intent, so the null branch only guards direct calls.
            if (horoscopeIntent != null) {
                // Intent not null => data available
                // Load horoscopes

                appPreferences = AppPreferences.getInstance(this);
                appPreferences.load(this);
                // Cleared first so a failure further on leaves no stale share text from an earlier
                // screen.
                appPreferences.setShareText("");

                // Unchecked cast; its element type is only verified when the list is sorted and
                // iterated.
                List<HoroscopeCategory> categories = (List<HoroscopeCategory>) horoscopeIntent.getSerializableExtra("categoryArrayList");
                // Sorted in the natural order HoroscopeCategory defines before the cards are
                // added.
                Collections.sort(categories);

                for (HoroscopeCategory category : categories) {
                    shareHoroscope += category.getTitle();
                    // The text may contain literal backslash-n pairs. They become line breaks in
                    // the share text only; the card keeps the raw text.
                    shareHoroscope += " :\n" + category.getText().replace("\\n","\n") + "\n\n";
                    HoroscopeItem horoscopeItem = new HoroscopeItem(category.getType(),category.getTitle(),category.getText(),category.getOrder(),category.getRating());
                    // Added at the end, after the date label and any notification or ad card
                    // already inserted.
                    cardItems.add(horoscopeItem);
                }

                // A plain String marker the adapter receives as the last item.
                cardItems.add("FOOTER");

                // One notify call covers all the cards and the footer just added.
                horoscopeAdapter.notifyDataSetChanged();

                // The decan button is only wired on the day layout, once data is present.
                if(horoType.equalsIgnoreCase("type_today") || horoType.equalsIgnoreCase("type_tomorrow")
                        || horoType.equalsIgnoreCase("type_yesterday"))
                    setUpDecanButton();

                crashlytics.log("horoscopeRefreshingUI - OK, UI refreshed");
                // The share text is stored only after the UI has been updated.
                appPreferences.setShareText(getString(R.string.share_horoscope_content) + shareHoroscope);

            } else {// Data null
                crashlytics.log("horoscopeRefreshingUI - Error: Data null");
                NotificationTracker.showMessage(getString(R.string.notification_horoscope_error));
            }
            // Any timeout still pending is removed.
            handler.removeCallbacks(timeoutRunnable);
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.d("DEBUG", "ERROR-1 Horoscope12Template: " + e);
                //Do nothing, it means the view no longer exist => the activity has been either resumed or stopped
            }

        }catch (RuntimeException e){
            // Recorded as a new exception carrying only the message, so the original stack trace
            // is not sent.
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(new Exception("horoscopeRefreshingUI - Error: RuntimeException="+e.getMessage()));
            Log.d("DEBUG", "ERROR-3 Horoscope12Template: " + e);
            NotificationTracker.showMessage(getString(R.string.notification_horoscope_error));
            handler.removeCallbacks(timeoutRunnable);
            try {
                progressDialog.dismiss();
            } catch (Exception e2) {
                Log.d("DEBUG", "ERROR-2 Horoscope12Template: " + e2);
                //Do nothing, it means the view no longer exist => the activity has been either resumed or stopped
            }
        }
    }

    /**
     * Order matters. Extras are read first, then Firebase and Remote Config defaults, the
     * background fetch and the ad test configuration. The interstitial preload and setUpScreen
     * follow, so views, the adapter and the receiver exist before getHoroscope can deliver data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Without "extra_sign" the screen falls back to sign 1.
        zodiacSign = intent.getIntExtra("extra_sign", 1);
        // Can be null; selectSignLayout handles that case.
        horoscopeType = intent.getStringExtra("extra_type");
        // Notification workflow
        Boolean appPermissionTrigger = intent.getBooleanExtra("extra_permission_trigger", false);
        // getBooleanExtra returns a primitive that is boxed here, so the check always passes and
        // the flag defaults to false.
        if (appPermissionTrigger != null) {
            permissionTriggered = appPermissionTrigger;
        }
        Boolean appSkipPermissionWorkflowForSession = intent.getBooleanExtra("extra_skip_permission_workflow_for_session", false);
        if (appSkipPermissionWorkflowForSession != null) {
            permissionWorkflowSkipped = appSkipPermissionWorkflowForSession;
        }

        //Init Firebase
        FirebaseApp.initializeApp(this);

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);
        // The shared Remote Config instance used by setUpScreen, showInterstitialIfDue and the
        // permission and rating logic.
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Default settings, so the fetch interval passed in fetchRemoteConfig decides how often
        // values refresh.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        // The XML defaults answer every getString, getLong and getBoolean call until a fetched
        // configuration is activated.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // The fetch starts in the background; nothing waits for it.
        fetchRemoteConfig();

        // Register the test devices for ads
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().setTestDeviceIds(KnownHashes.hashes).build();
        // The request configuration applies globally to later ad requests, so it is set before any
        // interstitial, native or banner load starts.
        MobileAds.setRequestConfiguration(requestConfiguration);

        // Starts an interstitial load early; showInterstitialIfDue only shows one if the static
        // field already holds a loaded ad.
        loadInterstitialAd();

        // Must run before getHoroscope, which relies on the adapter, receiver, preferences and
        // layout it sets up.
        setUpScreen();
        //get horoscope data
        getHoroscope();



    }

    /**
     * HoroscopeMenu builds the toolbar menu; the boolean passed is its own option.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        HoroscopeMenu.addMenuItems(menu,this,this, true);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Destroyed native ads are only those already inserted into cardItems; ads that arrive later
     * are released in their callback.
     */
    @Override
    public void onDestroy() {
        // The banner and the native ads are released before super.onDestroy, and the receiver
        // registered in setUpScreen is unregistered after it.
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        // Only list items that are NativeAd instances are destroyed; strings and horoscope cards
        // are left as they are.
        for (Object item : cardItems) {
            if (item instanceof NativeAd) {
                ((NativeAd) item).destroy();
            }
        }
        // A pending timeout and the progress dialog must not outlive the screen
        handler.removeCallbacks(timeoutRunnable);
        // Dismissing here keeps the dialog's window from leaking past the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
        // Unregistering stops late broadcasts from reaching refreshHoroscopeUI after the screen is
        // gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(horoscopeReceiver);

        // Cancelling keeps onFinish from setting permissionTriggered on a destroyed screen.
        if (permissionCountDownTimer != null)
            permissionCountDownTimer.cancel();
    }

    /**
     * Handles the toolbar back arrow; every other item goes to the framework.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // The home arrow acts as Back instead of navigating up to a parent.
            case android.R.id.home://Toolbar back button
                try {
                    // An IllegalStateException from back handling is reported to Crashlytics
                    // instead of crashing; the item still counts as handled.
                    onBackPressed();
                }
                catch(IllegalStateException e)
                {
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log("IllegalStateException when clicking on Home button on Horoscope Page");
                    crashlytics.recordException(e);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The banner is paused while the screen is not in the foreground and resumed in onResume.
     */
    @Override
    public void onPause() {
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        super.onPause();
    }

    /**
     * Only request code 19358 is handled, and super is not called. On a grant the default reminder
     * is set. On a refusal the explanation dialog is shown at most once per screen. Cancelling
     * that dialog counts as acceptance and asks for the permission again; a plain dismissal only
     * logs. When the dialog is cancelled, Dialog.cancel also dismisses it, so onDismiss runs
     * afterwards and finds explanationDialogAccepted true.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored here.
        if (requestCode == 19358) {
            // Test des résultats
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("NOTIFWORKFLOW", "onRequestPermissionsResult/Horoscope12TemplateActivity - PERMISSION_GRANTED");
                // AppFeedbackHelper.setDefaultReminder is called with this activity.
                AppFeedbackHelper.setDefaultReminder(this);
            }
            else {
                Log.d("NOTIFWORKFLOW", "onRequestPermissionsResult/Horoscope12TemplateActivity - PERMISSION_DENIED");

                //If the explanation dialog has not been shown on the current activity
                if(!explanationDialogShown){
                    // explanationDialogShown is still false, so this is the first refusal on this
                    // screen.
                    Log.d("NOTIFWORKFLOW", "onRequestPermissionsResult/Horoscope12TemplateActivity - ExplanationNotificationDialog has not been displayed on the current activity");
                    // On réinitialise l'indicateur d'acceptation de l'explication
                    explanationDialogAccepted = false;
                    // The dialog returned by AppFeedbackHelper is used only to attach the
                    // listeners below.
                    Dialog explanationDialog = AppFeedbackHelper.showNotificationExplanationDialog(appContext, this);
                    //If the explanation dialog has been dismissed
                    explanationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        // Runs after every close, including after onCancel; the flag tells the two
                        // cases apart.
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // A false flag means the dialog closed without being cancelled.
                            if(!explanationDialogAccepted) {
                                Log.d("NOTIFWORKFLOW", "onRequestPermissionsResult/Horoscope12TemplateActivity - ExplanationNotificationDialog has been dismissed");
                            }
                            else{
                                Log.d("NOTIFWORKFLOW", "onRequestPermissionsResult/Horoscope12TemplateActivity - ExplanationNotificationDialog - SKIPPING, no action required");
                            }
                        }
                    });
                    //If the explanation dialog has been accepted
                    explanationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Cancellation is the path that counts as the user accepting the
                        // explanation.
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log.d("NOTIFWORKFLOW", "onRequestPermissionsResult/Horoscope12TemplateActivity - ExplanationNotificationDialog has been accepted");
                            // Set before the permission dialog opens, so the onDismiss that
                            // follows takes the "no action" branch.
                            explanationDialogAccepted = true;
                            // Asks for the permission again, which leads back into this method
                            // with the new result.
                            AppFeedbackHelper.showNotificationPermissionDialog(Horoscope12TemplateActivity.this);
                        }
                    });
                    // On initialise la variable pour éviter que l'explication de la permission ne s'affiche plusieurs fois à la suite
                    explanationDialogShown = true;
                }
                //If the explanation dialog has already been displayed on the current activity
                else{
                    Log.d("NOTIFWORKFLOW", "onRequestPermissionsResult/Horoscope12TemplateActivity - ExplanationNotificationDialog has already been displayed on the current activity");
                }
            }
        }
    }

    /**
     * Besides resuming the banner and logging the screen, it finishes a reminder setup left
     * pending when the user was sent to app settings. The pending flag is cleared whether or not
     * the permission was granted, so the check happens once.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Matches the pause in onPause.
        if (bannerAdView != null) {
            bannerAdView.resume();
        }

        // The logged screen name is the horoscope type string, such as "type_week".
        Bundle params = new Bundle();
        params.putString("screen_name", horoscopeType);
        analytics.logEvent("screen_view", params);

        // Permission de réactivation de la notification par défaut après redirection vers les paramètres de l'application, si besoin
        appPreferences.load(this);
        // defaultReminderPending was just reloaded, so a flag set on another screen is seen here.
        if(appPreferences.defaultReminderPending){
            // The permission is checked again because it may have been granted in the system
            // settings.
            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED){
                Log.d("NOTIFWORKFLOW","onResume - Horoscope12TemplateActivity - Was waiting to enable default reminder after permission granted in redirected app settings");
                AppFeedbackHelper.setDefaultReminder(appContext);
            }
            else{
                Log.d("NOTIFWORKFLOW","onResume - Horoscope12TemplateActivity - Permission has still not been granted after redirection in app settings");
            }
            // Cleared on both outcomes; a later grant outside this flow does not set the reminder
            // through this path.
            appPreferences.setDefaultReminderPending(false);
        }
    }

    /**
     * Shows the loaded interstitial and resets the counters: displayCount to 0, interstitialCount
     * plus one, and lastInterstitialTime to now in seconds. With the defaults the next threshold
     * therefore falls by 2, from 14 to 12 after the first interstitial.
     */
    public void showInterstitialAd() {
        // isAdAllowed is checked again because this method is public and can be reached without
        // showInterstitialIfDue.
        if (!AppFeedbackHelper.isAdAllowed(appContext)) return;
        // Without a loaded ad, only an Analytics event and a log are produced.
        if (interstitialAd != null) {
            // Whether the ad is dismissed or fails to show, a new interstitial load follows, so
            // the static field can be filled for a later screen.
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    Log.d("TAG", "The ad was dismissed.");

                    //Load new interstitial
                    loadInterstitialAd();

                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show.
                    Log.d("TAG", "The ad failed to show.");
                    Bundle params = new Bundle();
                    params.putString("app_screen", "horoscope_"+horoscopeType);
                    analytics.logEvent("ads_interstitial_onAdFailedToShow", params);

                    //Load new interstitial
                    loadInterstitialAd();

                }

                // The static field is cleared once the ad is on screen, so the same ad is never
                // shown twice.
                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when the ad is shown.
                    interstitialAd = null;
                    Log.d("TAG", "The ad was shown.");
                }
            });
            // Shown over this activity; the counters below are updated right away, not when the ad
            // closes.
            interstitialAd.show(this);

            //Analytics
            Bundle params = new Bundle();
            analytics.logEvent("ads_interstitial_show", params);

            //Update App Preferences
            appPreferences.load(this);
            // One more interstitial shown lowers the next threshold by the decay factor.
            int interstitialCount = appPreferences.interstitialCount + 1;
            // Restarts counting horoscope loads toward the next interstitial.
            appPreferences.setDisplayCount(0);
            appPreferences.setInterstitialCount(interstitialCount);
            // Stored in seconds, the unit showInterstitialIfDue compares against.
            appPreferences.setLastInterstitialTime(System.currentTimeMillis() / 1000L);

        } else {
            //Analytics
            Bundle params = new Bundle();
            // Logs which horoscope screen wanted an ad that was not ready.
            params.putString("app_screen", "horoscope_"+horoscopeType);
            analytics.logEvent("ads_interstitial_isLoaded_false", params);
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
        }
    }

    /**
     * Returns the live list itself; the adapter relies on sharing it.
     */
    public List<Object> getCardItems() {
        return cardItems;
    }


}
