package com.netease.nimlib.link.protocol;

import com.netease.nimlib.link.protocol.pack.PacketReader;

/**
 * Stand-in for the NetEase IM SDK's message header (the SDK's core can't be had here): service
 * and command, one byte each on the wire, and the channel that the receiver sets.
 */
public class MessageHeader {

    public short service;
    public short command;
    public short channel;

    public void read(PacketReader reader) {
        service = (short) (reader.readByte() & 0xff);
        command = (short) (reader.readByte() & 0xff);
    }

    @Override
    public String toString() {
        return "service=" + service + ", command=" + command + ", channel=" + channel;
    }
}
