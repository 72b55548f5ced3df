/*
 * Round-trips a small Parcelable through each ParcelUtils path: raw bytes, an encoded string and
 * an Intent extra. Every path reads the object back with Note.CREATOR. Note writes its text and
 * then its stars, and the creator reads them in the same order. Swapping the order on either side
 * would misread the parcel.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelUtilsTest {

    /**
     * Implements ParcelItem, the type that ParcelUtils accepts in toBytes, toEncodedString and
     * putInIntent.
     */
    static final class Note implements ParcelItem {
        final String text;
        final int stars;

        Note(String text, int stars) {
            this.text = text;
            this.stars = stars;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
            dest.writeInt(stars);
        }

        static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
            @Override
            public Note createFromParcel(Parcel in) {
                // Java evaluates arguments left to right, so readString runs before readInt,
                // matching the write order.
                return new Note(in.readString(), in.readInt());
            }

            @Override
            public Note[] newArray(int size) {
                return new Note[size];
            }
        };
    }

    private static void assertNote(String text, int stars, Note note) {
        assertEquals(text, note.text);
        assertEquals(stars, note.stars);
    }

    @Test
    public void bytesRoundTrip() {
        byte[] bytes = ParcelUtils.toBytes(new Note("Leo", 4));
        assertNote("Leo", 4, ParcelUtils.fromBytes(bytes, Note.CREATOR));
    }

    @Test
    public void encodedStringRoundTrip() {
        // The accented character checks that non-ASCII text survives the string encoding.
        String encoded = ParcelUtils.toEncodedString(new Note("Vierge \u00e9toile", 5));
        assertNote("Vierge \u00e9toile", 5, ParcelUtils.fromEncodedString(encoded, Note.CREATOR));
    }

    @Test
    public void intentExtraRoundTrip() {
        Intent intent = new Intent();
        ParcelUtils.putInIntent(new Note("Aries", 2), intent, "note");
        assertNote("Aries", 2, ParcelUtils.fromIntent(intent, "note", Note.CREATOR));
    }

    @Test
    public void missingIntentExtraGivesNull() {
        // An intent without the key yields null instead of throwing.
        assertNull(ParcelUtils.fromIntent(new Intent(), "note", Note.CREATOR));
    }
}
