package com.netease.nimlib.sdk.msg.model;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for the NetEase IM SDK's member push option of a team message (the SDK can't be had
 * here): forced push, to the accounts listed or, with no list, to everyone.
 */
public class MemberPushOption implements Serializable {

    private final boolean forcePush;
    private final List<String> forcePushList;

    public MemberPushOption(boolean forcePush, List<String> forcePushList) {
        this.forcePush = forcePush;
        this.forcePushList = forcePushList;
    }

    public boolean isForcePush() {
        return forcePush;
    }

    public List<String> getForcePushList() {
        return forcePushList;
    }
}
