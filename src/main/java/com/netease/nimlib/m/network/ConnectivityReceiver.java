/*
 * Listens for connectivity broadcasts and copies the active network's availability and type name
 * into the owning NetworkManager. It notifies the manager only on a change: AVAILABLE or
 * UNAVAILABLE when availability flips, and TYPE_CHANGED when the network stays available but its
 * type name differs.
 */
package com.netease.nimlib.m.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络变化监听器
 *
 */
final class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * The owner's available and networkType fields are read and written directly here, so they
     * hold the last state this receiver saw.
     */
    final NetworkManager owner;

    ConnectivityReceiver(NetworkManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo ni;
        final String netType;

        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            ni = cm.getActiveNetworkInfo();
            // A null active network counts as unavailable, and netType is then null.
            boolean available = ni != null && ni.isAvailable();
            netType = available ? ni.getTypeName() : null;

            if (owner.available != available) { // 网络连接状态变化
                owner.available = available;
                owner.networkType = netType;
                if (available) {
                    owner.notifyStateChanged(NetworkEvent.Type.AVAILABLE);
                } else {
                    owner.notifyStateChanged(NetworkEvent.Type.UNAVAILABLE);
                }
            } else if (owner.available && !netType.equals(owner.networkType)) { // 网络制式变化
                // This branch runs only while still available, so netType is non-null. A switch
                // between two type names while connected raises TYPE_CHANGED without an
                // availability event.
                owner.networkType = netType;
                owner.notifyStateChanged(NetworkEvent.Type.TYPE_CHANGED);
            }
        }
    }
}
