/*
 * A broadcast receiver that, on every intent it receives, asks NetworkMonitor for the current
 * state and passes it to its single listener. It does not read the intent's contents.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each connectivity change, as NetworkMonitor sees it, to the listener.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {

    public interface Listener {
        void onConnectivityChanged(boolean isConnected);
    }

    public Listener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // NetworkMonitor.init must have run first, since isConnected uses the ConnectivityManager
        // that init stores.
        boolean isConnected = NetworkMonitor.get().isConnected();
        if (listener != null) listener.onConnectivityChanged(isConnected);
    }
}
