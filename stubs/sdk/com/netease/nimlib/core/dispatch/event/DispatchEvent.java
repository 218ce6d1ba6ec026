package com.netease.nimlib.core.dispatch.event;

import com.netease.nimlib.link.protocol.MessageHeader;

/**
 * Stand-in for the NetEase IM SDK's dispatch event (the SDK's core can't be had here).
 */
public class DispatchEvent {

    public long timestamp;
    public MessageHeader message;
}
