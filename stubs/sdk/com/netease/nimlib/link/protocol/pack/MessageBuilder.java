package com.netease.nimlib.link.protocol.pack;

import com.netease.nimlib.link.protocol.MessageHeader;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Stand-in for the NetEase IM SDK's message builder (the SDK's core can't be had here): writes a
 * header as MessageHeader.read reads it, then raw bytes.
 */
public class MessageBuilder {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public MessageBuilder putHeader(MessageHeader header) {
        out.write(header.service);
        out.write(header.command);
        return this;
    }

    public MessageBuilder putBuffer(ByteBuffer buffer) {
        ByteBuffer copy = buffer.duplicate();
        while (copy.hasRemaining()) {
            out.write(copy.get());
        }
        return this;
    }

    public ByteBuffer build() {
        return ByteBuffer.wrap(out.toByteArray());
    }
}
