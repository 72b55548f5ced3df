/*
 * Checks the settings screen's language, share and contact rows by clicking them through the
 * preference ListView, as a user would. The click helper finds the row whose adapter item is the
 * very Preference object, clicks it, and idles the main looper. This way, dialogs and started
 * activities exist before the assertions run.
 */
package com.galvizo.discovery.h12.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galvizo.discovery.aries.R;
import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityLanguageTest {

    @Before
    public void setUp() {
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    /**
     * Matches by object identity, not key, and throws when no adapter row holds the preference;
     * the list only needs the position, so the view passed is null.
     */
    private static void click(SettingsActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    @Test
    public void choosingLanguageStoresItAndRecreatesScreen() {
        // The controller is kept because controller.get() returns the re-created activity once the
        // screen recreates itself.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        ListPreference language = (ListPreference) settings.findPreference("settings_langage");
        // Before anything is stored, the summary shows English.
        assertEquals("English", language.getSummary());
        click(settings, "settings_langage");
        // Chooses the dialog row by the position of fr in the entry values, so the test does not
        // depend on the order of the entries.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(language.getEntryValues()).indexOf("fr"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(settings).getString("settings_langage", null));
        SettingsActivity recreated = controller.get();
        assertNotSame(settings, recreated);
        assertEquals("Français", recreated.findPreference("settings_langage").getSummary());
    }

    @Test
    public void shareAndContactOpenTheirChoosers() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, "settings_share");
        // The share row starts a chooser; the wrapped intent under EXTRA_INTENT joins the share
        // text and the short store URL with one space.
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(settings.getString(R.string.share_app_content) + " " + settings.getString(R.string.play_url_short),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // With no mail app nothing opens; with one, the feedback e-mail goes to support.
        click(settings, "settings_contact");
        // Robolectric's package manager resolves nothing for ACTION_SEND at first, so this click
        // starts no activity.
        assertNull(shadowOf(settings).getNextStartedActivity());
        // A ResolveInfo whose ActivityInfo names a package and class, registered for ACTION_SEND
        // with type text/plain, lets the next contact click find a mail app and start its chooser.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = mail.activityInfo.name = "com.example.mail";
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        click(settings, "settings_contact");
        Intent email = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{settings.getString(R.string.email_support)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
