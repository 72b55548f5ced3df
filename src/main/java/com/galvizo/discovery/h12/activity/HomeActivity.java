/*
 * Runs the app's home screen, which initialises Firebase, ads, locale and preferences, and then
 * wires the buttons that open horoscopes, facts, compatibility, settings and the remove-ads
 * screen. onCreate sets these up in a fixed order: initApp, layout choice, button wiring, remote
 * config, billing, in-app updates, and finally deep links. Deep links come either from an intent
 * extra or asynchronously from Firebase Dynamic Links, and both end in handleDeeplink. Billing
 * results decide whether ads are allowed and whether the remove-ads button shows. Play Core update
 * callbacks start a flexible update, throttled by the day on which the user last cancelled, and
 * offer a restart once the download finishes.
 */
package com.galvizo.discovery.h12.activity;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import com.galvizo.discovery.aries.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import com.google.android.play.core.install.InstallStateUpdatedListener;
import app.feedback.AlarmScheduler;
import app.feedback.AppFeedbackHelper;
import app.horoscope2.KnownHashes;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import billing.BillingManager;


import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import preferences.AppPreferences;

import com.google.firebase.FirebaseApp;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The activity is itself the success listener for getAppUpdateInfo and the install-state listener
 * registered in onCreate, so both update paths call back into this object.
 */
public class HomeActivity extends Activity implements OnSuccessListener<AppUpdateInfo>, InstallStateUpdatedListener {

    private FirebaseAnalytics analytics;
    private FirebaseRemoteConfig remoteConfig;
    private List<Purchase> purchases;
    /**
     * Created in onCreate and released in onDestroy; any method that dereferences it without a
     * null check assumes onCreate has already run.
     */
    private BillingManager billingClient;
    /**
     * Set when a subscription refresh is asked for before the billing connection is ready;
     * onBillingSetupFinished runs the deferred query and clears it.
     */
    private boolean restoreSubsPending;
    private AppUpdateManager appUpdateManager;
    /**
     * Shared settings object, reloaded with load(this) at several points before its fields are
     * read or written, so that those reads see the stored values.
     */
    private AppPreferences appSettings;
    /**
     * Language reported to analytics as the appLanguage user property: the stored preference, or
     * the detected code on first launch.
     */
    private String language;
    /**
     * Path of the pending deep link, such as "/weekly". checkDynamicLink fills it asynchronously,
     * and an intent extra read in handleDeeplink overrides it.
     */
    private String deeplink;

    /**
     * Context used for preferences, facts, toasts and ad flags. It starts as the activity and is
     * replaced by a locale-configured context in setAppLocale, so later users see resources in the
     * chosen language.
     */
    private Context appContext;

