package app.parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.codec.Base64Codec;
import app.common.Preconditions;

/**
 *  Utils to get/put {@link ParcelItem} objects in {@link android.content.Intent}s or encode them
 *  as strings
 */
public final class ParcelUtils {

    /**
     * Unmarshalls an object of type {@code T} from the given byte array, using the given creator.
     */
    public static <T extends ParcelItem> T fromBytes(byte[] bytes, Parcelable.Creator<T> creator) {
        Preconditions.checkNotNull(creator);
        Parcel parcel = Parcel.obtain();
        // Only creator is checked. Bytes must be non-null, since bytes.length is read here.
        parcel.unmarshall(bytes, 0, bytes.length);
        // Rewind before reading: unmarshall leaves the read position at the end of the data, so
        // createFromParcel would read nothing.
        parcel.setDataPosition(0);
        T unmarshalledObject = creator.createFromParcel(parcel);
        parcel.recycle();
        return unmarshalledObject;
    }

    /**
     * Extracts the {@link ParcelItem} extras stored in an intent with the given name and returns
     * the {@link ParcelItem} extras as a object, using the given creator, or null if the extra is missing.
     */
    @SuppressWarnings("WeakerAccess")
    public static <T extends ParcelItem> T fromIntent(Intent intent, String name, Parcelable.Creator<T> creator) {
        byte[] data = intent.getByteArrayExtra(name);
        // A missing extra gives null instead of an exception. A present but empty array still goes
        // through fromBytes.
        if (data == null)
            return null;

        return fromBytes(data, creator);
    }


    /**
     * Unmarshalls an object of type {@code T} from an encoded string, using the given creator
     */
    public static <T extends ParcelItem> T fromEncodedString(String base64, Parcelable.Creator<T> creator) {
        byte[] data = Base64Codec.decode(base64);
        return fromBytes(data, creator);
    }


    /**
     * Marshalls an object into a byte array and returns it
     */
    public static <T extends ParcelItem> byte[] toBytes(T parcel) {
        Parcel p = Parcel.obtain();
        // Flags 0 asks for a plain write. The resulting bytes can only be read back by fromBytes
        // with the creator that matches this writeToParcel.
        parcel.writeToParcel(p, 0);
        byte[] bytes = p.marshall();
        p.recycle();
        return bytes;
    }


    /**
     * Puts a {@link ParcelItem} into an {@link Intent} as {@code name} byte array extra
     */
    public static <T extends ParcelItem> void putInIntent(T parcel, Intent intent, String name) {
        intent.putExtra(name, toBytes(parcel));
    }

    /**
     * Marshalls this parcel into a byte array, then encodes it into a string
     */
    public static <T extends ParcelItem> String toEncodedString(T parcel) {
        byte[] data = toBytes(parcel);
        return Base64Codec.encode(data);
    }
}
