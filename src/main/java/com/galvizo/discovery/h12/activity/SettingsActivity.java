package com.galvizo.discovery.h12.activity;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.LocaleManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.galvizo.discovery.aries.R;
import com.galvizo.discovery.h12.receiver.BootReceiver;
import com.galvizo.discovery.h12.receiver.ReminderReceiver;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import notification.NotificationTracker;

import preferences.AppPreferences;

import app.feedback.AlarmScheduler;

import app.feedback.AppFeedbackHelper;

/**
 * Settings screen for daily reminders, app language, sharing and contact. It is its own
 * OnTimeSetListener, so every time picked in showTimePicker's dialog comes back through onTimeSet.
 */
public class SettingsActivity extends PreferenceActivity implements TimePickerDialog.OnTimeSetListener {
	private static FirebaseAnalytics analytics;
	private Context context;
	private int hour;
	private int minute;
	private Preference reminderTimePref;
	private Preference sharePref;
	private Preference contactPref;
	private Preference reminderPref;
	private AppPreferences reminderManager;
	private boolean explanationShown;
	private boolean explanationAccepted;
	private boolean redirectionAccepted;
	private TimePickerDialog timePickerDialog;

	/**
	 * Method that cancels the timepicker if requested (dialogs were dissmissed or denied)
	 */
	private void cancelTimePicker() {
		Log.d("NOTIFWORKFLOW", "cancelTimePicker - Requesting to cancel the Timepicker");
		if (this.timePickerDialog != null) {
			Log.d("NOTIFWORKFLOW", "cancelTimePicker - Timepicker is being cancelled");
			this.timePickerDialog.cancel();
		} else {
			Log.d("NOTIFWORKFLOW", "cancelTimePicker - Timepicker is null and therefore cannot be cancelled");
		}
	}

