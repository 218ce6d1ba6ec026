package com.netease.nimlib.sdk;

/**
 * Stand-in for the NetEase IM SDK's status bar notification settings (the SDK can't be had here).
 */
public class StatusBarNotificationConfig {

    /** The activity a tap opens; null: the app's launch activity. */
    public Class notificationEntrance;
    public boolean ring = true;
    public boolean vibrate = true;
    public String notificationSound;
    public boolean downTimeToggle = false;
    public boolean hideContent = false;
    public boolean titleOnlyShowAppName = false;
    /** 0: the app's icon. */
    public int notificationSmallIconId = 0;
    /** -1, or times not above 0: the default lights. */
    public int ledARGB = -1;
    public int ledOnMs = -1;
    public int ledOffMs = -1;
}