    /**
     * Logs two analytics events and then slides to the remove-ads screen; it is shared by the home
     * button and the "/premiumIAP" deep link.
     */
    private void openRemoveAdsScreen() {
        Bundle params = new Bundle();
        params.putString("app_screen", "home");
        params.putString("app_action", "remove-ads");
        analytics.logEvent("btn_click", params);
        analytics.logEvent("IAP_infoIntention", new Bundle());
        Intent intent = new Intent(getApplicationContext(), RemoveAdsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Replaces the stored ad unit ids with the three values from remote config. It is called only
     * after a successful fetchAndActivate, so the stored ids follow the freshly activated values.
     */
    private void saveAdIds() {
        AppFeedbackHelper.clearAdsSettings(appContext);

        // commit writes synchronously, so the ids are on disk before any later reader of the
        // "AdsSettings" file runs.
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("AdsSettings", Context.MODE_PRIVATE).edit();
        editor.putString("admob_id_banners", remoteConfig.getString("admob_id_banners"));
        editor.putString("admob_id_interstials", remoteConfig.getString("admob_id_interstials"));
        editor.putString("admob_id_natives", remoteConfig.getString("admob_id_natives"));
        editor.commit();
    }

    /**
     * Maps a deep-link path to a screen, case-insensitively, and opens it. Every horoscope target
     * uses sign 1. A path that matches no known route returns without navigating. It may run
     * twice: once directly from onCreate and once from the dynamic-link callback.
     */
    private void handleDeeplink() {
        Log.d("deeplink", "handle deeplink - current value :" + deeplink);
        Intent callingIntent = getIntent();
        // An intent extra takes precedence over a path already stored by checkDynamicLink, because
        // it overwrites the field before routing.
        if (callingIntent.hasExtra("deeplink")) {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            deeplink = extras.getString("deeplink");
            Log.d("deeplink", "link: " + deeplink);
        }

        // With neither an extra nor a dynamic link, deeplink stays null and nothing opens.
        if (deeplink != null) {
            Intent intent = new Intent(getApplicationContext(), Horoscope12TemplateActivity.class);
            intent.putExtra("extra_sign", 1);

            String type = "";
            String action = "";
            // All three daily paths share the "horoscope_daily" action and differ only in type.
            // For example, "/daily/tomorrow" first gets "type_today" and then is narrowed to
            // "type_tomorrow".
            if ((deeplink.equalsIgnoreCase("/daily/yesterday")) ||
                    (deeplink.equalsIgnoreCase("/daily/today")) ||
                    (deeplink.equalsIgnoreCase("/daily/tomorrow"))
            ) {
                type = "type_today";
                action = "horoscope_daily";
                if (deeplink.equalsIgnoreCase("/daily/yesterday")) {
                    type = "type_yesterday";
                } else if (deeplink.equalsIgnoreCase("/daily/tomorrow")) {
                    type = "type_tomorrow";
                }
            } else if (deeplink.equalsIgnoreCase("/weekly")) {
                type = "type_week";
                action = "horoscope_weekly";
            } else if (deeplink.equalsIgnoreCase("/monthly")) {
                type = "type_month";
                action = "horoscope_monthly";
            } else if (deeplink.equalsIgnoreCase("/decans")) {
                Intent intentDecans = new Intent(getApplicationContext(), MoreOnDecansTemplateActivity.class);
                intentDecans.putExtra("extra_sign", 1);
                intentDecans.putExtra("extra_type", "type_today");
                startActivity(intentDecans);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                Bundle params = new Bundle();
                params.putString("app_screen", "horoscope");
                params.putString("app_action", "horoscope_decan");
                analytics.logEvent("btn_click", params);
                return;
            } else if (deeplink.equalsIgnoreCase("/premiumIAP")) {
                openRemoveAdsScreen();
                return;
            } else if (deeplink.equalsIgnoreCase("/facts")) {
                openFacts();
                return;
            } else {
                return;
            }
            // Only the daily, weekly and monthly branches reach this call, each with a non-empty
            // type and action.
            openHoroscope(intent, type, action);
        }
    }

    /**
     * Asks Firebase Dynamic Links for a link carried by the launch intent. Because the listeners
     * are bound to this activity, the Tasks API drops them when the activity stops, and a failure
     * is ignored.
     */
    private void checkDynamicLink() {

        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        if (pendingDynamicLinkData != null) {
                            // Only the path of the link is kept, for example "/monthly", because
                            // handleDeeplink routes on the path alone.
                            deeplink = pendingDynamicLinkData.getLink().getPath();
                            Log.d("deeplink", "link path: " + deeplink);
                            handleDeeplink();
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {}
                });

    }

    /**
     * Prepares the services and settings that the rest of onCreate uses: Firebase, analytics,
     * remote config, ads, the app language and the launch counter. It must run before
     * setContentView and setupHomeButtons, because both depend on the fields set here.
     */
    private void initApp() {

        // appContext must be set before FirebaseApp, analytics and preferences are initialised.
        // setAppLocale later replaces it.
        appContext = this;

        FirebaseApp.initializeApp(appContext);

        analytics = FirebaseAnalytics.getInstance(appContext);

        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Init ads
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Registers the device ids in KnownHashes.hashes as ad test devices for every later ad
        // request.
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(KnownHashes.hashes).build();
        MobileAds.setRequestConfiguration(configuration);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        // The stored language preference defaults to "en" when it has never been set.
        String appLanguage = preferences.getString("settings_langage", "en");

        appSettings = AppPreferences.getInstance(appContext);
        appSettings.load(this);
        language = appLanguage;

        // The first launch derives the language from the device locale instead of the stored
        // preference, persists it, and schedules reminders. Every later launch just applies the
        // stored preference.
        if (appSettings.firstLaunch) {
            // The language code is derived from the locale's display name, not from its language
            // code, and is looked up through AppFeedbackHelper.
            String languageCode = AppFeedbackHelper.languageCode(appContext, getResources().getConfiguration().locale.getDisplayName());
            language = languageCode;
            AppFeedbackHelper.setLanguage(appContext, languageCode);
            setAppLocale(languageCode);
            appSettings.setFirstLaunch(false);
            AlarmScheduler.schedule(appContext, 9, 0);
            // Reminders are switched on here only below TIRAMISU.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                AppFeedbackHelper.setRemindersEnabled(this, true);
            }
        } else {
            setAppLocale(appLanguage);
            appSettings.setFirstLaunch(false);
        }

        // Count app launches
        SharedPreferences.Editor editor = preferences.edit();
        // Counts every run of onCreate, so a screen recreated by rotation or process restore also
        // increments the counter; for example, a stored 4 becomes 5.
        int launchCount = preferences.getInt("SETTINGS_APP_LAUNCH_NUMBER", 0);
        launchCount++;
        editor.putInt("SETTINGS_APP_LAUNCH_NUMBER", launchCount);
        editor.commit();
    }

