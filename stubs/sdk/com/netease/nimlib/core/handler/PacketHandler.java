package com.netease.nimlib.core.handler;

import com.netease.nimlib.core.packet.Packet;

/**
 * Stand-in for the NetEase IM SDK's packet handler base (the SDK's core can't be had here): the
 * core hands each decoded packet to its handler.
 */
public abstract class PacketHandler {

    public abstract void handle(Packet packet);
}
