/*
 * Decodes a notify frame by reading a leading timestamp and then a message header. It then packs
 * that header back in front of the reader's buffer, so the returned reader can parse the inner
 * message as a new packet.
 */
package com.netease.nimlib.m.a.packet;

import com.netease.nimlib.core.packet.Packet;
import com.netease.nimlib.core.packet.PacketInfo;
import com.netease.nimlib.link.protocol.MessageHeader;
import com.netease.nimlib.link.protocol.pack.MessageBuilder;
import com.netease.nimlib.link.protocol.pack.PacketReader;
import com.netease.nimlib.log.LogUtil;

/**
 * 通知
 *
 */

@PacketInfo(cmd = 4, sids = {"1", "2", "10", "11"})
public class NotifyPacket extends Packet {

	public MessageHeader message;

	public long timestamp;

	@Override
	public final PacketReader decode(PacketReader reader) {
		timestamp = reader.readLong();
		message = new MessageHeader();
		message.read(reader);
		// Frames tagged 2 get channel 0; every other tag gets channel 1.
		message.channel = (short) (this.frame.tag == 2 ? 0 : 1);
		if (message.service == 13) {
			LogUtil.log("room_packet", "packet in notify: " + message);
		} else {
			LogUtil.log("core_packet", "packet in notify: " + message);
		}
		// Writing the header back ahead of the payload gives later decoding a complete
		// header-plus-body message.
		final MessageBuilder builder = new MessageBuilder();
		builder.putHeader(message);
		builder.putBuffer(reader.getBuffer());
		return new PacketReader(builder.build());
	}
}
