package com.netease.nimlib.link.service.packet;

import com.netease.nimlib.core.packet.Packet;

/**
 * Stand-in for the NetEase IM SDK's sync packet (the SDK's core can't be had here): the sync type
 * and its decoded data.
 */
public class SyncPacket extends Packet {

    public int type;
    public Object data;
}
