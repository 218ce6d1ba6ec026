/*
 * Checks how NotifyPacket decodes, how NotifyForwarder chooses between local dispatch, forwarding
 * and dropping, and how SyncHandler routes by type, by reading the recorders the handlers write
 * to. Those recorders and the two PacketFilter instances are process-wide singletons, so setUp
 * empties all of them before each test. Notify packets are built byte by byte with notify, and
 * sync packets field by field with sync.
 */
package com.netease.nimlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.core.SendManager;
import com.netease.nimlib.core.handler.PacketFilter;
import com.netease.nimlib.core.send.SendOptions;
import com.netease.nimlib.link.DispatchManager;
import com.netease.nimlib.link.MessageUtils;
import com.netease.nimlib.link.protocol.pack.PacketReader;
import com.netease.nimlib.link.service.packet.SyncPacket;
import com.netease.nimlib.m.a.handler.NotifyForwarder;
import com.netease.nimlib.m.a.handler.SyncHandler;
import com.netease.nimlib.m.a.packet.NotifyPacket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/** NotifyPacket, NotifyForwarder and SyncHandler on the stand-ins of the SDK's core. */
@RunWith(RobolectricTestRunner.class)
public class PacketHandlerTest {

    @Before
    public void setUp() {
        // Cleared so that counts such as size() == 1 reflect only the current test.
        DispatchManager.getInstance().dispatched.clear();
        SendManager.getInstance().sent.clear();
        SendManager.getInstance().options.clear();
        MessageUtils.received.clear();
        // Without this, refusals left by an earlier test would drop packets here.
        PacketFilter.get(true).clear();
        PacketFilter.get(false).clear();
    }

    /** A notify packet as it arrives: [timestamp][service][command][body]. */
    static NotifyPacket notify(int tag, long timestamp, int service, int command, byte... body) {
        // 10 header bytes (8 for the timestamp, 1 for service, 1 for command) plus the body; a
        // 3-byte body makes 13. flip() sets the limit to what was written and rewinds the buffer
        // for decoding.
        ByteBuffer bytes = ByteBuffer.allocate(10 + body.length).putLong(timestamp)
                .put((byte) service).put((byte) command).put(body);
        bytes.flip();
        NotifyPacket packet = new NotifyPacket();
        packet.frame.tag = tag;
        packet.decode(new PacketReader(bytes));
        return packet;
    }

    @Test
    public void decodeReadsTimestampAndHeaderAndGivesThemBack() {
        ByteBuffer bytes = ByteBuffer.allocate(13).putLong(1700L).put((byte) 13).put((byte) 0x65)
                .put(new byte[] {1, 2, 3});
        bytes.flip();
        NotifyPacket packet = new NotifyPacket();
        packet.frame.tag = 2;
        // decode returns a reader whose buffer starts at the service byte, so the header and body
        // remain: 13, 0x65, 1, 2, 3.
        ByteBuffer rest = packet.decode(new PacketReader(bytes)).getBuffer();
        assertEquals(1700L, packet.timestamp);
        assertEquals(13, packet.message.service);
        assertEquals(0x65, packet.message.command);
        assertEquals(0, packet.message.channel);
        byte[] again = new byte[rest.remaining()];
        rest.get(again);
        assertArrayEquals(new byte[] {13, 0x65, 1, 2, 3}, again);

        // Tag 2 above decodes to channel 0; tag 5 decodes to channel 1.
        assertEquals(1, notify(5, 1, 4, 1).message.channel);
    }

    @Test
    public void forwarderDispatchesLocallyOrSendsOn() {
        NotifyPacket packet = notify(0, 42L, 4, 1);
        new NotifyForwarder(true).handle(packet);
        assertEquals(1, DispatchManager.getInstance().dispatched.size());
        assertEquals(42L, DispatchManager.getInstance().dispatched.get(0).timestamp);
        assertEquals(packet.message, DispatchManager.getInstance().dispatched.get(0).message);
        assertTrue(SendManager.getInstance().sent.isEmpty());

        // The same packet is sent on with FORWARD, and the local dispatch count stays at 1.
        new NotifyForwarder(false).handle(packet);
        assertEquals(1, SendManager.getInstance().sent.size());
        assertEquals(SendOptions.FORWARD, SendManager.getInstance().options.get(0));
        assertEquals(1, DispatchManager.getInstance().dispatched.size());
    }

    @Test
    public void forwarderDropsZeroNegativeRefusedAndService7Command101() {
        new NotifyForwarder(true).handle(notify(0, 0L, 4, 1));
        new NotifyForwarder(true).handle(notify(0, -5L, 4, 1));
        new NotifyForwarder(true).handle(notify(0, 9L, 7, 101));
        new NotifyForwarder(false).handle(notify(0, 9L, 7, 101));
        // Refusing service 4 on the local filter drops the 4/1 packet for the dispatching
        // forwarder.
        PacketFilter.get(true).refuse(4);
        new NotifyForwarder(true).handle(notify(0, 9L, 4, 1));
        assertTrue(DispatchManager.getInstance().dispatched.isEmpty());
        assertTrue(SendManager.getInstance().sent.isEmpty());

        // The refusal is the local filter's only; service 7 with another command goes on.
        new NotifyForwarder(false).handle(notify(0, 9L, 4, 1));
        new NotifyForwarder(false).handle(notify(0, 9L, 7, 100));
        assertEquals(2, SendManager.getInstance().sent.size());
    }

    static SyncPacket sync(int type, Object data, int resCode) {
        SyncPacket packet = new SyncPacket();
        packet.type = type;
        packet.data = data;
        // 200 is the result code used for routed packets in these tests; 408 is dropped.
        packet.frame.resCode = resCode;
        return packet;
    }

    @Test
    public void syncHandlerRoutesByType() {
        List<String> list = Arrays.asList("a", "b");
        new SyncHandler().handle(sync(1, "data", 200));
        new SyncHandler().handle(sync(2, "update", 200));
        new SyncHandler().handle(sync(3, list, 200));
        assertEquals(3, MessageUtils.received.size());
        assertArrayEquals(new Object[] {"onSyncData", "data"}, MessageUtils.received.get(0));
        assertArrayEquals(new Object[] {"onSyncUpdate", "update"}, MessageUtils.received.get(1));
        assertArrayEquals(new Object[] {"onSyncList", list}, MessageUtils.received.get(2));
    }

    @Test
    public void syncHandlerDropsFailedAndUnknown() {
        // Both a failing result code and the unrouted type 4 are ignored.
        new SyncHandler().handle(sync(1, "data", 408));
        new SyncHandler().handle(sync(4, "data", 200));
        assertTrue(MessageUtils.received.isEmpty());
    }
}
