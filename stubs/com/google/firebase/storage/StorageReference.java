// Stand-in for Firebase Storage's StorageReference: getBytes reads <root>/<path> from the local
// folder that FirebaseStorage names, on a background thread, and completes the Task with the bytes
// or with a StorageException (ERROR_OBJECT_NOT_FOUND when the file is missing, ERROR_UNKNOWN with
// an IndexOutOfBoundsException cause when it is larger than the allowed size).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StorageReference {
    /**
     * Every getBytes read in this stub runs on this one daemon thread, so reads are handled one
     * after another and never keep the process alive, whereas Firebase Storage fetches the bytes
     * over the network.
     */
    private static final Executor READER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "firebase-storage-reader");
        thread.setDaemon(true);
        return thread;
    });

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public FirebaseStorage getStorage() {
        return storage;
    }

    public Task<byte[]> getBytes(final long maxDownloadSizeBytes) {
        final TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        READER.execute(() -> {
            try {
                source.setResult(read(new File(storage.getRootDirectory(), path), maxDownloadSizeBytes));
            } catch (StorageException e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    private static byte[] read(File file, long max) throws StorageException {
        if (!file.isFile()) {
            throw new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location.", null);
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                if (out.size() + n > max) {
                    throw new StorageException(StorageException.ERROR_UNKNOWN, "An unknown error occurred.",
                            new IndexOutOfBoundsException("the maximum allowed buffer size was exceeded."));
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new StorageException(StorageException.ERROR_UNKNOWN, "An unknown error occurred.", e);
        }
    }
}
