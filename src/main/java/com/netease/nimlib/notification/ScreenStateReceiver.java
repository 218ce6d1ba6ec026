/*
 * Broadcast receiver bound to one StatusBarNotifier: screen-off marks the chat session as not in
 * the foreground, and unlocking asks the notifier to clear the current chat session's
 * notification. Other actions are ignored.
 */
package com.netease.nimlib.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.nimlib.ChattingSession;

/**
 * 屏幕状态监听：灭屏时聊天界面不在前台；解锁后回到前台，并清除当前聊天会话的通知
 */
final class ScreenStateReceiver extends BroadcastReceiver {

    private final StatusBarNotifier notifier;

    ScreenStateReceiver(StatusBarNotifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            ChattingSession.setForeground(false);
        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            StatusBarNotifier.clearChattingSessionNotification(notifier);
        }
    }
}
