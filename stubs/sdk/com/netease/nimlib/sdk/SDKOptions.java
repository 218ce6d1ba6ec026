package com.netease.nimlib.sdk;

import com.netease.nimlib.sdk.msg.MessageNotifierCustomization;
import com.netease.nimlib.sdk.uinfo.UserInfoProvider;

/**
 * Stand-in for the NetEase IM SDK's options (the SDK can't be had here): the members that the
 * status bar notifier reads.
 */
public class SDKOptions {

    /** null: no status bar notifications. */
    public StatusBarNotificationConfig statusBarNotificationConfig;
    public UserInfoProvider userInfoProvider;
    public MessageNotifierCustomization messageNotifierCustomization;
    public boolean notificationEnabled = true;
    /** null: NimStrings.DEFAULT. */
    public NimStrings strings;
}
