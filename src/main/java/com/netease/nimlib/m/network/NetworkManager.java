/*
 * Tracks whether a network is active and what its type name is, seeded from ConnectivityManager at
 * construction. It hands state changes to registered listeners as 1-based codes.
 */
package com.netease.nimlib.m.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络状态管理：记录当前网络，网络变化时通知监听者
 */
public final class NetworkManager {

    /**
     * 网络状态监听，state 为从 1 开始的事件序号（NetworkEvent.Type 的序号 + 1）
     */
    public interface StateListener {
        void onStateChanged(int state);
    }

    boolean available;
    String networkType;

    final ConnectivityReceiver receiver = new ConnectivityReceiver(this);
    private final List<StateListener> listeners = new ArrayList<>();

    public NetworkManager(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // With no active network, or one that is not available, networkType stays null.
        available = ni != null && ni.isAvailable();
        networkType = available ? ni.getTypeName() : null;
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void addStateListener(StateListener listener) {
        listeners.add(listener);
    }

    void notifyStateChanged(NetworkEvent.Type type) {
        // Iterating over a copy lets a listener add listeners during its callback. Example:
        // TYPE_CHANGED has ordinal 2, so listeners receive 3.
        for (StateListener listener : new ArrayList<>(listeners)) {
            listener.onStateChanged(type.ordinal() + 1);
        }
    }
}
