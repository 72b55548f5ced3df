package app.parcel;

import android.os.Parcelable;

/**
 * A {@link Parcelable} that {@link ParcelUtils} can marshall to bytes, strings and intents.
 */
public interface ParcelItem extends Parcelable {
}
