/*
 * Each connectivity broadcast reduces the active network to one boolean, and every registered
 * listener then gets exactly one call, wifiConnected or wifiDisonnected. Listeners are kept in an
 * insertion-ordered list without duplicates, so each one is called once per broadcast.
 */
package com.solronix.smartfinevu.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solronix.smartfinevu.common.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * On each connectivity broadcast, tells the listeners whether the phone is now on Wi-Fi.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkStateReceiver.class.getSimpleName();

    public interface NetworkStateReceiverListener {
        void wifiConnected();
        void wifiDisonnected();
    }

    private final List<NetworkStateReceiverListener> listeners = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, or no active network at all, counts as not connected, so
        // listeners hear wifiDisonnected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only a connected network of Wi-Fi type counts. An active mobile-data network also
        // reports not connected.
        boolean wifiConnected = info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        Logger.d(TAG, "Wi-Fi connected : " + wifiConnected);

        // The loop runs over a copy, so a listener can add or remove itself during its callback
        // without a ConcurrentModificationException.
        for (NetworkStateReceiverListener listener : new ArrayList<>(listeners)) {
            if (wifiConnected) {
                listener.wifiConnected();
            } else {
                listener.wifiDisonnected();
            }
        }
    }

    public void addListener(NetworkStateReceiverListener listener) {
        // A listener added twice is kept once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(NetworkStateReceiverListener listener) {
        // Removing a listener that was never added does nothing.
        listeners.remove(listener);
    }
}
