package com.netease.nimlib.link.protocol.pack;

import java.nio.ByteBuffer;

/**
 * Stand-in for the NetEase IM SDK's packet reader (the SDK's core can't be had here): big-endian
 * reads from a buffer.
 */
public class PacketReader {

    private final ByteBuffer buffer;

    public PacketReader(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public byte readByte() {
        return buffer.get();
    }

    public long readLong() {
        return buffer.getLong();
    }

    /** The bytes not read yet. */
    public ByteBuffer getBuffer() {
        return buffer.slice();
    }
}
