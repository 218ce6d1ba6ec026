/*
 * Pairs each status bar event with an int type and an optional notification tag; LOGOUT carries a
 * null tag.
 */
package com.netease.nimlib.notification;

/**
 * 状态栏通知相关事件。type 为 1 的事件清除消息通知。
 */
public enum StatusEvent {

    /**
     * 消息通知，notifyId 为通知的 tag
     */
    MESSAGE(0, "com.netease.nim.notification.MESSAGE"),
    /**
     * 退出登录，清除消息通知
     */
    LOGOUT(1, null);

    public final int type;
    public final String notifyId;

    StatusEvent(int type, String notifyId) {
        this.type = type;
        this.notifyId = notifyId;
    }
}
