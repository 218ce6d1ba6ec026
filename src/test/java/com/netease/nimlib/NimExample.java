/*
 * Runs the packet handlers, network listeners, heartbeat and status-bar notifier one after another
 * in a single Robolectric test and prints what each one produces. The only assertion is the
 * timeout inside Wait.until. Each section feeds in inputs and lets the code react. It then prints
 * the shared recorders (dispatched and sent events, MessageUtils.received, LinkClient.actions) or
 * asks the notification manager's shadow what was posted.
 */
package com.netease.nimlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.drarodor.cloud2.Wait;
import com.netease.nimlib.core.SendManager;
import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.notification.NotificationTrigger;
import com.netease.nimlib.notification.StatusBarNotifier;
import com.netease.nimlib.notification.StatusEvent;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.core.dispatch.event.DispatchEvent;
import com.netease.nimlib.link.DispatchManager;
import com.netease.nimlib.link.MessageUtils;
import com.netease.nimlib.link.protocol.pack.PacketReader;
import com.netease.nimlib.link.service.packet.SyncPacket;
import com.netease.nimlib.m.a.handler.NotifyForwarder;
import com.netease.nimlib.m.a.handler.SyncHandler;
import com.netease.nimlib.m.a.packet.NotifyPacket;
import com.netease.nimlib.m.network.LinkClient;
import com.netease.nimlib.m.network.NetworkListenerTest;
import com.netease.nimlib.m.network.NetworkManager;
import com.netease.nimlib.m.network.NetworkStateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The example: mvn -q test -Dtest=NimExample. Does the SDK core's part for the in-build NetEase
 * handlers (packets, network changes, messages to notify) and prints what comes out.
 */
@RunWith(RobolectricTestRunner.class)
public class NimExample {

    @Test
    public void run() throws InterruptedException {
        // Log output goes to stdout only while the packet handlers run, and is turned off
        // afterwards.
        ShadowLog.stream = System.out;
        packetHandlers();
        ShadowLog.stream = null;
        networkListeners();
        heartbeat();
        statusBarNotifications();
    }

    private static void heartbeat() throws InterruptedException {
        System.out.println("== heartbeat");
        LinkClient link = new LinkClient();
        // In HeartbeatTaskTest, heartbeats fall on ticks 1, 2, 4, 8, 16, 32, 64 and then 191.
        // Waiting until the count passes 191 therefore means all eight appear in the printed list.
        link.startHeartbeat(5);
        Wait.until(() -> link.tickCount.get() > 191);
        link.stopHeartbeat();
        // Strips the "heartbeat " prefix so only tick numbers print. The final count can be a
        // little past 191, because ticks continue until stopHeartbeat returns.
        System.out.println("heartbeats at ticks: " + String.join(", ", link.actions).replace("heartbeat ", "")
                + " (stopped at tick " + link.tickCount.get() + ")");
    }

    private static void statusBarNotifications() {
        System.out.println("== status bar notifications");
        Application app = RuntimeEnvironment.getApplication();
        SDKOptions options = new SDKOptions();
        options.statusBarNotificationConfig = new StatusBarNotificationConfig();
        // The core is initialised with a status-bar notification config and account "me" before
        // the database and notifier are used.
        NimCore.init(app, options, "me");
        // Gives the team message t100 a team row to look up, with a name and mute 0.
        DatabaseManager.getInstance().getDatabase().execSQL("INSERT INTO team (id, name, mute) VALUES (?, ?, ?)",
                new Object[] {"t100", "心内科值班群", 0});
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One P2P text message and one team image with empty content, each paired by index with
        // the sender name passed to the notifier.
        IMMessageImpl[] messages = {
                new IMMessageImpl("zhang", SessionTypeEnum.P2P, "zhang", MsgTypeEnum.text, "明天上午门诊", 1L),
                new IMMessageImpl("t100", SessionTypeEnum.Team, "li", MsgTypeEnum.image, "", 2L)};
        String[] senders = {"张医生", "李护士"};
        for (int i = 0; i < messages.length; i++) {
            StatusBarNotifier.getInstance().notifyMessage(messages[i], senders[i], 1);
            print(manager);
            // Prints once after the message and again after a LOGOUT event, showing whether logout
            // removes the notification.
            NotificationTrigger.onEvent(StatusEvent.LOGOUT);
            print(manager);
        }
    }

