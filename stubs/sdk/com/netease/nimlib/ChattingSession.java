package com.netease.nimlib;

/**
 * Stand-in for the NetEase IM SDK's record of the chat UI (the SDK can't be had here): whether the
 * chat UI is in the foreground and the key of the session being chatted in ("" for none, "all" for
 * every session).
 */
public final class ChattingSession {

    private static boolean foreground;
    private static String chattingSessionId = "";

    public static void setForeground(boolean isForeground) {
        foreground = isForeground;
    }

    public static boolean isForeground() {
        return foreground;
    }

    /** Set by the chat UI as it opens and closes a session (a key of SessionIdUtil.buildKey). */
    public static void setChattingSessionId(String sessionKey) {
        chattingSessionId = sessionKey == null ? "" : sessionKey;
    }

    public static String getChattingSessionId() {
        return chattingSessionId;
    }
}
