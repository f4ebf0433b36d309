/*
 * A singleton, created eagerly, around the application's ConnectivityManager. init must be called
 * with the Application before isConnected. isConnected reports true only for an active network
 * that is connected.
 */
package network;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The one holder of the application's ConnectivityManager.
 */
public final class NetworkMonitor {

    private static final NetworkMonitor instance = new NetworkMonitor();

    /**
     * Stays null until init is called.
     */
    private ConnectivityManager connectivityManager;

    public static NetworkMonitor get() {
        return instance;
    }

    public void init(Application application) {
        connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null, so the result is false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