    private static void print(NotificationManager manager) {
        // Looks up what was posted under the message event's notify id; when nothing is found it
        // prints a placeholder.
        Notification notification = shadowOf(manager).getNotification(StatusEvent.MESSAGE.notifyId, 0);
        System.out.println(notification == null ? "  (no notification)"
                : "  " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void networkListeners() {
        System.out.println("== network listeners");
        Application app = RuntimeEnvironment.getApplication();
        // Wi-Fi is made active before NetworkManager is built so it starts from a known type, as
        // NetworkListenerTest.setUp does.
        NetworkListenerTest.network(ConnectivityManager.TYPE_WIFI);
        LinkClient link = new LinkClient();
        new NetworkManager(app).addStateListener(new NetworkStateListener(link));
        // No network, mobile, mobile again, then Wi-Fi. The repeated mobile step shows what a
        // broadcast with an unchanged state produces.
        int[] networks = {-1, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI};
        for (int network : networks) {
            NetworkListenerTest.network(network);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The receiver runs on the main looper, so the looper is drained before the actions
            // are read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println((network < 0 ? "no network" : network == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile")
                    + " -> link " + link.actions);
            // Cleared so that each printed line shows only that step's actions.
            link.actions.clear();
        }
    }

    private static void packetHandlers() {
        System.out.println("== packet handlers");
        // A valid packet, one with timestamp 0, and one with service 7 command 101.
        // PacketHandlerTest expects the last two to be dropped, so only the first should be
        // dispatched and forwarded.
        long[] timestamps = {1734307200000L, 0L, 1734307200001L};
        int[][] headers = {{4, 1}, {4, 2}, {7, 101}};
        for (int i = 0; i < timestamps.length; i++) {
            // 12 bytes: 8 for the timestamp, one each for service and command, and 2 of body.
            ByteBuffer bytes = ByteBuffer.allocate(12).putLong(timestamps[i])
                    .put((byte) headers[i][0]).put((byte) headers[i][1]).put(new byte[] {0x0a, 0x0b});
            bytes.flip();
            NotifyPacket packet = new NotifyPacket();
            packet.frame.tag = i == 0 ? 2 : 1;
            packet.decode(new PacketReader(bytes));
            // Packets 0 and 2 go through a local-dispatch forwarder and packet 1 through a
            // forwarding one; every packet then also goes through a forwarding one.
            new NotifyForwarder(i % 2 == 0).handle(packet);
            new NotifyForwarder(false).handle(packet);
        }
        for (DispatchEvent event : DispatchManager.getInstance().dispatched) {
            System.out.println("dispatched in-process: " + event.timestamp + " " + event.message);
        }
        for (DispatchEvent event : SendManager.getInstance().sent) {
            System.out.println("forwarded: " + event.timestamp + " " + event.message);
        }
        // PacketHandlerTest routes types 1 to 3 to onSyncData, onSyncUpdate and onSyncList; type 5
        // is outside those three.
        Object[][] syncs = {{1, "roaming messages"}, {2, "team update"}, {3, Arrays.asList("s1", "s2")}, {5, "?"}};
        for (Object[] sync : syncs) {
            SyncPacket packet = new SyncPacket();
            packet.type = (Integer) sync[0];
            packet.data = sync[1];
            new SyncHandler().handle(packet);
        }
        // Each recorded call is [method name, data].
        for (Object[] call : MessageUtils.received) {
            System.out.println("sync: " + call[0] + "(" + call[1] + ")");
        }
    }
}
