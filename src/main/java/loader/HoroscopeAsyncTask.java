/*
 * execute reads the sign and day type from the intent and reloads AppPreferences for the language.
 * It then builds the Storage URL and starts an asynchronous getBytes. On success, the listener
 * runs parse and sends the result through LocalBroadcastManager. The call returns before any data
 * arrives, and each call is an independent download, so callers wait for ACTION_DECAN_DATA.
 */
package loader;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvizo.discovery.aries.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;

import app.common.ContextUtils;
import app.horoscope2.HoroscopeMenu;
import preferences.AppPreferences;

/**
 * Loads the three decans of one sign for yesterday, today or tomorrow from Cloud Storage, beside
 * the daily horoscopes ({@code <lang>/decans/<year>/<month>/<day>/<sign>.json}), and sends them as
 * the local broadcast {@code horoscope_decan_data}. The document holds the six strings
 * {@code first_decan_title}, {@code first_decan_content}, {@code second_...}, {@code third_...};
 * each goes out as the extra {@code horoscope_datasign_n<sign>_<key>}. When the download or the
 * document fails, nothing is sent, and the screen's timeout reports it.
 */
public class HoroscopeAsyncTask {
    public static final String ACTION_DECAN_DATA = "horoscope_decan_data";
    private static final String[] KEYS = {
            "first_decan_title", "first_decan_content",
            "second_decan_title", "second_decan_content",
            "third_decan_title", "third_decan_content"
    };
    /**
     * This is 1024 × 1024 bytes. A larger document fails the download and only reaches the failure
     * log.
     */
    private static final long MAX_DOWNLOAD_BYTES = 1048576;

    private final Context context;

    public HoroscopeAsyncTask(Context context) {
        // The application context is kept because the Storage listeners use it after execute
        // returns.
        this.context = ContextUtils.resolve(context);
    }

    /**
     * Starts the download for the {@code extra_type} and {@code extra_sign} of the intent; the
     * result arrives later as a broadcast.
     */
    public void execute(Intent intent) {
        final String type = intent.getStringExtra("extra_type");
        // A missing extra_sign means sign 1. A missing extra_type matches neither shift, so today
        // is used.
        final int sign = intent.getIntExtra("extra_sign", 1);

        AppPreferences appPreferences = AppPreferences.getInstance(context);
        // load re-reads the stored language, because getInstance alone keeps the fields from its
        // first call.
        appPreferences.load(context);

        // Same day shift as the daily horoscope
        Calendar calendar = Calendar.getInstance(Locale.FRANCE);
        if ("type_yesterday".equalsIgnoreCase(type))
            calendar.add(Calendar.DATE, -1);
        else if ("type_tomorrow".equalsIgnoreCase(type))
            calendar.add(Calendar.DATE, +1);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, and the parts are not zero-padded, so 5 March gives
        // .../3/5/. Adding a day to 31 December rolls over to 1/1 of the next year.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // This runs before the try below, so a code that is not numeric throws to the caller.
        int signNumber = Integer.parseInt(HoroscopeMenu.getMonthCode(sign));

        final String url = context.getString(R.string.firebase_storage_url)
                + "/" + context.getString(R.string.custom_horoscope_firebase_storage_folder)
                + "/" + appPreferences.language + "/decans/" + year + "/" + month + "/" + day + "/" + signNumber + ".json";

        // Runtime errors from getInstance or getReferenceFromUrl, such as a URL it rejects, are
        // logged here instead of thrown.
        try {
            StorageReference reference = FirebaseStorage.getInstance().getReferenceFromUrl(url);
            reference.getBytes(MAX_DOWNLOAD_BYTES).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {
                    Intent decans = parse(bytes, sign, url);
                    if (decans != null) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(decans);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.w("HoroscopeAsyncTask", "Decans download failed: " + url, e);
                }
            });
        } catch (RuntimeException e) {
            Log.w("HoroscopeAsyncTask", "Decans download not started: " + url, e);
        }
    }

    private static Intent parse(byte[] bytes, int sign, String url) {
        Intent decans = new Intent(ACTION_DECAN_DATA);
        try {
            JSONObject document = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            for (String key : KEYS) {
                // Extra names use the intent's sign, not signNumber: sign 3 gives
                // horoscope_datasign_n3_first_decan_title. getString throws for a missing key, so
                // one missing key drops the whole document.
                decans.putExtra("horoscope_datasign_n" + sign + "_" + key, document.getString(key));
            }
        } catch (JSONException e) {
            Log.w("HoroscopeAsyncTask", "Bad decans document: " + url, e);
            return null;
        }
        return decans;
    }
}
