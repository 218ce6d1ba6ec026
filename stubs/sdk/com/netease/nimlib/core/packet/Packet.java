package com.netease.nimlib.core.packet;

import com.netease.nimlib.link.protocol.pack.PacketReader;

/**
 * Stand-in for the NetEase IM SDK's packet base class (the SDK's core can't be had here): a packet
 * with the frame, the link header it came in, whose response code tells success.
 */
public abstract class Packet {

    /** The link header of a packet: its tag and its response code. */
    public static class Frame {
        public int tag;
        public int resCode = RES_SUCCESS;
    }

    public static final int RES_SUCCESS = 200;

    public Frame frame = new Frame();

    public boolean isSuccess() {
        return frame.resCode == RES_SUCCESS;
    }

    /** Reads the packet's body; the base packet has none and leaves the reader as it is. */
    public PacketReader decode(PacketReader reader) {
        return reader;
    }
}
