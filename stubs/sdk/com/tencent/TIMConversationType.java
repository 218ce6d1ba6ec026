package com.tencent;

/**
 * Stand-in for Tencent IM's conversation type (the Tencent IM SDK can't be had here): only the
 * constant that the app uses.
 */
public enum TIMConversationType {
    /** 单聊 */
    C2C
}
