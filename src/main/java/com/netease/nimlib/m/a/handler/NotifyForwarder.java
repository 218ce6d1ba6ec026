/*
 * Takes decoded notify packets and drops any with a zero timestamp or that the PacketFilter for
 * the local-only flag rejects. The rest are wrapped in a DispatchEvent, which is either dispatched
 * in-process or sent with forward options.
 */
package com.netease.nimlib.m.a.handler;

import com.netease.nimlib.core.handler.PacketFilter;
import com.netease.nimlib.core.handler.PacketHandler;
import com.netease.nimlib.core.dispatch.event.DispatchEvent;
import com.netease.nimlib.core.packet.Packet;
import com.netease.nimlib.core.SendManager;
import com.netease.nimlib.core.send.SendOptions;
import com.netease.nimlib.link.DispatchManager;
import com.netease.nimlib.link.protocol.MessageHeader;
import com.netease.nimlib.m.a.packet.NotifyPacket;

/**
 * 通知转发
 *
 */

public final class NotifyForwarder extends PacketHandler {

    /**
     * Fixed at construction. It picks both the PacketFilter instance and whether events stay
     * in-process or go through SendManager.
     */
    private final boolean localOnly;

    public NotifyForwarder(boolean localOnly) {
        this.localOnly = localOnly;
    }

    @Override
    public void handle(final Packet in) {
        // The cast assumes this handler only receives NotifyPacket instances; any other packet
        // type throws ClassCastException.
        final NotifyPacket packet = (NotifyPacket) in;
        final MessageHeader header = packet.message;

        if (packet.timestamp == 0) {
            return;
        }

        if (!PacketFilter.get(localOnly).accept(header)) {
            return;
        }

        // service 7 / command 101 is not forwarded
        if (packet.timestamp > 0 && (header.service != 7 || header.command != 0x65)) {
            // A negative timestamp skips this block and creates no event. The event holds the same
            // MessageHeader reference as the packet.
            final DispatchEvent event = new DispatchEvent();
            event.timestamp = packet.timestamp;
            event.message = packet.message;
            if (localOnly) {
                DispatchManager.getInstance().dispatch(event);
            } else {
                SendManager.getInstance().send(event, SendOptions.FORWARD);
            }
        }
    }
}
