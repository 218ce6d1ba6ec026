package com.netease.nimlib.core.send;

/**
 * Stand-in for the NetEase IM SDK's send options (the SDK's core can't be had here).
 */
public enum SendOptions {
    FORWARD
}
