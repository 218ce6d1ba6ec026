/*
 * Turns NetworkManager state codes into session resets and reconnects on the owning LinkClient.
 */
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
        // State codes are 1-based: code n maps to the nth NetworkEvent.Type constant. Code 0, or a
        // code past the last constant, throws ArrayIndexOutOfBoundsException.
        switch (NetworkEvent.Type.values()[state - 1]) {
            // Available reconnects as is, a type change resets first, unavailable resets without
            // reconnecting.
            case AVAILABLE:
                break;
            case TYPE_CHANGED:
                owner.session.reset();
                break;
            case UNAVAILABLE:
                owner.session.reset();
                return;
            default:
                return;
        }
        // Only AVAILABLE and TYPE_CHANGED reach this call.
        owner.reconnect();
    }
}
