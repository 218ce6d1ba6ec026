/*
 * Clears the message status-bar notification when a status event of type 1 arrives.
 */
package com.netease.nimlib.notification;

/**
 * 状态栏通知触发
 */
public final class NotificationTrigger {

    /**
     * 事件响应，类型为1时清除消息通知
     *
     * @param event 事件
     */
    public static final void onEvent(StatusEvent event) {
        if (event.type == 1) {
            StatusBarNotifier.cancelNotification();
        }
    }
}