    /**
     * Displays the snackbar notification and call to action.
     */
    private void showUpdateSnackbar() {
        // LENGTH_INDEFINITE keeps the snackbar on screen until its restart action or another
        // snackbar dismisses it, so the downloaded update is not forgotten.
        Snackbar snackbar =
                Snackbar.make(
                        findViewById(R.id.relativeLayout),
                        getResources().getString(R.string.update_downloaded),
                        Snackbar.LENGTH_INDEFINITE);
        // The restart action calls completeUpdate, which installs the downloaded flexible update
        // and restarts the app.
        snackbar.setAction(getResources().getString(R.string.restart), view -> onRestartClick(view));
        snackbar.setActionTextColor(getResources().getColor(R.color.accent_color));
        snackbar.show();
    }

    private void onRestartClick(View view) {
        // callback for the restart button to restart app.
        appUpdateManager.completeUpdate();
    }

    /**
     * Queries subscriptions at once when billing is ready; otherwise it only sets
     * restoreSubsPending so that onBillingSetupFinished can run the query later. It is called from
     * both onCreate and onResume.
     */
    private void refreshSubscriptions() {
        if (billingClient != null && billingClient.isReady()) {
            billingClient.queryPurchases("subs");
        } else {
            restoreSubsPending = true;
        }
    }

