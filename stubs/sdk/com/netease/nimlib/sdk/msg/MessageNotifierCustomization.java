package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.message.IMMessageImpl;

/**
 * Stand-in for the NetEase IM SDK's notification customization (the SDK can't be had here): the
 * app may give its own content and ticker; null keeps the SDK's.
 */
public interface MessageNotifierCustomization {

    String makeNotifyContent(String nick, IMMessageImpl message);

    String makeTicker(String nick, IMMessageImpl message);
}
