/*
 * Shows a compatibility reading for the number passed in the "extra_sign" extra, set against the
 * fixed logo 1. onCreate sets up analytics, remote config and the ad request configuration, then
 * calls setupViews, which sets the logos, may start a native ad request, binds the adapter to the
 * shared items list and starts the download. loadCompatibilityData fetches a JSON file from
 * Firebase Storage while a progress dialog and a pending timeoutRunnable wait. A successful
 * download flows through parseCompatibilityData into refreshUi, which fills items and cancels the
 * timeout, while failures go to reportSignError. The ad callback inserts ads into the same items
 * list, so both paths mutate it on the main thread.
 */
package com.galvizo.discovery.h12.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvizo.discovery.aries.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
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
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import app.horoscope.HoroscopeAdapter;
import app.horoscope.HoroscopeItem;

import model.HoroscopeCategory;

import notification.NotificationTracker;

import app.horoscope2.HoroscopeMenu;
import app.horoscope2.KnownHashes;

import preferences.AppPreferences;
import app.feedback.AppFeedbackHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignCompatibilityResultActivity extends AppCompatActivity {

    /**
     * Holds this activity, assigned in onCreate; loadCompatibilityData and setupViews read
     * resources, preferences and the ad builder through it.
     */
    public Context context;
    private HoroscopeAdapter adapter;
    /**
     * Same instance the adapter renders (handed over by getItems), holding HoroscopeItem rows, a
     * "FOOTER" String and NativeAd objects; final so the adapter's reference never goes stale.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * Stays null when the activity is already finishing as the download starts, which is why
     * onDestroy checks for null before dismissing.
     */
    private ProgressDialog progressDialog = null;

    private AppPreferences appPreferences;

    /**
     * Built with the no-arg constructor, so it posts to the Looper of the thread creating the
     * activity and timeoutRunnable runs on the main thread.
     */
    final Handler handler = new Handler();
    /**
     * 15000 ms serves both as the dialog timeout and as the Storage retry limits, so retries and
     * the timeout message end at about the same moment.
     */
    private int timeoutMillis = 15 * 1000;

    /**
     * Defaults to true but is overwritten in setupViews from the "isNativeAdsEnabled" remote
     * config key.
     */
    private Boolean adsEnabled = true;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Assigned only when ads are allowed; otherwise no ad callback ever runs to read it.
     */
    private AdLoader nativeAdLoader;

    /**
     * Posted by loadCompatibilityData and removed by reportSignError, refreshUi and onDestroy; if
     * it fires it only informs the user and logs, it does not cancel the download, so a late
     * success still fills the list.
     */
    protected Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }

            NotificationTracker.showMessage(getString(R.string.notification_horoscope_timeout));

            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent("sign_compatibility_timeout", bundle);

            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            firebaseCrashlytics.log("Display toast");
            firebaseCrashlytics.recordException(new Exception("Sign compatibility unavailable // Timeout"));
        }
    };

    /**
     * Used for failures that carry no Storage error code, such as unreadable JSON, so they are
     * tagged "No code".
     */
    private void reportNoCodeError(String exceptionMsg) {
        reportSignError("No code", exceptionMsg);
    }

    /**
     * Common failure exit: cancels the pending timeout so no timeout message follows a reported
     * failure, hides the dialog, and records an exception whose message holds only the code while
     * the long detail goes into the Crashlytics log.
     */
    private void reportSignError(String errorCode, String exceptionMsg) {
        handler.removeCallbacks(timeoutRunnable);
        try {
            progressDialog.dismiss();
        } catch (IllegalArgumentException e) {
        }

        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("sign_compatibility_failed", bundle);

        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        firebaseCrashlytics.log(exceptionMsg);
        firebaseCrashlytics.recordException(new Exception("Sign compatibility unavailable // Code " + errorCode));
    }

    /**
     * Builds the file path from the stored sign name and the compatibility number, shows the
     * dialog, arms the timeout, then downloads asynchronously; the result arrives later in one of
     * the two listeners.
     */
    private void loadCompatibilityData(int signCompatibilityNumber) {

        Trace mGetCompatibilityDataTrace = FirebasePerformance.startTrace("getCompatibilityDataTrace");

        // Showing a dialog on a finishing activity is skipped, leaving progressDialog as it was.
        if (!isFinishing()) {
            progressDialog = ProgressDialog.show(SignCompatibilityResultActivity.this,
                    getString(R.string.progress_dialog_title),
                    getString(R.string.progress_dialog_message), true);
        }

        final FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        firebaseCrashlytics.log("getCompatibilityDataTrace - Starting treatment");

        // Set a timer to cancel progress-dialog in case of BDD responds too long
        handler.removeCallbacks(timeoutRunnable);
        // Removing first keeps repeated calls from leaving two timeouts pending.
        handler.postDelayed(timeoutRunnable, timeoutMillis);

        // Instantiate FirebaseStorage
        FirebaseStorage storage = FirebaseStorage.getInstance();

        firebaseCrashlytics.log("getCompatibilityData - Start sign compatibility download");

        // Reloaded here because signName is a folder level in the download path.
        appPreferences = AppPreferences.getInstance(context);
        appPreferences.load(context);
        String lSignName = appPreferences.signName;
        // For number 5 this gives "compatibility_1_5", so the path ends in
        // "/<signName>/compatibility_1_5.json".
        String lFileName = "compatibility_1_" + signCompatibilityNumber;

        // Create a storage reference
        StorageReference pathReference = storage.getReferenceFromUrl(context.getResources().getString(R.string.firebase_storage_url) + "/"
                + context.getResources().getString(R.string.signs_compatibility_firebase_storage_folder)
                + "/" + lSignName + "/" + lFileName + ".json");

        // Same string as the reference path, kept final so the failure and parse callbacks can
        // include it in their reports.
        final String url = context.getResources().getString(R.string.firebase_storage_url) + "/"
                + context.getResources().getString(R.string.signs_compatibility_firebase_storage_folder)
                + "/" + lSignName + "/" + lFileName + ".json";

        Log.d("DEBUG", url);

        // These limits are set on the FirebaseStorage instance behind the reference, not on this
        // one request.
        pathReference.getStorage().setMaxDownloadRetryTimeMillis(timeoutMillis);
        pathReference.getStorage().setMaxOperationRetryTimeMillis(timeoutMillis);

        //custom trace
        Trace downloadFirebaseData = FirebasePerformance.getInstance().newTrace("downloadFirebaseData");
        downloadFirebaseData.start();

        // Do async file download
        pathReference.getBytes(1048576).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                firebaseCrashlytics.log("getCompatibilityData - Download OK");

                downloadFirebaseData.putAttribute("end_type", "success");
                downloadFirebaseData.stop();

                String json = null;
                try {
                    // The catch covers UnsupportedEncodingException, a subclass of IOException;
                    // json then stays null.
                    json = new String(bytes, "UTF-8");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // With null or empty content nothing is parsed and the dialog stays until
                // timeoutRunnable fires, since no cancel happens on this path.
                if(!TextUtils.isEmpty(json)) {
                    firebaseCrashlytics.log("getCompatibilityData - Start parseJSONSignCompatibilityData");
                    parseCompatibilityData(json, url);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {

                // Get the response code from the error.
                int errorCode = ((StorageException) exception).getErrorCode();
                String errorMessage = exception.getMessage();

                // Get the ExceptionStackTrace
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                exception.printStackTrace(pw);
                String exceptionAsString = sw.toString();

                firebaseCrashlytics.log("getCompatibilityData - Download error: ErrorCode="
                        + errorCode + " | errorMessage=" + errorMessage);

                downloadFirebaseData.putAttribute("end_type", "Error - " + errorCode);
                downloadFirebaseData.stop();

                // Error code -13030 is not reported
                if (errorCode != StorageException.ERROR_RETRY_LIMIT_EXCEEDED) {
                    reportSignError(String.valueOf(errorCode),
                            url + " // code erreur : " + errorCode + " // message erreur : " + errorMessage + " // Loading Exception: " + exceptionAsString);
                }
            }
        });

        // Stopped right after the listeners are attached, so this trace measures only request
        // setup; downloadFirebaseData covers the download itself.
        mGetCompatibilityDataTrace.stop();
    }

    /**
     * Fetches with a 12 h minimum interval (43200 s) and activates only on success; the callback
     * runs later on the main thread, so the read in setupViews during this same onCreate sees
     * earlier activated values or the XML defaults.
     */
    private void fetchRemoteConfig() {

        //Intervalle de cache de 12h
        long fetchInterval = 43200;

        mFirebaseRemoteConfig.fetch(fetchInterval).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    mFirebaseRemoteConfig.activate();
                }
            }
        });

    }

    /**
     * Runs once from onCreate; the order matters because the adapter must exist before
     * loadCompatibilityData can lead to refreshUi calling notifyDataSetChanged.
     */
    private void setupViews() {

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.title_sign_compatibility_choice));

        Intent intent = getIntent();
        // Defaults to 1 when the extra is missing; the value selects both the second logo and the
        // file name.
        int signCompatibilityNumber = intent.getIntExtra("extra_sign", 1);

        ImageView logoSign1 = findViewById(R.id.logoSign1);
        logoSign1.setImageDrawable(
                ResourcesCompat.getDrawable(getResources(), HoroscopeMenu.getSignLogo(1), null));

        ImageView logoSign2 = findViewById(R.id.logoSign2);
        logoSign2.setImageDrawable(
                ResourcesCompat.getDrawable(getResources(), HoroscopeMenu.getSignLogo(signCompatibilityNumber), null));

        // Read from whatever config is active at this moment.
        adsEnabled = mFirebaseRemoteConfig.getBoolean("isNativeAdsEnabled");

        VideoOptions videoOptionsNative = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        AdLoader.Builder lNativeAdLoaderBuilder = new AdLoader.Builder(context, AppFeedbackHelper.getNativeAdId(this))
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        // An ad that arrives after the screen is gone is only released below.
                        if (!nativeAdLoader.isLoading() && !isDestroyed()) {
                            Random rand = new Random();
                            // nextInt(3) gives 0..2, so n is 2, 3 or 4; ArrayList.add needs n <=
                            // size, so with 3 items and n = 4 the add throws and the catch puts
                            // the ad at index 1 instead. An ad that arrives before the download
                            // has filled the list is not added, only recorded.
                            int  n = rand.nextInt(3) + 2;

                            try {
                                if (null != items && !items.isEmpty()) {
                                    items.add(n, nativeAd);
                                } else {
                                    if (null == items) {
                                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                                        crashlytics.recordException(new Exception("SignCompatibilityResultActivity - Code A-1: mRecyclerViewItems is null"));
                                    }
                                    if (items.isEmpty()) {
                                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                                        crashlytics.recordException(new Exception("SignCompatibilityResultActivity - Code A-2: mRecyclerViewItems is empty"));
                                    }
                                }
                            } catch (IndexOutOfBoundsException e) {
                                if (!items.isEmpty()) {
                                    items.add(1, nativeAd);
                                }
                            }

                            adapter.notifyDataSetChanged();
                        }

                        // Releases an ad that arrived after the screen was gone; onDestroy already
                        // released the ads present in the list.
                        if (isDestroyed()) {
                            nativeAd.destroy();
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // On failure the list is left unchanged; only an analytics event with the
                        // error's text is logged.
                        Log.d("Ads", "Debug : Native ad failed to load, fallback triggered");
                        Bundle bundle = new Bundle();
                        bundle.putString("errorCode", String.valueOf(loadAdError));
                        mFirebaseAnalytics.logEvent("ads_native_AdFailedToLoad", bundle);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .setVideoOptions(videoOptionsNative)
                        .setAdChoicesPlacement(1)
                        .build());

        // Ads need both the helper's permission and the remote config flag; otherwise
        // nativeAdLoader stays null.
        if (AppFeedbackHelper.isAdAllowed(context) && isAdsEnabled()) {
            nativeAdLoader = lNativeAdLoaderBuilder.build();

            nativeAdLoader.loadAd(new AdRequest.Builder().build());
        }

        final RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives the live list, so later changes to items show once
        // notifyDataSetChanged is called.
        adapter = new HoroscopeAdapter(context, getItems(), "type_sign_compatibility");
        recyclerView.setAdapter(adapter);

        loadCompatibilityData(signCompatibilityNumber);

    }

    /**
     * Expects an object with a "categories" array whose entries have "order", "title" and "text";
     * any missing key or wrong type raises JSONException and ends in reportNoCodeError. The parsed
     * list is packed into an Intent and handed straight to refreshUi, not broadcast.
     */
    private void parseCompatibilityData(String pFileResponse, String pUrl) {

        // A null or empty response is reported as a generic error without attempting to parse.
        if (pFileResponse != null && !TextUtils.isEmpty(pFileResponse)) {
            try {
                JSONObject jsonObj = new JSONObject(pFileResponse);

                // Getting JSON Array node
                JSONArray jsonArrayCategories = jsonObj.getJSONArray("categories");

                // Converting JSONArray to ArrayList
                int len = jsonArrayCategories.length();

                HoroscopeCategory horoscopeCategory;

                Intent horoscopeIntent = new Intent("horoscope_data");
                ArrayList<HoroscopeCategory> categoryArrayList = new ArrayList<>();

                for (int i = 0; i < len; i++) {
                    JSONObject categoryJsonObj = (JSONObject) jsonArrayCategories.get(i);

                    horoscopeCategory = new HoroscopeCategory();

                    horoscopeCategory.setOrder(categoryJsonObj.getInt("order"));
                    horoscopeCategory.setTitle(categoryJsonObj.getString("title"));
                    horoscopeCategory.setText(categoryJsonObj.getString("text"));

                    categoryArrayList.add(horoscopeCategory);
                }

                horoscopeIntent.putExtra("categoryArrayList", categoryArrayList);

                final FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                firebaseCrashlytics.log("parseJSONSignCompatibilityData - Parsing OK, start refreshingUI");

                refreshUi(horoscopeIntent);

            } catch (final JSONException jsonException) {

                // Get the ExceptionStackTrace
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                jsonException.printStackTrace(pw);
                String exceptionAsString = sw.toString();

                FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                firebaseCrashlytics.log("parseJSONSignCompatibilityData - Parsing KO: " + exceptionAsString);
                firebaseCrashlytics.recordException(jsonException);

                reportNoCodeError("JSON Exception: " + exceptionAsString + " - " + pUrl);
            }
        } else {
            reportNoCodeError("Generic horoscope error - " + pUrl);
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            firebaseCrashlytics.log("parseJSONSignCompatibilityData - Parsing KO: Generic horoscope error");
        }
    }

    /**
     * Sorts the categories with their natural ordering, turns each into a HoroscopeItem row,
     * appends a footer, then stores the combined text as share text and cancels the timeout.
     */
    private void refreshUi(Intent intent) {

        String shareText = "";

        try {
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();

            if (intent != null) {
                appPreferences = AppPreferences.getInstance(this);
                appPreferences.load(this);

                // Cleared first so that if anything below throws, no share text from an earlier
                // screen is left behind.
                appPreferences.setShareText("");

                @SuppressWarnings("unchecked")
                ArrayList<HoroscopeCategory> categoryArrayList = (ArrayList<HoroscopeCategory>) intent.getSerializableExtra("categoryArrayList");

                Collections.sort(categoryArrayList);

                for (HoroscopeCategory horoscopeCategory : categoryArrayList) {
                    // Literal backslash-n sequences become real newlines in the share text only,
                    // the rows keep the raw text; a category "Love" with "a\\nb" adds "Love
                    // :\na\nb\n\n".
                    shareText = shareText + horoscopeCategory.getTitle() + " :\n" + horoscopeCategory.getText().replace("\\n", "\n") + "\n\n";
                    HoroscopeItem horoscopeItem = new HoroscopeItem("CATCSC", horoscopeCategory.getTitle(),
                            horoscopeCategory.getText(), horoscopeCategory.getOrder(), horoscopeCategory.getRating());
                    items.add(horoscopeItem);
                }

                // A plain String entry placed after the last category.
                items.add("FOOTER");

                adapter.notifyDataSetChanged();

                firebaseCrashlytics.log("refreshingUI - categoryArrayList size: " + categoryArrayList.size());

                firebaseCrashlytics.log("refreshingUI - OK, UI refreshed");

                appPreferences.setShareText(shareText);
            } else {
                firebaseCrashlytics.log("refreshingUI - Error: Data null");
                NotificationTracker.showMessage(getString(R.string.notification_horoscope_error));
            }

            // The timeout is cancelled whether or not data arrived.
            handler.removeCallbacks((timeoutRunnable));
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.d("DEBUG", "ERROR-1 SignCompatibilityResultActivity: " + e);
            }
        } catch (RuntimeException e) {
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            firebaseCrashlytics.recordException(new Exception("refreshingUI - Error: RuntimeException=" + e.getMessage()));

            Log.d("DEBUG", "ERROR-3 SignCompatibilityResultActivity: " + e);

            NotificationTracker.showMessage(getString(R.string.notification_horoscope_error));

            handler.removeCallbacks((timeoutRunnable));
            try {
                progressDialog.dismiss();
            } catch (Exception e2) {
                Log.d("DEBUG", "ERROR-2 SignCompatibilityResultActivity: " + e2);
            }
        }

    }

    /**
     * Unboxes the remote config flag read in setupViews.
     */
    private boolean isAdsEnabled() {
        if (adsEnabled) {
            return true;
        }
        return false;
    }

    /**
     * Returns the live list itself, which is what lets the adapter see later additions.
     */
    public List<Object> getItems() {
        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned before setupViews, since setupViews and loadCompatibilityData read the
        // context.
        context = this;
        setContentView(R.layout.screen_compatibility_result);

        NotificationTracker.init(this);
        // Initialised before the Firebase instances below are requested.
        FirebaseApp.initializeApp(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "sign_compatibility_result");
        mFirebaseAnalytics.logEvent("screen_view", bundle);

        //Analyse Remote Config
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // Defaults from XML give getBoolean a value before any fetch has been activated.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        fetchRemoteConfig();

        // Set globally before setupViews builds the ad request, so that request already uses the
        // test device list.
        RequestConfiguration requestConfiguration
                = new RequestConfiguration.Builder()
                .setTestDeviceIds(KnownHashes.hashes)
                .build();
        MobileAds.setRequestConfiguration(requestConfiguration);

        // Called last because it needs mFirebaseAnalytics, mFirebaseRemoteConfig and context to be
        // set.
        setupViews();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        HoroscopeMenu.addMenuItems(menu, context, this, false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // A pending timeout and the progress dialog must not outlive the screen, nor its native ads
        handler.removeCallbacks(timeoutRunnable);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Only ads that reached the list are released here; ones arriving later are handled in the
        // ad listener.
        for (Object item : items) {
            if (item instanceof NativeAd) {
                ((NativeAd) item).destroy();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar back arrow behaves like the system back action; an IllegalStateException
            // from it is recorded instead of crashing the screen.
            case android.R.id.home: //use this id for toolbar back button
                try {
                    onBackPressed();
                } catch (IllegalStateException exception) {
                    FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                    firebaseCrashlytics.log("IllegalStateException when clicking on Home button on Sign compatibility result Page");
                    firebaseCrashlytics.recordException(exception);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