    /**
     * Applies a language code in two ways: it sets the JVM default locale and it creates a
     * configuration context for that locale, which becomes appContext. On TIRAMISU and later, a
     * per-app locale chosen in system settings is then stored as the app language through
     * AppFeedbackHelper.
     */
    private void setAppLocale(String localCode) {
        Locale locale = new Locale(localCode);
        Locale.setDefault(locale);

        final int sdkInt = Build.VERSION.SDK_INT;

        Resources resources = getResources();
        // The current configuration is copied before the locale is changed, so the resources' own
        // configuration object is left untouched.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);

        // createConfigurationContext returns a new context and does not change the activity's
        // resources; only code that uses appContext sees the new locale.
        appContext = createConfigurationContext(config);

        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            LocaleManager localeManager = appContext.getSystemService(LocaleManager.class);
            LocaleList applicationLocales = localeManager.getApplicationLocales();
            // Only the first entry of the per-app locale list is used, and an empty list leaves
            // the stored language as it is.
            if (applicationLocales != null && !applicationLocales.isEmpty()) {
                String langCode = applicationLocales.get(0).getLanguage();
                if (langCode != null && !TextUtils.isEmpty(langCode)) {
                    AppFeedbackHelper.setLanguage(appContext, langCode);
                }
            }
        }
    }

    /**
     * Launches the Play update flow with request code 2984, which onActivityResult uses to
     * recognise the result. A SendIntentException is printed and reported to Crashlytics.
     */
    private void startUpdateFlow(AppUpdateInfo appUpdateInfo, int updateType) {

        new Thread(
                new Runnable() {
                    public void run() {
                        try {
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateType, HomeActivity.this, 2984);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(new Exception("SendIntentException in HomeActivity for App Update Availability"));
                        }
                    }
                }).start();
    }

    /**
     * Acknowledges only purchases in state 1 that have not been acknowledged yet. This prevents a
     * second acknowledge call for the same purchase and the repeated toast in onPurchasesUpdated.
     */
    private void acknowledgePurchase(final Purchase purchase) {
        // 1: purchased
        if ((purchase.getPurchaseState() == 1) && !purchase.isAcknowledged()) {
            billingClient.acknowledge(purchase);
        }
    }

    /**
     * Wires the buttons of whichever layout onCreate inflated, matching its choice between the two
     * layouts. The branch for the h12 layout sets up facts, today, week and month, remove-ads and
     * compatibility; the other branch sets up one button per sign. The settings button exists in
     * both.
     */
    private void setupHomeButtons() {
        // This check must give the same answer as the one in onCreate that chose the layout, or
        // findViewById returns views that are missing.
        if (!AppFeedbackHelper.isNever()) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.layoutFact);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFacts();
                }
            });

            // Settings are reloaded here so that the language checks below see the stored value.
            appSettings.load(this);
            // The facts row is shown only for en, fr, es and de, and is gone for every other
            // language.
            if (appSettings.language.equalsIgnoreCase("en") ||
                    appSettings.language.equalsIgnoreCase("fr") ||
                    appSettings.language.equalsIgnoreCase("es") ||
                    appSettings.language.equalsIgnoreCase("de")
            ) {
                layout.setVisibility(View.VISIBLE);
            } else {
                layout.setVisibility(View.GONE);
            }

            showSignFact();

            // One intent is shared by the today, week and month buttons; openHoroscope overwrites
            // extra_type on every click, so each click opens with its own type.
            final Intent intent = new Intent(HomeActivity.this.getApplicationContext(), Horoscope12TemplateActivity.class);
            intent.putExtra("extra_sign", 1);

            Button button = (Button) findViewById(R.id.buttonHomeToday);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHoroscope(intent, "type_today", "horoscope_daily");
                }
            });

            Button buttonWeek = (Button) findViewById(R.id.buttonHomeWeek);
            buttonWeek.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHoroscope(intent, "type_week", "horoscope_weekly");
                }
            });

            Button buttonMonth = (Button) findViewById(R.id.buttonHomeMonth);
            buttonMonth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHoroscope(intent, "type_month", "horoscope_monthly");
                }
            });

            // Visibility by language: en and fr show week and month, es and de show month only,
            // and every other language, including pt and hi, shows neither.
            if (appSettings.language.equalsIgnoreCase("en") || appSettings.language.equalsIgnoreCase("fr")) {
                buttonMonth.setVisibility(View.VISIBLE);
                buttonWeek.setVisibility(View.VISIBLE);
            } else if (appSettings.language.equalsIgnoreCase("es") || appSettings.language.equalsIgnoreCase("de")) {
                buttonMonth.setVisibility(View.VISIBLE);
                buttonWeek.setVisibility(View.GONE);
            } else if (appSettings.language.equalsIgnoreCase("pt") || appSettings.language.equalsIgnoreCase("hi")) {
                buttonMonth.setVisibility(View.GONE);
                buttonWeek.setVisibility(View.GONE);
            } else {
                buttonWeek.setVisibility(View.GONE);
                buttonMonth.setVisibility(View.GONE);
            }

            // The remove-ads button is always wired here; its visibility is set later in onResume
            // and in the billing listener.
            ImageButton buttonAds = (ImageButton) findViewById(R.id.buttonRemoveAds);
            buttonAds.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRemoveAdsScreen();
                }
            });

            Button buttonCompatibility = (Button) findViewById(R.id.buttonSignCompatibility);
            buttonCompatibility.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle params = new Bundle();
                    params.putString("app_screen", "home");
                    params.putString("app_action", "compatibility_choice");
                    analytics.logEvent("btn_click", params);

                    Intent intent = new Intent(HomeActivity.this.getApplicationContext(), SignCompatibilityChoiceActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });

            // The remote-config flag is read once during setup, so a value activated later by
            // fetchRemoteConfig affects this button only the next time setup runs.
            boolean isCompatibilityFeatureEnabled = remoteConfig.getBoolean("feature_sign_compatibility");
            if (isCompatibilityFeatureEnabled) {
                buttonCompatibility.setVisibility(View.VISIBLE);
            } else {
                buttonCompatibility.setVisibility(View.GONE);
            }

        } else {

            // One intent is reused by all twelve sign buttons. openHoroscopeForSign overwrites
            // both extras before each start, so the last click decides what is sent.
            final Intent intent = new Intent(HomeActivity.this.getApplicationContext(), Horoscope12TemplateActivity.class);
            Button button;

            // Sign numbers follow zodiac order starting at 1: Aries 1, Taurus 2, and so on up to
            // Aquarius 11 and Pisces 12.
            button = (Button) findViewById(R.id.buttonAquarius);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHoroscopeForSign(intent, 11);
                }
            });

            button = (Button) findViewById(R.id.buttonAries);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHoroscopeForSign(intent, 1);
                }
            });

            button = (Button) findViewById(R.id.buttonCancer);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHoroscopeForSign(intent, 4);
                }
            });

            button = (Button) findViewById(R.id.buttonCapricorn);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHoroscopeForSign(intent, 10);
                }
            });

            button = (Button) findViewById(R.id.buttonGemini);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHoroscopeForSign(intent, 3);
                }
            });

            button = (Button) findViewById(R.id.buttonLeo);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHoroscopeForSign(intent, 5);
                }
            });

            button = (Button) findViewById(R.id.buttonLibra);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHoroscopeForSign(intent, 7);
                }
            });

            button = (Button) findViewById(R.id.buttonPisces);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHoroscopeForSign(intent, 12);
                }
            });

            button = (Button) findViewById(R.id.buttonSagittarius);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHoroscopeForSign(intent, 9);
                }
            });

            button = (Button) findViewById(R.id.buttonScorpio);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHoroscopeForSign(intent, 8);
                }
            });

            button = (Button) findViewById(R.id.buttonTaurus);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHoroscopeForSign(intent, 2);
                }
            });

            button = (Button) findViewById(R.id.buttonVirgo);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHoroscopeForSign(intent, 6);
                }
            });
        }

        // The settings button is wired outside the branch because it exists in both layouts.
        AppCompatImageButton buttonSettings = (AppCompatImageButton) findViewById(R.id.buttonSettings);
        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this.getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    /**
     * Shows a random fact in the current language, read through the locale-configured appContext.
     * Html.fromHtml renders any markup in the fact text.
     */
    private void showSignFact() {
        String fact = AppFeedbackHelper.getRandomFact(appContext, appSettings.language, true);
        TextView factView = (TextView) findViewById(R.id.signFact);
        factView.setText(Html.fromHtml(fact));
    }

    /**
     * Fetches and activates remote config. The ad ids are saved only when the task succeeds, so a
     * failed fetch leaves the stored ids as they were.
     */
    private void fetchRemoteConfig() {

        remoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    saveAdIds();
                }
            }
        });
    }

    /**
     * Overwrites the sign and sets the type to today on the shared intent before starting it, then
     * logs the click as "horoscope_daily".
     */
    private void openHoroscopeForSign(Intent intent, int sign) {

        intent.putExtra("extra_sign", sign);
        intent.putExtra("extra_type", "type_today");
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

        Bundle params = new Bundle();
        params.putString("app_screen", "home");
        params.putString("app_action", "horoscope_daily");
        analytics.logEvent("btn_click", params);
    }

    /**
     * Opens the facts screen with sign 1 after logging the click.
     */
    private void openFacts() {

        Bundle params = new Bundle();
        params.putString("app_screen", "home");
        params.putString("app_action", "more_facts");
        analytics.logEvent("btn_click", params);

        Intent intent = new Intent(getApplicationContext(), FactsActivity.class);
        intent.putExtra("extra_sign", 1);
        startActivity(intent);
    }

    /**
     * Sets the type on an intent that the caller has already filled with a sign, starts it with
     * the slide animation, and logs the action name under the home screen.
     */
    private void openHoroscope(Intent intent, String type, String action) {
        intent.putExtra("extra_type", type);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

        Bundle params = new Bundle();
        params.putString("app_screen", "home");
        params.putString("app_action", action);
        analytics.logEvent("btn_click", params);
    }

    /**
     * Notifies when the install state of the downloaded app update has changed
     *
     * @param installState - the state of the download and update of the new app version
     */
    @Override
    public void onStateUpdate(InstallState installState) {
        // Only the DOWNLOADED status triggers a visible response; every other install status is
        // left without one.
        if (installState.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateSnackbar();
        } else {
            installState.installStatus();
        }
    }

    /**
     * Handles the determining state of the mobile's app version
     *
     * @param appUpdateInfo - the required update information on the mobile's app
     */
    @Override
    public void onSuccess(AppUpdateInfo appUpdateInfo) {
        // DOWNLOADED is checked first, so an update finished in an earlier session gets the
        // restart prompt instead of a new download.
        if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateSnackbar();
        }
        else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            // The remote-config value must hold a whole number of days. It is compared with day
            // numbers computed the same way as in onActivityResult.
            long minimumGapTimeCancelledUpdate = Long.parseLong(remoteConfig.getString("minimum_gap_time_cancelled_update"));
            long lastCancelledUpdateTimestamp = appSettings.lastCancelledUpdateDay;
            // Milliseconds divided by 1000, 60, 60 and 24 give whole days since the epoch in UTC.
            // For example, if the last cancel was on day 19000 and today is day 19003, the gap is
            // 3.
            long currentTimestamp = System.currentTimeMillis() / 1000 / 60 / 60 / 24;
            long timestampGap = currentTimestamp - lastCancelledUpdateTimestamp;
            // Only flexible updates are handled here; an update that allows only the immediate
            // type starts no flow.
            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                // The comparison is strict. With a gap of 3, a minimum of 2 starts the flow, but a
                // minimum of 3 only logs the values.
                if (timestampGap > minimumGapTimeCancelledUpdate) {
                    startUpdateFlow(appUpdateInfo, AppUpdateType.FLEXIBLE);
                } else {
                    Log.d("DEBUG", "currentTimestamp: " + currentTimestamp);
                    Log.d("DEBUG", "lastCancelledUpdateTimestamp: " + lastCancelledUpdateTimestamp);
                    Log.d("DEBUG", "timestampGap: " + timestampGap);
                    Log.d("DEBUG", "minimumGapTimeCancelledUpdate: " + minimumGapTimeCancelledUpdate);
                    Log.d("DEBUG", "In-App Update not allowed for now due to user choice");
                }
            }
        }
    }

    /**
     * Receives the result of the app update flow (request code 2984)
     *
     * @param requestCode - the code representing the kind of request that has called
     *                    this callback on the launched Activity
     * @param resultCode  - the code representing the status of the Activity after it is completed.
     * @param data        - any data intent which is returned by the launched Activity after it is completed
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2984 is the request code passed by startUpdateFlow; any other request code is handed to
        // the superclass.
        if (requestCode == 2984) {
            if (resultCode == RESULT_OK) {
                Log.i(HomeActivity.class.getSimpleName(), "Update flow completed! Result code: " + resultCode);
                analytics.logEvent("IAU_validated_app_update", new Bundle());
            } else if ((resultCode == RESULT_CANCELED)) {
                Log.i(HomeActivity.class.getSimpleName(), "Update flow cancelled! Result code: " + resultCode);
                // Settings are reloaded before lastCancelledUpdateDay is written.
                appSettings.load(this);
                appSettings.setLastCancelledUpdateDay(System.currentTimeMillis() / 1000 / 60 / 60 / 24);
                analytics.logEvent("IAU_cancelled_app_update", new Bundle());
            } else {
                Log.e(HomeActivity.class.getSimpleName(), "Update flow failed! Result code: " + resultCode);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initApp runs before setContentView, so the locale and settings are in place before the
        // layout is chosen and inflated.
        initApp();

        boolean noFeedback = AppFeedbackHelper.isNever();

        // The choice from AppFeedbackHelper.isNever selects between the sign-grid layout and the
        // h12 layout; setupHomeButtons repeats the same check to pick matching views.
        int layoutId = noFeedback ? R.layout.screen_home_mh : R.layout.screen_home_h12;

        setContentView(layoutId);

        setupHomeButtons();

        // The version property is sent as the string form of this constant.
        analytics.setUserProperty("appVersion", String.valueOf(4230101));
        analytics.setUserProperty("appLanguage", language);

        // 3600 * 12 = 43200 seconds, so fetchAndActivate reuses cached values for twelve hours.
        FirebaseRemoteConfigSettings configSettings =
                new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(3600 * 12)
                        .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // The fetch is asynchronous; its result reaches only saveAdIds, not the buttons that were
        // already set up.
        fetchRemoteConfig();

        // The billing listener must exist before the first refresh, because a refresh made before
        // setup finishes depends on onBillingSetupFinished to run the deferred query.
        billingClient = new BillingManager(this, createBillingListener());
        refreshSubscriptions();

        // The activity both registers for install-state changes and receives the one-time update
        // info; onDestroy unregisters the first.
        appUpdateManager = AppUpdateManagerFactory.create(HomeActivity.this);
        appUpdateManager.registerListener(this);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(HomeActivity.this);

        // A recreated screen has handled its link already
        if (savedInstanceState == null) {
            // The dynamic-link lookup is asynchronous. handleDeeplink then runs at once for an
            // intent extra, and it may run again when a dynamic link arrives.
            checkDynamicLink();

            // Handle Deeplink
            handleDeeplink();
        }
    }

    /**
     * Ends the billing connection and unregisters the install listener, so neither calls back into
     * a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (billingClient != null) {
            billingClient.endConnection();
        }
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A screen_view event is logged on every resume, including a return from a child screen.
        Bundle params = new Bundle();
        params.putString("screen_name", "home");
        analytics.logEvent("screen_view", params);

        // Subscriptions are refreshed on every resume, so a purchase made on the remove-ads screen
        // is picked up on return.
        refreshSubscriptions();
        boolean noFeedback = AppFeedbackHelper.isNever();
        // The remove-ads button is looked up only in the h12 layout; its visibility follows the
        // current ad flag.
        if (!noFeedback) {
            AppCompatImageButton buttonAds = (AppCompatImageButton) findViewById(R.id.buttonRemoveAds);
            buttonAds.setVisibility(AppFeedbackHelper.isAdAllowed(appContext) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Translates billing callbacks into the ad flag and the state of the remove-ads button, and
     * runs the deferred subscription query once setup is done.
     */
    public BillingManager.BillingListener createBillingListener() {
        return new BillingManager.BillingListener() {
            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                // The latest purchase list is kept on the activity.
                HomeActivity.this.purchases = purchases;
                boolean activePurchaseFound = false;

                // A null or empty list means there is no purchase, and ads are allowed again.
                if (purchases != null && purchases.size() != 0) {
                    for (Purchase purchase : purchases) {
                        // Once an auto-renewing purchase has been handled, the remaining purchases
                        // in the list are skipped.
                        if (!activePurchaseFound) {
                            // An auto-renewing purchase turns ads off, hides the button and is
                            // acknowledged if it still needs it.
                            if (purchase.isAutoRenewing()) {
                                AppFeedbackHelper.setAdsAllowed(appContext, false);
                                AppCompatImageButton buttonAds = (AppCompatImageButton) findViewById(R.id.buttonRemoveAds);
                                buttonAds.setVisibility(View.INVISIBLE);
                                acknowledgePurchase(purchase);
                                activePurchaseFound = true;
                            } else {
                                // On check si un achat est en cours
                                Calendar purchasedAt = Calendar.getInstance();
                                // A purchase that is not auto-renewing counts as active for five
                                // minutes after its purchase time. For example, a purchase made 3
                                // minutes ago still hides ads, while one made 10 minutes ago
                                // allows them again.
                                purchasedAt.setTimeInMillis(purchase.getPurchaseTime());
                                purchasedAt.add(Calendar.MINUTE, 5);

                                Calendar today = Calendar.getInstance();
                                // Calendar.before compares instants, so the current time must be
                                // strictly earlier than purchase time plus five minutes.
                                if (today.before(purchasedAt)) {
                                    // En cours de validation
                                    acknowledgePurchase(purchase);
                                    AppFeedbackHelper.setAdsAllowed(appContext, false);
                                    AppCompatImageButton buttonAds = (AppCompatImageButton) findViewById(R.id.buttonRemoveAds);
                                    buttonAds.setVisibility(View.INVISIBLE);
                                } else {
                                    // Date d'achat dépassée
                                    AppFeedbackHelper.setAdsAllowed(appContext, true);
                                }
                            }
                        }
                    }
                } else {
                    // si pas d'archat en cours, on retourne au cas général
                    AppFeedbackHelper.setAdsAllowed(appContext, true);
                }
            }

            // SKU details are not used on this screen.
            @Override
            public void onSkuDetailsResponse(List<SkuDetails> skuDetailsList) {

            }

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Runs the subscription query that refreshSubscriptions deferred while billing was
                // not ready, and clears the flag so that it runs only once.
                if (restoreSubsPending) {
                    billingClient.queryPurchases("subs");
                    restoreSubsPending = false;
                }
            }

            // Only a response code of 0 with a null list changes anything here, by allowing ads.
            @Override
            public void onQueryPurchasesResponse(int responseCode, List<Purchase> result) {
                // 0: OK
                if (responseCode == 0) {
                    if (result == null) {
                        // aucun achat fait
                        AppFeedbackHelper.setAdsAllowed(appContext, true);
                    }
                }
            }

            @Override
            public void onPurchaseAcknowledged() {
                // The toast uses appContext for display but resolves its text through the
                // activity's own resources.
                Toast.makeText(appContext, getResources().getString(R.string.notification_purchase_acknowledged), Toast.LENGTH_SHORT).show();

            }
        };
    }
}
