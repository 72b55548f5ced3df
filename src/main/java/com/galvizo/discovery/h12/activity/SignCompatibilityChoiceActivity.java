/*
 * Shows twelve tappable sign cards, and each one opens the compatibility result screen for its
 * sign after logging a click event. onCreate sets the layout, starts NotificationTracker and
 * analytics, and then binds the cards. Analytics is assigned before the cards are bound because
 * both openSignResult and onResume use it. The options menu is built by HoroscopeMenu. The home
 * button goes back, and an IllegalStateException from that is reported to Crashlytics instead of
 * crashing the app.
 */
package com.galvizo.discovery.h12.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.galvizo.discovery.aries.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import notification.NotificationTracker;

import app.horoscope2.HoroscopeMenu;

/**
 * Screen to choose the sign to make compatibility with
 */
public class SignCompatibilityChoiceActivity extends AppCompatActivity {

	/**
	 * This instance; onCreateOptionsMenu passes it to the menu builder.
	 */
	public Context activeContext;
	/**
	 * Set in onCreate before the cards get listeners, so it is non-null whenever openSignResult or
	 * onResume reads it.
	 */
	private FirebaseAnalytics analytics;

	/**
	 * Start result activity
	 */
	private void openSignResult(int sign) {
		Intent intent = new Intent(getApplicationContext(), SignCompatibilityResultActivity.class);
		// The result screen reads the sign from "extra_sign". For example, tapping cardSign7 sends
		// 7 and logs the action "compat_with_sign_7".
		intent.putExtra("extra_sign", sign);
		Bundle bundle = new Bundle();
		bundle.putString("app_screen", "compatibility_choice");
		bundle.putString("app_action", "compat_with_sign_" + sign);
		analytics.logEvent("btn_click", bundle);
		startActivity(intent);
		// Called right after startActivity so the slide animation applies to this transition.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Set tap action for buttons
	 */
	private void bindSignCards() {
		// Action bar setup
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// With the up arrow shown and the home button enabled, taps on it reach
		// onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.title_sign_compatibility_choice));
		// Action callback for cards to open result page
		LinearLayout cardSign1 = (LinearLayout) findViewById(R.id.cardSign1);
		// Card N maps to sign N, from 1 to 12. Each id must exist in
		// screen_compatibility_sign_choice, or findViewById returns null and setting the listener
		// throws.
		cardSign1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openSignResult(1);
			}
		});
		LinearLayout cardSign2 = (LinearLayout) findViewById(R.id.cardSign2);
		cardSign2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openSignResult(2);
			}
		});
		LinearLayout cardSign3 = (LinearLayout) findViewById(R.id.cardSign3);
		cardSign3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openSignResult(3);
			}
		});
		LinearLayout cardSign4 = (LinearLayout) findViewById(R.id.cardSign4);
		cardSign4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openSignResult(4);
			}
		});
		LinearLayout cardSign5 = (LinearLayout) findViewById(R.id.cardSign5);
		cardSign5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openSignResult(5);
			}
		});
		LinearLayout cardSign6 = (LinearLayout) findViewById(R.id.cardSign6);
		cardSign6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openSignResult(6);
			}
		});
		LinearLayout cardSign7 = (LinearLayout) findViewById(R.id.cardSign7);
		cardSign7.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openSignResult(7);
			}
		});
		LinearLayout cardSign8 = (LinearLayout) findViewById(R.id.cardSign8);
		cardSign8.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openSignResult(8);
			}
		});
		LinearLayout cardSign9 = (LinearLayout) findViewById(R.id.cardSign9);
		cardSign9.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openSignResult(9);
			}
		});
		LinearLayout cardSign10 = (LinearLayout) findViewById(R.id.cardSign10);
		cardSign10.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openSignResult(10);
			}
		});
		LinearLayout cardSign11 = (LinearLayout) findViewById(R.id.cardSign11);
		cardSign11.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openSignResult(11);
			}
		});
		LinearLayout cardSign12 = (LinearLayout) findViewById(R.id.cardSign12);
		cardSign12.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openSignResult(12);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else because onCreateOptionsMenu passes it to HoroscopeMenu, and
		// that runs after onCreate.
		activeContext = this;
		setContentView(R.layout.screen_compatibility_sign_choice);

		NotificationTracker.init(this);
		// Initializing Firebase
		this.analytics = FirebaseAnalytics.getInstance(this);
		// Buttons
		this.bindSignCards();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		HoroscopeMenu.addMenuItems(menu, activeContext, this, false);
		// The menu items are added first, then the superclass result decides whether the menu is
		// shown.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				try {
					// Any IllegalStateException thrown while going back is caught below and
					// recorded, so a tap on home never crashes the screen.
					this.onBackPressed();
				} catch (final IllegalStateException e) {
					FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
					crashlytics.log("IllegalStateException when clicking on Home button on Sign compatibility choice Page");
					crashlytics.recordException(e);
				}
				// Returns true even when going back failed, so the home event is always consumed
				// here.
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics for screen tracking
		Bundle bundle = new Bundle();
		// Logged on every resume, so coming back from the result screen counts as another
		// screen_view.
		bundle.putString("screen_name", "compatibility_choice");
		this.analytics.logEvent("screen_view", bundle);
	}

}
