/*
 * Routes successful sync packets to MessageUtils by type code: 1 for data, 2 for updates, 3 for a
 * list.
 */
package com.netease.nimlib.m.a.handler;

import com.netease.nimlib.core.handler.PacketHandler;
import com.netease.nimlib.core.packet.Packet;
import com.netease.nimlib.link.MessageUtils;
import com.netease.nimlib.link.service.packet.SyncPacket;

import java.util.List;

/**
 * 数据同步处理器
 *
 */

public final class SyncHandler extends PacketHandler {

    @Override
    public void handle(final Packet in) {
        if (!in.isSuccess()) {
            return;
        }
        final SyncPacket packet = (SyncPacket) in;
        // Types other than 1, 2 and 3 are ignored. Type 3 casts data to a raw List, so any other
        // object throws ClassCastException.
        switch (packet.type) {
            case 1:
                MessageUtils.onSyncData(packet.data);
                break;
            case 2:
                MessageUtils.onSyncUpdate(packet.data);
                break;
            case 3:
                MessageUtils.onSyncList((List) packet.data);
                break;
        }
    }
}
