package com.netease.nimlib.message;

/**
 * Stand-in for the NetEase IM SDK's session key helper (the SDK can't be had here): one key for a
 * session id and its session type.
 */
public final class SessionIdUtil {

    public static String buildKey(String sessionId, int sessionType) {
        return sessionType + "|" + sessionId;
    }
}
