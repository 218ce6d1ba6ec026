package com.netease.nimlib.settings;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the NetEase IM SDK's per-session notify settings (the SDK can't be had here): a
 * session notifies unless switched off.
 */
public final class NotifySettings {

    private static final Set<String> switchedOff = new HashSet<>();

    public static synchronized boolean isNotifyEnabled(String sessionId) {
        return !switchedOff.contains(sessionId);
    }

    public static synchronized void setNotifyEnabled(String sessionId, boolean enabled) {
        if (enabled) {
            switchedOff.remove(sessionId);
        } else {
            switchedOff.add(sessionId);
        }
    }
}