	/**
	 * Only the language part of the locale is compared, so a region-only change does not recreate
	 * the screen. The per-app locale on API 33+ is set on every call, even when the language is
	 * unchanged.
	 */
	private void changeLanguage(String newLang) {

		// old language
		final Configuration conf = context.getResources().getConfiguration();
		final String oldLang = conf.locale.getLanguage();

		// current language
		Locale locale = new Locale(newLang);
		final String lang = locale.getLanguage();

		// if language changed
		if (!oldLang.equals(lang)) {
			// updating local language
			Locale.setDefault(locale);
			// The default locale and the configuration are both updated before recreate(), so the
			// rebuilt screen loads labels in the new language.
			conf.locale = locale;
			getBaseContext().getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
			// updating settings language
			AppFeedbackHelper.setLanguage(context, newLang);
			// updating labels & layouts
			this.recreate();
			Toast.makeText(context, context.getString(R.string.notification_restart_app), Toast.LENGTH_LONG).show();
		}

		// Per-app language change for OS>=13
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			LocaleManager lm = context.getSystemService(LocaleManager.class);
			lm.setApplicationLocales(LocaleList.forLanguageTags(lang));
		}

	}

	/**
	 * setChecked does not pass through the change listener registered in onCreate, so unchecking
	 * here does not run the alarm-cancel branch.
	 */
	private void setReminderCheckbox(boolean isChecked) {
		Log.d("NOTIFWORKFLOW", "setReminderCheckboxValue - Reminder checkbox is set to " + isChecked);
		CheckBoxPreference remindersCheckboxPref = (CheckBoxPreference) findPreference("settings_reminders");
		remindersCheckboxPref.setChecked(isChecked);
	}

	/**
	 * Method responsible for showing the TimePicker
	 */
	private void showTimePicker() {
		// Each call replaces the stored dialog, so cancelTimePicker only reaches the most recent
		// picker. The picker opens on the current hour and minute fields and follows the device
		// 12/24-hour setting.
		this.timePickerDialog = new TimePickerDialog(this, this, hour, minute, DateFormat.is24HourFormat(this));
		this.timePickerDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		// The Toolbar host is found by walking three parents up from the preference list. This
		// depends on PreferenceActivity's view hierarchy, and the cast fails if that ancestor is
		// not a LinearLayout. Index 0 puts the toolbar above the list.
		LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
		Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
		root.addView(toolbar, 0);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Must be set before the listeners and getLanguageName below, which all read this field.
		this.context = this;

		NotificationTracker.init(this);

		// Initializing Reminders manager
		reminderManager = AppPreferences.getInstance(this);
		reminderManager.load(this);

		analytics = FirebaseAnalytics.getInstance(this);

		/*
		 * REMINDER SETUP
		 */

		// Reminder time chooser and time retrieval
		reminderTimePref = findPreference("settings_reminders_time");

		// Saved times come in two shapes, chosen by length: "09:00 AM" (8 chars) is parsed with
		// "hh:mm a", and anything shorter than 6 chars, e.g. "21:30", with "HH:mm". Locale.ENGLISH
		// lets "AM"/"PM" parse whatever the device locale.
		final String DEFAULT_TIME = "09:00 AM";
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String timeSaved = settings.getString("selected_hour", DEFAULT_TIME);

		// Show time
		String format = "hh:mm a";
		if (timeSaved.length() < 6) format = "HH:mm";
		// The summary shows the raw saved string even when parsing fails.
		reminderTimePref.setSummary(timeSaved);
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
		Date d = null;
		try {
			d = sdf.parse(timeSaved);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// If parsing failed, d is null, format throws and the fallbacks apply, giving 10:00 rather
		// than the 09:00 default string.
		try {
			hour = Integer.valueOf(new SimpleDateFormat("H").format(d));
		} catch (Exception e) {
			hour = 10;
		}
		try {
			minute = Integer.valueOf(new SimpleDateFormat("mm").format(d));
		} catch (Exception e) {
			minute = 0;
		}


		// On-Off checkbox to enable/disable reminders
		final Activity activity = this;
		// Returning true always accepts the new value. A later refusal is undone by the dialog and
		// permission callbacks, which uncheck the box and cancel the picker.
		reminderPref = (CheckBoxPreference) findPreference("settings_reminders");
		reminderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Checkbox enabled / disabled
				if (newValue.toString().equals("true")) {

					// The picker opens at once, before the permission outcome is known. No alarm
					// is set until a time is confirmed in onTimeSet.
					reminderManager.load(context);
					// Show the Timepicker
					showTimePicker();

					// logging click on reminder ON to analytics
					Bundle bundle = new Bundle();
					bundle.putString("app_screen", "settings");
					bundle.putString("app_action", "reminder_on");
					analytics.logEvent("btn_click", bundle);

					// Check if notifications permissions are granted
					if (ContextCompat.checkSelfPermission(context, permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
						Log.d("NOTIFWORKFLOW", "onPreferenceChange - Permission already granted");
					} else {
						Log.d("NOTIFWORKFLOW", "onPreferenceChange - Permission not granted yet");
						// Workflow depends on whether permission has already been asked or not to the user
						if (!reminderManager.permissionAsked) {
							Log.d("NOTIFWORKFLOW", "onPreferenceChange - Permission has never been asked to the user");
							AppFeedbackHelper.requestNotificationPermission(context, activity);
						} else {
							// If it has already been asked we have to redirect the user to the phone settings
							Log.d("NOTIFWORKFLOW", "onPreferenceChange - Permission has already been asked at least once to the user");
							// Reset before each dialog. Dialog.cancel() delivers the cancel
							// callback before the dismiss callback, so the flag is already set
							// when onDismiss reads it. A plain dismiss rolls the checkbox and
							// picker back.
							redirectionAccepted = false;
							Dialog redirectionNotifDialog = AppFeedbackHelper.showSettingsRedirectionDialog(context, activity);
							redirectionNotifDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									if (!redirectionAccepted) {
										Log.d("NOTIFWORKFLOW", "onPreferenceChange - SettingsRedirectionNotificationDialog has been dismissed");
										// If the dialog is dismissed, user action is roll back
										setReminderCheckbox(false);
										cancelTimePicker();
									} else {
										Log.d("NOTIFWORKFLOW", "onPreferenceChange - SettingsRedirectionNotificationDialog - SKIPPING, no action required");
									}
								}
							});
							redirectionNotifDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									Log.d("NOTIFWORKFLOW", "onPreferenceChange - SettingsRedirectionNotificationDialog has been accepted");
									redirectionAccepted = true;
								}
							});
						}
					}

				} else {
					// If the checkbox is disabled, disable reminders

					// Stopping alarm
					Intent alarmIntent = new Intent(context, ReminderReceiver.class);
					// Same target and request code 0 as used for scheduling, so cancel() matches
					// the pending alarm. Flags are not part of the match, and from API 31 a
					// mutability flag is required.
					PendingIntent pendingIntent = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_MUTABLE);
					} else {
						pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
					}
					AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					manager.cancel(pendingIntent);

					// Disable Boot Receiver
					ComponentName receiver = new ComponentName(context, BootReceiver.class);
					PackageManager pm = context.getPackageManager();
					pm.setComponentEnabledSetting(
							receiver,
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							PackageManager.DONT_KILL_APP
					);

					// logging click on reminder OFF to analytics
					Bundle bundle = new Bundle();
					bundle.putString("app_screen", "settings");
					bundle.putString("app_action", "reminder_off");
					analytics.logEvent("btn_click", bundle);

				}

				return true;
			}
		});

		/*
		 * LANGUAGE SETUP
		 */

		// List of supported languages, retrieving selected language name
		ListPreference langPref = (ListPreference) findPreference("settings_langage");
		// Replacing a missing value by the value saved previously in the settings
		if (langPref.getValue() == null) {
			SharedPreferences sP = PreferenceManager.getDefaultSharedPreferences(this);
			langPref.setValue(sP.getString("settings_langage", "en"));
		}
		String langName = AppFeedbackHelper.getLanguageName(context);
		langPref.setSummary(langName);

		langPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				changeLanguage(newValue.toString());
				Bundle bundle = new Bundle();
				bundle.putString("app_screen", "settings");
				bundle.putString("app_action", "change_lang");
				analytics.logEvent("btn_click", bundle);
				return true;
			}
		});

		// Share button (opens up dynamically the appropriate Android Share window)
		sharePref = findPreference("settings_share");

		// Contact Us button
		contactPref = findPreference("settings_contact");

		// A transparent cache color hint keeps scrolling from painting a solid color over the list
		// background.
		getListView().setCacheColorHint(0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// onBackPressed can throw IllegalStateException; it is reported to Crashlytics instead
			// of crashing the screen.
			case android.R.id.home:
				try {
					this.onBackPressed();
				} catch (final IllegalStateException e) {
					FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
					crashlytics.log("IllegalStateException when clicking on Home button on Settings Page");
					crashlytics.recordException(e);
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Opens the picker whether or not reminders are enabled. Default handling still runs
		// afterwards for every preference.
		if (preference == reminderTimePref) {
			showTimePicker();
		} else if (preference == sharePref) {
			// create share intent
			Intent share = new Intent(Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject));
			share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_content) + " " + getString(R.string.play_url_short));
			share.setType("text/plain");
			startActivity(Intent.createChooser(share, getString(R.string.title_window_share_app)));
			Bundle bundle = new Bundle();
			bundle.putString("app_screen", "settings");
			bundle.putString("app_action", "share_app");
			analytics.logEvent("btn_click", bundle);
		} else if (preference == contactPref) {
			AppFeedbackHelper.sendFeedbackEmail(context);
			Bundle bundle = new Bundle();
			bundle.putString("app_screen", "settings");
			bundle.putString("app_action", "contact_us");
			analytics.logEvent("btn_click", bundle);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Only request code 19358 is handled; other results are ignored.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Notification permission request
		if (requestCode == 19358) {
			// Checking if permission have been granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//permission granted / results interpretation
				Log.d("NOTIFWORKFLOW", "onRequestPermissionsResult/SettingsActivity - PERMISSION_GRANTED");
				// If the explanation dialog was shown, it means we're getting back from the permission system confirmation dialog. At that point, we can enable reminders
				if (this.explanationShown) {
					// If the explanation dialog was shown, we got the permission and reminders can therefore be enabled without further ado
					AppFeedbackHelper.setRemindersEnabled(this.context, true);
					this.setReminderCheckbox(true);
				}
			} else {
				Log.d("NOTIFWORKFLOW", "onRequestPermissionsResult/SettingsActivity - PERMISSION_DENIED");
				// Since the permission still hasn't been granted, the checkbox needs to be unset. The dialog also needs to be displayed
				this.setReminderCheckbox(false);
				// We only need to show the notification dialog once per activity instance
				if (!this.explanationShown) {
					Log.d("NOTIFWORKFLOW", "onRequestPermissionsResult/SettingsActivity - ExplanationNotificationDialog has not been displayed on the current activity");
					// Cancel counts as acceptance and opens the permission prompt. A plain dismiss
					// only cancels the picker, because the box was already unchecked above.
					this.explanationAccepted = false;
					Dialog explanationNotifDialog = AppFeedbackHelper.showNotificationExplanationDialog(this.context, this);
					explanationNotifDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (!explanationAccepted) {
								Log.d("NOTIFWORKFLOW", "onRequestPermissionsResult/SettingsActivity - ExplanationNotificationDialog has been dismissed");
								// If the dialog is dismissed, user action is roll back
								cancelTimePicker();
							} else {
								Log.d("NOTIFWORKFLOW", "onRequestPermissionsResult/SettingsActivity - ExplanationNotificationDialog - SKIPPING, no action required");
							}
						}
					});
					final Activity activity = this;
					explanationNotifDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Log.d("NOTIFWORKFLOW", "onRequestPermissionsResult/SettingsActivity - ExplanationNotificationDialog has been accepted");
							explanationAccepted = true;
							AppFeedbackHelper.showNotificationPermissionDialog(activity);
						}
					});
					this.explanationShown = true;
				} else {
					Log.d("NOTIFWORKFLOW", "onRequestPermissionsResult/SettingsActivity - ExplanationNotificationDialog has already been displayed on the current activity");
					// The box is unchecked, so no time may be picked either
					cancelTimePicker();
				}
			}
		}
	}

	/**
	 * Listener for Preference Time Picker
	 */
	@Override
	public void onTimeSet(TimePicker view, int h, int m) {
		// Runs for any picked time and schedules the alarm whatever the checkbox state. The
		// formatted string, not the raw hour and minute, is what gets saved.
		hour = h;
		minute = m;

		// show time in the reminders row of Settings
		String showHour = AppFeedbackHelper.formatReminderTime(this, hour, minute);
		reminderTimePref.setSummary(showHour);

		reminderManager.setDefaultReminderTime(showHour);

		// Setting alarm to the wanted time
		AlarmScheduler.schedule(context, hour, minute);

		// logging click on reminder TIME to analytics
		Bundle bundle = new Bundle();
		bundle.putString("app_screen", "settings");
		bundle.putString("app_action", "change_time");
		analytics.logEvent("btn_click", bundle);
		Bundle bundle2 = new Bundle();
		// The hour parameter carries the formatted display string, e.g. "09:00 AM", not a number.
		bundle2.putString("hour", showHour);
		analytics.logEvent("settings_hour", bundle2);

	}


}
