package com.netease.nimlib.m.network;

/**
 * 网络状态监听器
 *
 */
public final class NetworkStateListener implements NetworkManager.StateListener {

    final LinkClient owner;

    public NetworkStateListener(LinkClient owner) {
        this.owner = owner;
    }

    @Override
    public void onStateChanged(int state) {
        // State is 1-based; a state of 0 would index out of range.
        switch (StateSwitchMap.STATES[state - 1]) {
            // Case 1 reconnects as is, case 2 resets first, case 3 resets without reconnecting.
            case 1:
                break;
            case 2:
                owner.session.reset();
                break;
            case 3:
                owner.session.reset();
                return;
            default:
                return;
        }
        owner.reconnect();
    }
}
