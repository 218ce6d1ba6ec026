package com.netease.nimlib.m.network;

/**
 * 网络事件到链接动作的映射：下标为事件序号，可用为 1，制式变化为 2，不可用为 3
 */
final class StateSwitchMap {

    static final int[] STATES = new int[NetworkEvent.Type.values().length];

    static {
        STATES[NetworkEvent.Type.AVAILABLE.ordinal()] = 1;
        STATES[NetworkEvent.Type.TYPE_CHANGED.ordinal()] = 2;
        STATES[NetworkEvent.Type.UNAVAILABLE.ordinal()] = 3;
    }
}
