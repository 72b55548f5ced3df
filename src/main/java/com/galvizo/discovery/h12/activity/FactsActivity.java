/*
 * Shows a random fact with share buttons, a banner, interstitial and rewarded ads, and a growing
 * wait between presses of the random button for users who get ads. A press runs requestRandomFact,
 * which clears the old wait, counts the press and stores a new wait end in AppPreferences.
 * startCountdown then drives a Handler that ticks once a second until the button is enabled again.
 * loadFact uses Remote Config values and stored counters to decide whether an interstitial shows
 * before the fact. A watched rewarded ad zeroes the count and the wait; factState must be set in
 * setupViews before any of these methods run.
 */
package com.galvizo.discovery.h12.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galvizo.discovery.aries.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.Random;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;

import com.google.firebase.FirebaseApp;
import app.horoscope2.HoroscopeMenu;
import app.horoscope2.KnownHashes;
import app.feedback.AppFeedbackHelper;
import notification.NotificationTracker;
import preferences.AppPreferences;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public class FactsActivity extends AppCompatActivity {

	private static final Random random = new Random();
	private TextView moreFactText;
	private String factText;
	private AppPreferences factState;
	private AdView bannerAd;
	private Button homeTodayButton;
	/**
	 * Static, so a loaded interstitial is kept across instances of this activity;
	 * loadInterstitial's callback sets it, and it is cleared once an ad is shown or fails to load.
	 */
	private static InterstitialAd interstitialAd;
	/**
	 * Set when a rewarded ad finishes loading and cleared when one is shown or dismissed; the
	 * reward button and dialog check it to decide whether an ad can be offered.
	 */
	private RewardedAd rewardedAd;
	/**
	 * Set by the earned-reward listener and consumed by the next countdown tick, which enables the
	 * random button at once and stops ticking.
	 */
	private boolean rewardGranted = false;

	private FirebaseRemoteConfig remoteConfig;
	private FirebaseAnalytics analytics;

	/**
	 * This instance, set in onCreate. Dialogs and ad checks in this class use it.
	 */
	public Context appContext;

	/**
	 * True once the current epoch second is past the stored wait end; with no wait stored (0) it
	 * is true as well, so setupViews checks isWaitScheduled first.
	 */
	private boolean isWaitExpired() {
		long nowSeconds = System.currentTimeMillis()/1000L;
		getNextAllowedTime();
		return (nowSeconds - getNextAllowedTime()) > 0;
	}

	private void maybeShowInterstitial() {
		if (AppFeedbackHelper.isAdAllowed(appContext)) {

			// Get from RemoteConfig the time limit between intersticials
			factState.load(this);

			// The gap is in seconds; unlike the rate values below it has no numeric fallback, so a
			// non-numeric config value makes parseLong throw.
			long intersticial_min_gap_time = Long.parseLong(
					remoteConfig.getString("minimum_gap_time_intersticial"));
			long last_intersticial_shown_epoch = factState.lastInterstitialTime;
			if (((System.currentTimeMillis() / 1000L)
					- last_intersticial_shown_epoch)
					> intersticial_min_gap_time) {

				// Starting a load here means an ad may be ready on a later fact even when it
				// cannot be shown now.
				if (interstitialAd == null) {
					// If interstitial is not loaded, we load it
					loadInterstitial();
				}

				int factsSinceInterstitial = factState.factsSinceInterstitial;
				int rateInterstitial;
				int decayFactor;
				int decayCount = factState.interstitialCount;
				int iniRateInterstitial;

				// Each of the three values falls back to a fixed default when
				// AppFeedbackHelper.isNumeric rejects the config string, so a missing or malformed
				// key does not stop the check.
				String ini_rate_interstitial_str = remoteConfig.getString(
						"rate_interstitial_display");
				String decay_factor_interstitial_str = remoteConfig.getString(
						"decay_factor_interstitial_display");
				String min_rate_interstitial_str = remoteConfig.getString(
						"rate_max_interstitial_display");
				int ini_rate;
				int decay_factor;
				int min_rate_interstitials;

				// Get from RemoteConfig rate parameter
				if (!AppFeedbackHelper.isNumeric(ini_rate_interstitial_str))
					ini_rate = 14;
				else
					ini_rate = Integer.parseInt(ini_rate_interstitial_str);
				if (!AppFeedbackHelper.isNumeric(decay_factor_interstitial_str))
					decay_factor = 2;
				else
					decay_factor = Integer.parseInt(decay_factor_interstitial_str);
				if (!AppFeedbackHelper.isNumeric(min_rate_interstitial_str))
					min_rate_interstitials = 7;
				else
					min_rate_interstitials = Integer.parseInt(min_rate_interstitial_str);

				// Calculate the actual rate
				iniRateInterstitial = ini_rate;
				decayFactor = decay_factor;
				// The rate is how many facts must be seen since the last interstitial, and it
				// drops by the decay factor for each interstitial already shown, down to the
				// floor. With the fallbacks 14, 2 and 7 and three interstitials shown, 14 - 3*2 =
				// 8; after five, 14 - 10 = 4 is raised to 7.
				rateInterstitial = Math.max(min_rate_interstitials, iniRateInterstitial - decayCount * decayFactor);

				// The count is incremented by loadFact after this check. The ad shows only if the
				// count has reached the rate and an ad is loaded; otherwise the fact appears with
				// no ad and the count keeps growing.
				if (factsSinceInterstitial >= rateInterstitial) {
					if (interstitialAd != null) {

						// Only show interstitial if it is already loaded and enough time has passed
						showInterstitial();
					}
				}
			}
		}
	}

	/**
	 * Handles a random-button press. For users with ads it drops an expired reset, clears the
	 * stored wait so computeDelay counts this press, and starts the new countdown; for others the
	 * button stays enabled.
	 */
	private void requestRandomFact() {

		if (AppFeedbackHelper.isAdAllowed(appContext)) {
			// The user did not upgraded to premium yet

			// Clear previous wait
			clearExpiredWait();

			// No reward, so calculate the wait
			int rewardWait = 0;
			// Storing 0 removes the previous wait end. Without this, computeDelay would treat the
			// press as a reopened screen and skip counting it.
			scheduleWait(rewardWait);
			startCountdown();
		} else {
			// The user upgraded, there is no wait
			setRandomButtonEnabled(true);
		}
	}

	/**
	 * time is an absolute epoch second for the wait end, or 0 for no wait, which is the value
	 * isWaitScheduled tests.
	 */
	private void scheduleWait(long time) {
		// Set general parameters of waiting time
		factState.load(this);
		factState.setNextAllowedTime(time);
	}

	/**
	 * Called with the press count that computeDelay has just stored. The config value is a JSON
	 * object whose triggerNumber and daysToReset fields are read as strings and parsed; a missing
	 * field or non-numeric value throws. The reset is set only on an exact match with
	 * triggerNumber, so a count that is already past it sets nothing.
	 */
	private void resetWaitIfTriggered(int count) {

		// Get reset if a limit of maximum number of presses has been reached
		String resetGetFacts = remoteConfig.getString(
				"facts_delay_reset_parameters");
		Gson gson = new Gson();
		JsonObject resetGetFactsObject =
				gson.fromJson(resetGetFacts, JsonObject.class);

		int triggerNumber = Integer.parseInt((resetGetFactsObject.get(
				"triggerNumber")).getAsString());
		int daysToReset = Integer.parseInt((resetGetFactsObject.get(
				"daysToReset")).getAsString());

		if (count == triggerNumber) {

			// The maximum number of press has been reached, reset wait

			factState.load(this);
			// The reset moment is local midnight at the start of the day daysToReset days ahead;
			// with daysToReset 1, a press at 15:00 gives 00:00:00 tomorrow. Once that moment
			// passes, clearExpiredWait zeroes the count, so delays start again from minDelay.
			Calendar reset_wait = Calendar.getInstance();
			reset_wait.add(Calendar.DAY_OF_MONTH, daysToReset);
			reset_wait.set(Calendar.HOUR_OF_DAY, 0);
			reset_wait.set(Calendar.MINUTE, 0);
			reset_wait.set(Calendar.SECOND, 0);
			long reset_wait_ms = reset_wait.getTimeInMillis();
			// Stored in epoch seconds, the unit clearExpiredWait compares against.
			factState.setResetTime(reset_wait_ms/1000);

			NotificationTracker.showMessage(String.format(getString(
					R.string.notification_reset_waiting_time_facts), String.valueOf(daysToReset))
			);

		}
	}

	/**
	 * Logs the click, then shows a loaded rewarded ad with callbacks that load a new ad after it
	 * is dismissed or fails to show. The reward itself is applied in the earned-reward listener.
	 * With no loaded ad, only the missing-ad event is logged.
	 */
	private void showRewardedAd() {
		if (AppFeedbackHelper.isAdAllowed(appContext)) {
			Bundle bundle = new Bundle();
			bundle.putString("app_screen","facts");
			bundle.putString("app_action","watch-ads");
			analytics.logEvent("btn_click", bundle);

			Bundle bundle2 = new Bundle();
			analytics.logEvent("facts_watch_ads", bundle2);

			if (rewardedAd != null) {
				rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					/** Called when the ad failed to show full screen content. */
					public void onAdFailedToShowFullScreenContent(AdError e) {
						// Called when the ad fails to show.
						Log.d("TAG", "Ad failed to show.");

						Bundle bundle = new Bundle();
						bundle.putString("app_screen", "fact");
						bundle.putString("errorCode", String.valueOf(e));
						analytics.logEvent("ads_rewarded_onAdFailedToShow", bundle);

						// Load a new one
						loadRewardedAd();
					}

					/** Called when ad is shown. */
					public void onAdShowedFullScreenContent() {
						// Called when ad is shown.
						Log.d("TAG", "Ad was shown.");
						// Don't forget to set the ad reference to null so you
						// don't show the ad a second time.
						rewardedAd = null;
					}

					/** Called when ad is dismissed. */
					public void onAdDismissedFullScreenContent() {
						// Called when ad is dismissed.
						// Set the ad reference to null so you don't show the
						// ad a second time.
						Log.d("TAG", "Ad was dismissed.");
						rewardedAd = null;

						// Load a new one
						loadRewardedAd();
					}
				});

				Activity activityContext = FactsActivity.this;
				rewardedAd.show(activityContext,
						new OnUserEarnedRewardListener() {
							@Override
							public void onUserEarnedReward(RewardItem rewardItem) {
								// Handle the reward.
								Log.d("TAG", "The user earned the reward.");

								// The stored wait being zeroed does not affect a Handler that is
								// already posting ticks, so this flag makes the running countdown
								// stop and enable the button on its next tick.
								rewardGranted = true;

								factState.load(appContext);
								// Zeroes the press count, the pending reset and the stored wait, so
								// a reopened screen does not wait again and the next delay starts
								// again from minDelay.
								factState.setFactCount(0);
								factState.setResetTime(0);
								factState.setNextAllowedTime(0);
							}
						});
			} else {
				// If rewardedAd is null
				Bundle bundle2_ = new Bundle();
				bundle2_.putString("app_screen", "fact");
				analytics.logEvent("ads_rewards_isLoaded_false", bundle2_);
				Log.d("TAG", "The rewarded ad wasn't loaded yet.");
			}
		}
	}

	/**
	 * Builds a full-width dialog offering a rewarded ad or premium. Watching needs a loaded ad;
	 * without one a toast is shown and a new load starts, and the dialog stays open.
	 */
	private void showRewardDialog() {
		final Dialog dialog = new Dialog(appContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_reward);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		LinearLayout viewWatchAd = dialog.findViewById(R.id.viewWatchAd);
		viewWatchAd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (rewardedAd != null) {
					Bundle bundle = new Bundle();
					bundle.putString("app_screen", "stop_wait_dialog");
					bundle.putString("app_action", "watch_ad");
					analytics.logEvent("btn_click", bundle);

					showRewardedAd();
					dialog.dismiss();
				} else {
					Toast.makeText(appContext,
							appContext.getString(R.string.notification_reward_unavailable),
							Toast.LENGTH_LONG).show();
					Log.i("TAG", "mRewardedAd is null");
					loadRewardedAd();
				}
			}
		});
		dialog.findViewById(R.id.viewGoPremium).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				bundle.putString("app_screen", "stop_wait_dialog");
				bundle.putString("app_action", "go_premium");
				analytics.logEvent("btn_click", bundle);

				Bundle bundle2 = new Bundle();
				analytics.logEvent("select_premium", bundle2);

				openPremium();
				dialog.dismiss();
			}
		});

		// appContext is this activity, assigned in onCreate, so the cast holds. A finishing
		// activity gets neither the dialog nor its view events.
		Activity activity = (Activity) appContext;
		if (!activity.isFinishing()) {
			dialog.show();

			Bundle bundle = new Bundle();
			bundle.putString("app_screen", "stop_wait_dialog");
			analytics.logEvent("scrn_view", bundle);

			Bundle bundle2 = new Bundle();
			analytics.logEvent("fact_stop_wait", bundle2);
		}
	}

	/**
	 * Counts the wait down one second per message. msg.what carries the remaining seconds, and
	 * each tick reposts what - 1 after 1000 ms until it reaches 0, when the button text is
	 * restored and the button enabled.
	 */
	class CountdownHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Button b = (Button) findViewById(R.id.buttonRandom);

			if (!rewardGranted) {
				if (msg.what >= 60) {
					// Waits of a minute or more show whole minutes: any value from 120 to 179
					// shows 2, and the text switches to seconds once fewer than 60 remain.
					String minutes = Integer.toString(msg.what / 60 % 60);
					String mess = appContext.getResources().getString(R.string.random_fact);
					mess += " (";
					mess += minutes;
					mess += appContext.getResources().getString(R.string.minute_short);
					mess += ")";
					if (msg.what >= 1) {
						b.setText(mess);
						sendEmptyMessageDelayed(msg.what - 1, 1000);
					}
				} else {
					String seconds = Integer.toString(msg.what);
					String mess = appContext.getResources().getString(R.string.random_fact);
					mess += " (";
					mess += seconds;
					mess += appContext.getResources().getString(R.string.second_short);
					mess += ")";
					if (msg.what >= 1) {
						b.setText(mess);
						sendEmptyMessageDelayed(msg.what - 1, 1000);
					}
				}
				// A zero or negative start, which computeDelay returns for a stored wait already
				// past, skips the text update and reposting and enables the button directly.
				if (msg.what < 1) {
					b.setText(appContext.getResources().getString(R.string.random_fact));
					b.setEnabled(true);
				}
			} else {
				// A reward ends the countdown at this tick because no message is reposted, and
				// clearing the flag lets the next countdown run normally.
				b.setText(appContext.getResources().getString(R.string.random_fact));
				b.setEnabled(true);
				rewardGranted = false;
			}
		}

	}

	/**
	 * Disables the button and posts the first tick after 10 ms with the seconds from computeDelay.
	 * The no-argument Handler binds to the calling thread's looper, and both callers here run on
	 * the main thread, so ticks may touch views.
	 */
	private void startCountdown() {
		setRandomButtonEnabled(false);
		int time = computeDelay();

		Handler secondsHandler = new CountdownHandler();
		secondsHandler.sendEmptyMessageDelayed(time, 10);
	}

	/**
	 * Returns the wait in seconds. When no wait is stored, this is a press: it counts it, may set
	 * the reset, and stores the new wait. A stored wait means the screen was opened during it.
	 */
	private int computeDelay() {

		factState.load(this);
		int countFacts = factState.factCount;
		int time;
		// No stored wait means a new press, so the count goes up and may trigger the reset. When
		// the screen is reopened during a wait, that press was already counted.
		if (!isWaitScheduled()) {
			countFacts += 1;
			factState.setFactCount(countFacts);

			// Reset wait if triggered
			resetWaitIfTriggered(countFacts);
		}

		if (isWaitScheduled()) {
			// The wait has been scheduled
			long nowSeconds = System.currentTimeMillis()/1000L;
			// A carried-over wait end can be in the past; the difference is then zero or negative
			// and the handler enables the button on its first tick.
			long nextAllowedTime = getNextAllowedTime();
			time = (int) (nextAllowedTime - nowSeconds);
		} else {
			// Get wait needed calculation
			String facts_delay_reset_parameters = remoteConfig.getString(
					"facts_delay_reset_parameters");
			Gson gson = new Gson();
			JsonObject delayGetFactsObject =
					gson.fromJson(facts_delay_reset_parameters, JsonObject.class);

			int minDelay = Integer.parseInt((delayGetFactsObject.get(
					"minDelay")).getAsString());
			int maxDelay = Integer.parseInt((delayGetFactsObject.get(
					"maxDelay")).getAsString());
			int inc = Integer.parseInt((delayGetFactsObject.get(
					"increment")).getAsString());

			// The delay grows with the count before this press
			time = minDelay + ((countFacts - 1) * inc);
			// With minDelay 30, increment 10 and maxDelay 120, the third press gives 30 + 2*10 =
			// 50 seconds, and the twentieth gives 30 + 19*10 = 220, which is capped to 120. The
			// wait end is then stored as now plus these seconds.
			time = Math.min(time, maxDelay);

			// Schedule wait
			scheduleWait(System.currentTimeMillis() / 1000L + time);
		}

		return time;
	}

	/**
	 * Zeroes the press count and the reset time once the day set by resetWaitIfTriggered has
	 * begun. A reset time of 0 means none is pending and is left alone, and the stored wait end is
	 * not touched here.
	 */
	private void clearExpiredWait() {
		// Clear the wait from a previous appointment when the alarm has expired

		if (AppFeedbackHelper.isAdAllowed(appContext)) {
			// The user did not upgraded to premium yet

			long nowSeconds = System.currentTimeMillis()/1000L;

			factState.load(this);
			long resetTime = factState.resetTime;

			if (nowSeconds > resetTime && resetTime != 0) {
				// The wait was already finished

				// Reset wait
				factState.setFactCount(0);
				factState.setResetTime(0);
			}
		}
	}

	/**
	 * Requests an interstitial with the id from AppFeedbackHelper. The callback stores the ad in
	 * the static field, or clears the field on failure, so maybeShowInterstitial and
	 * showInterstitial only see a ready ad.
	 */
	private void loadInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAd.load(
				this, AppFeedbackHelper.getInterstitialAdId(appContext), adRequest, new
						InterstitialAdLoadCallback() {
							@Override
							public void onAdLoaded(InterstitialAd ad) {
								interstitialAd = ad;
								Log.i("TAG", "onAdLoaded");
								analytics.logEvent("interstitial_onAdLoaded", new Bundle());
							}

							@Override
							public void onAdFailedToLoad(LoadAdError error) {
								Log.i("TAG", error.getMessage());
								analytics.logEvent("interstitial_onAdFailedToLoad", new Bundle());
								interstitialAd = null;
							}
						}
		);
	}

	/**
	 * Loads a rewarded ad with the id from string resources. Success stores it for the reward
	 * button and dialog; failure clears it and logs the error.
	 */
	private void loadRewardedAd() {
		AdRequest adRequest = new AdRequest.Builder().build();

		RewardedAd.load(
				this, this.getResources().getString(
						R.string.admob_rewarded_id
				), adRequest, new RewardedAdLoadCallback() {
					@Override
					public void onAdLoaded(RewardedAd ad) {
						rewardedAd = ad;
						Log.d("TAG", "Ad was loaded.");
					}

					@Override
					public void onAdFailedToLoad(LoadAdError error) {
						Log.d("TAG", error.getMessage());
						rewardedAd = null;

						Bundle bundle = new Bundle();
						bundle.putString("errorCode", String.valueOf(error));
						analytics.logEvent("ads_rewards_onAdFailedToLoad", bundle);
					}
				});
	}

	/**
	 * Prepares the action bar and preferences, shows the first fact and sets the button handlers.
	 * It also resumes any wait still running from an earlier visit and shows only the share
	 * buttons whose apps are installed. factState is assigned here, before loadFact or any wait
	 * method runs.
	 */
	private void setupViews() {

		// The sign defaults to 1 when the extra is missing, and it is only passed on to the daily
		// horoscope screen.
		int sign = getIntent().getIntExtra("extra_sign", 1);

		// Setup Actionbar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.title_facts));

		factState = AppPreferences.getInstance(this);
		factState.load(this);
		// The share text is blanked first, then replaced by loadFact with the fact just shown.
		factState.setShareText("");

		loadFact(true);

		final Intent horoscopeIntent = new Intent(getApplicationContext(), Horoscope12TemplateActivity.class);
		horoscopeIntent.putExtra("extra_sign", sign);

		this.homeTodayButton = (Button)findViewById(R.id.buttonHomeToday);
		this.homeTodayButton.setOnClickListener(new View.OnClickListener() {
									   @Override
									   public void onClick(View v) {
										   Bundle bundle = new Bundle();
										   bundle.putString("app_screen", "facts");
										   bundle.putString("app_action","horoscope_daily");
										   analytics.logEvent("btn_click", bundle);

										   horoscopeIntent.putExtra("extra_type", "type_today");
										   startActivity(horoscopeIntent);
										   overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
										   // This screen finishes after opening the horoscope, so
										   // going back does not return to it.
										   finish();
									   }
								   }
		);

		Button randomButton = (Button)findViewById(R.id.buttonRandom);
		randomButton.setOnClickListener(new View.OnClickListener() {
									   @Override
									   public void onClick(View v) {
										   // The wait starts before the new fact loads, so the
										   // fact appears at once and the wait applies to the next
										   // press.
										   requestRandomFact();
										   loadFact(false);
									   }
								   }
		);

		Button rewardButton = (Button)findViewById(R.id.buttonNoWaiting);
		rewardButton.setOnClickListener(new View.OnClickListener() {
									   @Override
									   public void onClick(View v) {
										   Bundle bundle = new Bundle();
										   bundle.putString("app_screen", "facts");
										   bundle.putString("app_action", "no-waiting");
										   analytics.logEvent("btn_click", bundle);

										   // With an ad loaded, the choice dialog opens; otherwise
										   // a load starts and the remove-ads screen opens
										   // straight away.
										   if (rewardedAd != null) {
											   analytics.logEvent("facts_no_waiting", new Bundle());
											   showRewardDialog();
										   } else {
											   loadRewardedAd();

											   analytics.logEvent("IAP_infoIntention", new Bundle());
											   Intent removeAdsIntent = new Intent(getApplicationContext(), RemoveAdsActivity.class);
											   startActivity(removeAdsIntent);
										   }
									   }
								   }
		);

		if (AppFeedbackHelper.isAdAllowed(appContext)) {
			// Update button if there is a wait

			if (isWaitScheduled()) {
				// A wait stored earlier and already ended is cleared and the button enabled. A
				// wait still running resumes its countdown from the stored end time without
				// counting a new press.
				if (isWaitExpired()) {
					setRandomButtonEnabled(true);
					scheduleWait(0);
				} else {
					startCountdown();
				}
				}
			else {
				setRandomButtonEnabled(true);
			}

			rewardButton.setVisibility(View.VISIBLE);

		} else {
			setRandomButtonEnabled(true);
			// Users without ads never wait and never see the reward button.
			rewardButton.setVisibility(View.GONE);
		}

		final ImageButton shareGeneric = findViewById(R.id.share_generic);
		shareGeneric.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("app_screen", "fact");
				bundle.putString("app_action", "generic");
				analytics.logEvent("btn_click", bundle);

				// Shares the fact with HTML tags removed; the lazy pattern drops each tag on its
				// own, so <b>Sun</b> becomes Sun.
				AppFeedbackHelper.shareApp(appContext, -1, "", null,
						appContext.getResources().getString(R.string.title_facts),
						factText.replaceAll("<.*?>", "")
				);
			}
		});

		final ImageButton shareTwitter = findViewById(R.id.share_twitter);
		// The share button appears only when one of these client packages is installed; otherwise
		// it is hidden.
		if (AppFeedbackHelper.isPackageInstalled(appContext, "com.twitter.android")
				|| AppFeedbackHelper.isPackageInstalled(appContext, "com.twitter.android.lite")
				|| AppFeedbackHelper.isPackageInstalled(appContext, "it.mvilla.android.fenix2")
				|| AppFeedbackHelper.isPackageInstalled(appContext, "com.arthurivanets.owly")
				|| AppFeedbackHelper.isPackageInstalled(appContext, "com.klinker.android.twitter_l")
				|| AppFeedbackHelper.isPackageInstalled(appContext, "in.nfnlabs.stormit")
				|| AppFeedbackHelper.isPackageInstalled(appContext, "com.hootsuite.droid.full")
				|| AppFeedbackHelper.isPackageInstalled(appContext, "com.levelup.touiteur")
				|| AppFeedbackHelper.isPackageInstalled(appContext, "com.twidroid")
				|| AppFeedbackHelper.isPackageInstalled(appContext, "com.samruston.twitter")
				|| AppFeedbackHelper.isPackageInstalled(appContext, "com.twitpane")
				|| AppFeedbackHelper.isPackageInstalled(appContext, "io.friendly.twitter")
				|| AppFeedbackHelper.isPackageInstalled(appContext, "com.nick.mowen.albatross")
				|| AppFeedbackHelper.isPackageInstalled(appContext, "com.handmark.tweetcaster")) {

			// Set visible Twitter button and configure it
			shareTwitter.setVisibility(View.VISIBLE);

			shareTwitter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("app_screen", "fact");
					bundle.putString("app_action", "twitter");
					analytics.logEvent("btn_click", bundle);
					AppFeedbackHelper.shareApp(appContext, 2,
							AppFeedbackHelper.findTwitterPackage(appContext),
							null, appContext.getResources().getString(R.string.title_facts),
							factText.replaceAll("<.*?>", ""));
				}
			});
		} else {
			shareTwitter.setVisibility(View.GONE);
		}

		final ImageButton shareWhatsApp = findViewById(R.id.share_whatsapp);
		if (AppFeedbackHelper.isPackageInstalled(appContext, "com.whatsapp")) {

			// Set visible Whatsapp button and configure it
			shareWhatsApp.setVisibility(View.VISIBLE);
			shareWhatsApp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("app_screen", "fact");
					bundle.putString("app_action", "whatsapp");
					analytics.logEvent("btn_click", bundle);
					AppFeedbackHelper.shareApp(appContext, 3, "", null,
							appContext.getResources().getString(R.string.title_facts),
							factText.replaceAll("<.*?>", ""));
				}
			});
		} else {
			shareWhatsApp.setVisibility(View.GONE);
		}
	}

	/**
	 * Order matters: appContext, Firebase, Remote Config and analytics are set before the ads load
	 * and before setupViews, whose calls read all of them. The banner is created and added for
	 * every user but requested only when ads are allowed.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = this;
		setContentView(R.layout.screen_facts);

		FirebaseApp.initializeApp(this);

		NotificationTracker.init(this);

		// Set up Remote Config
		remoteConfig = FirebaseRemoteConfig.getInstance();
		FirebaseRemoteConfigSettings configSettings =
				new FirebaseRemoteConfigSettings.Builder()
						.build();
		remoteConfig.setConfigSettingsAsync(configSettings);
		// The XML defaults answer getString until a fetched config is activated, so config reads
		// on this first screen still get values.
		remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
		fetchRemoteConfig();

		// Initialize Firebase Analytics
		this.analytics = FirebaseAnalytics.getInstance(this);

		// Set the ad request configuration
		MobileAds.setRequestConfiguration(
				new RequestConfiguration.Builder().setTestDeviceIds(KnownHashes.hashes).build());

		loadInterstitial();
		loadRewardedAd();

		setupViews();

		// Set the Ad View on the layout
		final FrameLayout adContainer = findViewById(R.id.ad_view_container);
		// Kept in bannerAd so the lifecycle methods can pause, resume and destroy it.
		AdView adView = bannerAd = new AdView(this);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded(){
				// The container is shown only after an ad loads and is hidden again on failure.
				adContainer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				adContainer.setVisibility(View.GONE);

				Bundle bundle = new Bundle();
				bundle.putString("app_screen", "facts");
				bundle.putString("errorCode", String.valueOf(error));
				analytics.logEvent("ads_banner_AdFailedToLoad", bundle);
			}
		});
		adView.setAdUnitId(AppFeedbackHelper.getBannerAdId(appContext));
		adContainer.addView(adView);

		if (AppFeedbackHelper.isAdAllowed(appContext)) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.setAdSize(getBannerSize());
			adView.loadAd(adRequest);
		} else {
			adView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		HoroscopeMenu.addMenuItems(menu, appContext, this, false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		if (bannerAd != null) {
			bannerAd.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				// An IllegalStateException from back navigation is recorded to Crashlytics instead
				// of propagating, and the item still counts as handled.
				try {
					onBackPressed();
				} catch(IllegalStateException e) {
					FirebaseCrashlytics c = FirebaseCrashlytics.getInstance();
					c.log("IllegalStateException when clicking on Home button on Facts Page");
					c.recordException(e);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}

	/** Called when leaving the activity */
	@Override
	public void onPause() {
		if (bannerAd != null) {
			bannerAd.pause();
		}
		super.onPause();
	}

	/** Called when returning to the activity */
	@Override
	public void onResume() {
		super.onResume();

		if (bannerAd != null) {
			bannerAd.resume();
		}

		Bundle bundle = new Bundle();
		bundle.putString("screen_name", "fact");
		analytics.logEvent("screen_view", bundle);
	}

	/**
	 * Shows a loaded interstitial and updates the counters that maybeShowInterstitial reads. The
	 * facts count is zeroed, and the shown count goes up, which lowers the next rate by the decay
	 * factor. The show time starts a new gap.
	 */
	public void showInterstitial() {
		// Show the ad if it's ready.
		if (AppFeedbackHelper.isAdAllowed(appContext)) {

			if (interstitialAd != null) {
				interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					public void onAdDismissedFullScreenContent() {
						// Called when fullscreen content is dismissed.
						Log.d("TAG", "The intersticial ad was dismissed.");
						loadInterstitial();
					}

					public void onAdFailedToShowFullScreenContent(AdError adError) {
						// Called when fullscreen content failed to show.
						Log.d("TAG", "The intersticial ad failed to show.");

						Bundle bundle = new Bundle();
						bundle.putString("app_screen", "fact");
						analytics.logEvent("ads_interstitial_onAdFailedToShow", bundle);

						loadInterstitial();
					}

					public void onAdShowedFullScreenContent() {
						// Cleared on show so the same ad is not shown twice; a new one is loaded
						// after dismissal or a failure to show.
						interstitialAd = null;
						Log.d("TAG", "The intersticial ad was shown.");
					}
				});

				Activity activityContext = FactsActivity.this;
				interstitialAd.show(activityContext);
				analytics.logEvent("ads_interstitial_show", new Bundle());

				// The counters are updated as soon as show is called, not in a callback.
				factState.load(this);

				// Update counters of intersticial displayed
				int decayCount = factState.interstitialCount;
				decayCount = decayCount + 1;
				factState.setFactsSinceInterstitial(0);
				factState.setInterstitialCount(decayCount);

				// Update time of last intersticial shown
				factState.setLastInterstitialTime(System.currentTimeMillis() / 1000L);
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("app_screen", "fact");
				analytics.logEvent("ads_interstitial_isLoaded_false", bundle);
				Log.d("TAG", "The interstitial ad wasn't ready yet.");
			}
		}
	}

	private void setRandomButtonEnabled(boolean enabled) {
		Button randomButton = (Button)findViewById(R.id.buttonRandom);
		randomButton.setEnabled(enabled);
	}

	/**
	 * Any non-zero stored value counts, including one already in the past; isWaitExpired tells the
	 * two apart.
	 */
	private boolean isWaitScheduled() {
		return (getNextAllowedTime() != 0);
	}

	/**
	 * Counts one more fact since the last interstitial. loadFact calls it after
	 * maybeShowInterstitial, so a shown ad leaves the count at 1 for the fact displayed with it.
	 */
	private void incrementFactsSinceInterstitial() {
		factState.load(this);
		int factsSinceInterstitial = factState.factsSinceInterstitial;

		factsSinceInterstitial = factsSinceInterstitial + 1;

		factState.setFactsSinceInterstitial(factsSinceInterstitial);
	}

	/**
	 * Converts the screen width from pixels to density-independent units for the adaptive banner;
	 * 1080 px at density 2.625 gives 411.
	 */
	private AdSize getBannerSize() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;
		int adWidth = (int) (widthPixels / density);

		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	/**
	 * Returns the wait end in epoch seconds, 0 when none is stored; load is called first, as in
	 * the other readers of factState here.
	 */
	private long getNextAllowedTime() {
		factState.load(this);
		return factState.nextAllowedTime;
	}

	/**
	 * Fetches with a minimum cache age of 43200 seconds, twelve hours, and activates only on
	 * success. Until then getString keeps returning the active or default values.
	 */
	private void fetchRemoteConfig() {
		remoteConfig.fetch(43200)
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						if (task.isSuccessful()) {
							remoteConfig.activate();
						}
					}
				});
	}

	/**
	 * The interstitial check runs on the count from before this fact, then the count is
	 * incremented, then the new fact is picked and shown. initialization is passed to
	 * getRandomFact and is true only for the first fact from setupViews.
	 */
	private void loadFact(boolean initialization) {

		maybeShowInterstitial();

		incrementFactsSinceInterstitial();

		factText = AppFeedbackHelper.getRandomFact(appContext, factState.language, initialization);

		this.moreFactText =
				(TextView) findViewById(R.id.moreFactButton);
		this.moreFactText.setText(Html.fromHtml(factText));

		String plainFactText = factText.replaceAll("<.*?>", "");
		// The stored share text is the plain fact, a space and the play_url_short string.
		factState.setShareText(plainFactText + " " + getString(R.string.play_url_short));
	}

	/**
	 * Logs three analytics events and opens the remove-ads screen with the slide transition.
	 */
	private void openPremium() {
		Bundle bundle = new Bundle();
		bundle.putString("app_screen","facts");
		bundle.putString("app_action","go-premium");
		analytics.logEvent("btn_click", bundle);

		analytics.logEvent("IAP_infoIntention", new Bundle());

		analytics.logEvent("facts_go_premium", new Bundle());

		// Open remove ads activity
		Intent removeAdsIntent = new Intent(getApplicationContext(), RemoveAdsActivity.class);
		startActivity(removeAdsIntent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

	}
}
