/*
 * Checks that the horoscope template screens load a sign's JSON from a temporary storage folder,
 * sort and show its categories as cards, cache the text in default preferences, and fall back when
 * the file is missing or broken. Tests write a file at the folder that place derives for the
 * period, then open the screen. They wait with await until the RecyclerView holds the expected
 * rows, and lay it out so that every row is bound. Shares and day buttons are checked through the
 * intents the screens start.
 */
package com.galvizo.discovery.h12.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.recyclerview.widget.RecyclerView;

import com.galvizo.discovery.aries.R;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HoroscopeScreenTest {
    @Rule public TemporaryFolder storage = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void setUp() {
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        // The tests write horoscope files under this folder, and pointing the property at it is
        // what lets the screen read them.
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
        // Robolectric's default network is cellular at 0 kbps, which the screen refuses as too slow
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    @After public void tearDown() {
        // System properties are process-wide, so the folder path is cleared here to keep it from
        // outliving this test.
        System.clearProperty("firebase.storage.dir");
    }

    private static Calendar dayOf(String type) {
        // The French locale starts weeks on Monday, and four minimal days in the first week make
        // WEEK_OF_YEAR follow ISO numbering.
        Calendar c = Calendar.getInstance(Locale.FRANCE);
        c.setMinimalDaysInFirstWeek(4);
        // Yesterday and tomorrow shift the day by one; every other type, including week, month and
        // decans, uses today.
        c.add(Calendar.DATE, type.equals("type_yesterday") ? -1 : type.equals("type_tomorrow") ? 1 : 0);
        return c;
    }

    // {folder under horoscopes/en, cache key}, as the screen builds them
    private static String[] place(String type) {
        Calendar c = dayOf(type);
        int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1, w = c.get(Calendar.WEEK_OF_YEAR), d = c.get(Calendar.DAY_OF_MONTH);
        // The year folder follows the week: 1 January in week 53 goes under the previous year, and
        // 30 December in week 1 under the next. The cache key holds only the week number, for
        // example weekly_en_52.
        if (type.equals("type_week")) return new String[]{"weekly/" + (w > 50 && m == 1 ? y - 1 : w == 1 && m == 12 ? y + 1 : y) + "/" + w, "weekly_en_" + w};
        if (type.equals("type_month")) return new String[]{"monthly/" + y + "/" + m, "monthly_en_" + m};
        // Daily and decans files share the year/month/day layout, while the cache key keeps only
        // the day of month, for example daily_en_7 on the 7th.
        return new String[]{(type.equals("decans") ? "decans/" : "daily/") + y + "/" + m + "/" + d, "daily_en_" + d};
    }

    static File write(TemporaryFolder storage, String path, String json) throws Exception {
        File f = new File(storage.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private Activity open(String type) {
        Intent intent = new Intent(app, Horoscope12TemplateActivity.class).putExtra("extra_sign", 1).putExtra("extra_type", type);
        // Sign 1 is always opened, so every file is written as 1.json.
        return Robolectric.buildActivity(Horoscope12TemplateActivity.class, intent).setup().get();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 50 rounds of idling with a 20 ms sleep give about one second; the final idle runs
        // work posted just after the condition turned true.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list once it holds count rows, laid out tall enough to bind every row. */
    static RecyclerView list(Activity a, int count) throws InterruptedException {
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        await(() -> rv.getAdapter().getItemCount() == count);
        assertEquals(count, rv.getAdapter().getItemCount());
        // The 20000-pixel height is far more than the rows need, so every row is bound and
        // findViewHolderForAdapterPosition finds each one.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv;
    }

    static View row(RecyclerView rv, int position) {
        // A position without a bound holder throws here, which is why callers go through list
        // first.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View v, int id) {
        // Id 0 means the view itself is the TextView, as with the footer row.
        return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
    }

    static Intent shared(Activity a) {
        // The started activity is a chooser, and the actual share intent is its EXTRA_INTENT.
        return shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Orders 2, 1, 3 must show as Work, Love, Luck. Love's text holds an escaped backslash-n that
     * the screen shows as a line break, and its rating of -1 hides the stars. Luck has no rating
     * at all.
     */
    private static final String CATEGORIES = "{\"categories\":["
            + "{\"order\":2,\"type\":\"love\",\"title\":\"Love\",\"text\":\"L1\\\\nL2\",\"rating\":-1},"
            + "{\"order\":1,\"type\":\"work\",\"title\":\"Work\",\"text\":\"W\",\"rating\":3.5},"
            + "{\"order\":3,\"type\":\"luck\",\"title\":\"Luck\",\"text\":\"K\"}]}";

    private void assertCards(String type) throws InterruptedException {
        // There are five rows: the date header, the three cards and the footer.
        RecyclerView rv = list(open(type), 5);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, type.equals("type_yesterday") ? -1 : type.equals("type_tomorrow") ? 1 : 0);
        // The expected header is the device-locale date in the app's own pattern, with only its
        // first letter upper-cased.
        String date = new SimpleDateFormat(app.getString(R.string.abbrev_wday_month_day_no_year), Locale.getDefault()).format(c.getTime());
        assertEquals(date.substring(0, 1).toUpperCase() + date.substring(1), text(row(rv, 0), R.id.dateHoroscope));
        String[][] cards = {{"Work", "W"}, {"Love", "L1\nL2"}, {"Luck", "K"}};
        for (int i = 0; i < 3; i++) {
            assertEquals(cards[i][0], text(row(rv, i + 1), R.id.title_text));
            assertEquals(cards[i][1], text(row(rv, i + 1), R.id.content_text));
            View stars = row(rv, i + 1).findViewById(R.id.ratingbar);
            // Only Work, rated 3.5, shows stars, and never on the monthly screen.
            assertEquals(type + i, i == 0 && !type.equals("type_month"), stars.getVisibility() == View.VISIBLE);
        }
        assertEquals(3.5f, ((RatingBar) row(rv, 1).findViewById(R.id.ratingbar)).getRating(), 0f);
        assertEquals(app.getString(R.string.footer_text), text(row(rv, 4), 0));
    }

    @Test
    public void everyPeriodShowsItsSortedCardsAndIsReadBackFromTheCache() throws Exception {
        for (String type : new String[]{"type_today", "type_yesterday", "type_tomorrow", "type_week", "type_month"}) {
            // The file is written for this type only, so the second assertCards, run after the
            // file is deleted, can only succeed from the preference cache.
            File file = write(storage, "horoscopes/en/" + place(type)[0] + "/1.json", CATEGORIES);
            assertCards(type);
            assertTrue(type, PreferenceManager.getDefaultSharedPreferences(app).contains(place(type)[1]));
            assertTrue(file.delete());
            assertCards(type);
        }
    }

    @Test
    public void aRecycledCardTakesTheTitleAndStarsOfItsNewItem() throws Exception {
        // The first card has an empty title and no stars, the second a title over twenty letters
        // with rating 2, and the third a short title with rating 3.
        write(storage, "horoscopes/en/" + place("type_today")[0] + "/1.json", "{\"categories\":["
                + "{\"order\":1,\"type\":\"a\",\"title\":\"\",\"text\":\"A\",\"rating\":-1},"
                + "{\"order\":2,\"type\":\"b\",\"title\":\"A title of over twenty letters\",\"text\":\"B\",\"rating\":2},"
                + "{\"order\":3,\"type\":\"c\",\"title\":\"Luck\",\"text\":\"C\",\"rating\":3}]}");
        RecyclerView rv = list(open("type_today"), 5);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(1);
        TextView title = holder.itemView.findViewById(R.id.title_text);
        // The same holder is rebound in the order 1, 3, 2, 3, so each bind must undo what the
        // previous item set: a hidden title, a smaller text size or hidden stars.
        for (int position : new int[]{1, 3, 2, 3}) {
            rv.getAdapter().onBindViewHolder(holder, position);
            // The height is left unspecified so the title's measured height shows whether it is
            // laid out at all.
            holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            assertEquals("" + position, position != 1, title.getMeasuredHeight() > 0);
            // The long title at position 2 takes the subcategory text size, and every other title
            // takes the normal title size.
            assertEquals(app.getResources().getDimension(position == 2 ? R.dimen.horo_subcategory_textSize : R.dimen.horo_title_textSize), title.getTextSize(), 0f);
            assertEquals(position != 1, holder.itemView.findViewById(R.id.ratingbar).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void cardShareDayButtonsAndTheDecansScreen() throws Exception {
        write(storage, "horoscopes/en/" + place("type_today")[0] + "/1.json", CATEGORIES);
        Activity a = open("type_today");
        RecyclerView rv = list(a, 5);
        // On the today screen, the today button is disabled.
        assertFalse(a.findViewById(R.id.buttonDailyHoroToday).isEnabled());
        row(rv, 1).findViewById(R.id.share_generic).performClick();
        // A card share is the title, a colon, a line break and the text, then a blank line, the
        // app's share text and the short store link.
        assertEquals("Work:\nW\n\n" + app.getString(R.string.share_app_content) + " " + app.getString(R.string.play_url_short),
                shared(a).getStringExtra(Intent.EXTRA_TEXT));

        a.findViewById(R.id.buttonDailyHoroYesterday).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Horoscope12TemplateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("type_yesterday", next.getStringExtra("extra_type"));
        assertEquals(1, next.getIntExtra("extra_sign", 0));
        // The day button opens a new screen for the same sign and finishes this one.
        assertTrue(a.isFinishing());

        write(storage, "horoscopes/en/" + place("decans")[0] + "/1.json", "{\"first_decan_title\":\"T1\",\"first_decan_content\":\"C1\","
                + "\"second_decan_title\":\"T2\",\"second_decan_content\":\"C2\",\"third_decan_title\":\"T3\",\"third_decan_content\":\"C3\"}");
        a.findViewById(R.id.buttonDailyDecans).performClick();
        // The decans screen is built from the intent its button started, so it gets whatever type
        // and sign that intent carries.
        Activity decans = Robolectric.buildActivity(MoreOnDecansTemplateActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        TextView date = decans.findViewById(R.id.titleDateForDecans);
        await(() -> date.getText().length() > 0);
        int[] ids = {R.id.titleForDecan1, R.id.contentForDecan1, R.id.titleForDecan2, R.id.contentForDecan2, R.id.titleForDecan3, R.id.contentForDecan3};
        String[] texts = {"T1", "C1", "T2", "C2", "T3", "C3"};
        for (int i = 0; i < 6; i++) assertEquals(texts[i], text(decans.getWindow().getDecorView(), ids[i]));
        // The decans date must equal the header of the daily list.
        assertEquals(text(row(rv, 0), R.id.dateHoroscope), date.getText().toString());
        Menu menu = shadowOf(decans).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // The share item is found by its title and invoked directly.
            if (menu.getItem(i).getTitle().toString().equals(app.getString(R.string.menu_share))) ((MenuItemImpl) menu.getItem(i)).invoke();
        }
        assertEquals(app.getString(R.string.share_horoscope_content) + app.getString(R.string.title_first_decan) + ": T1\nC1\n\n"
                + app.getString(R.string.title_second_decan) + ": T2\nC2\n\n" + app.getString(R.string.title_third_decan) + ": T3\nC3\n\n",
                shared(decans).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void missingOrBadFileEndsInTheErrorPath() throws Exception {
        // null stands for no file at all, and the second JSON is cut short so it cannot be parsed.
        for (String json : new String[]{null, "{\"categories\":[{\"order\":1}"}) {
            if (json != null) write(storage, "horoscopes/en/" + place("type_today")[0] + "/1.json", json);
            Activity a = open("type_today");
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            await(() -> !progress.isShowing());
            assertFalse(progress.isShowing());
            // Forty seconds of simulated time let any pending timeout fire, yet the error path
            // must already have ended without a timeout toast.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
            // Only one row remains, and nothing is cached for today.
            assertEquals(1, list(a, 1).getAdapter().getItemCount());
            assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(place("type_today")[1]));
            assertFalse(app.getString(R.string.notification_horoscope_timeout).equals(ShadowToast.getTextOfLatestToast()));
        }
        Activity decans = Robolectric.buildActivity(MoreOnDecansTemplateActivity.class,
                new Intent(app, MoreOnDecansTemplateActivity.class).putExtra("extra_type", "type_tomorrow")).setup().get();
        // No decans file exists for tomorrow, so after 16 seconds of simulated time the screen
        // gives up with the timeout toast and leaves its date empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(app.getString(R.string.notification_horoscope_timeout), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(decans.getWindow().getDecorView(), R.id.titleDateForDecans));
    }
}
