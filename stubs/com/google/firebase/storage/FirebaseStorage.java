// Stand-in for Firebase Storage: there is no bucket here; a local folder stands for the bucket
// root. The folder is the Java system property "firebase.storage.dir", or else
// <app files dir>/firebase-storage (the app context comes from the default FirebaseApp).
package com.google.firebase.storage;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    private final Context context;
    /**
     * Both limits are only stored, because reads here never retry; the SDK retries until these
     * times run out.
     */
    private long maxDownloadRetryTimeMillis = 600000;
    private long maxOperationRetryTimeMillis = 120000;

    private FirebaseStorage(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseStorage getInstance() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != context) {
            instance = new FirebaseStorage(context);
        }
        return instance;
    }

    /** A reference to "gs://<bucket>/<path>"; any other URL is refused. */
    public StorageReference getReferenceFromUrl(String url) {
        if (!url.regionMatches(true, 0, "gs://", 0, 5)) {
            throw new IllegalArgumentException("The storage Uri could not be parsed: " + url);
        }
        int slash = url.indexOf('/', 5);
        return new StorageReference(this, slash < 0 ? "" : url.substring(slash + 1));
    }

    public void setMaxDownloadRetryTimeMillis(long millis) {
        this.maxDownloadRetryTimeMillis = millis;
    }

    public void setMaxOperationRetryTimeMillis(long millis) {
        this.maxOperationRetryTimeMillis = millis;
    }

    /** The local folder that stands for the bucket root, read at each use. */
    File getRootDirectory() {
        String dir = System.getProperty("firebase.storage.dir");
        return dir != null ? new File(dir) : new File(context.getFilesDir(), "firebase-storage");
    }
}
