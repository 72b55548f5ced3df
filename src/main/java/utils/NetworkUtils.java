/*
 * A single static connectivity check that picks its API by SDK level. Reading network state needs
 * the ACCESS_NETWORK_STATE permission.
 */
package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when the device has an active network connection.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When there is no connectivity service, no network is reported.
        if (connectivityManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Any capabilities on the active network count, without proof of internet access. With
            // no active network the capabilities are null, giving false.
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            return capabilities != null;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Before Q, a connection that is still being set up also counts.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
