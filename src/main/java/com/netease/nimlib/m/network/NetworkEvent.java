/*
 * Names the three network state changes that NetworkManager reports to listeners by ordinal.
 */
package com.netease.nimlib.m.network;

/**
 * 网络状态变化事件
 */
public final class NetworkEvent {

    public enum Type {
        AVAILABLE,
        UNAVAILABLE,
        TYPE_CHANGED
    }
}
