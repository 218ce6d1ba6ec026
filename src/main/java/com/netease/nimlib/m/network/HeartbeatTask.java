/*
 * Timer task that counts ticks on the owning LinkClient and sends heartbeats on a back-off
 * schedule.
 */
package com.netease.nimlib.m.network;

import java.util.TimerTask;

/**
 * 心跳任务
 *
 */
final class HeartbeatTask extends TimerTask {

    final LinkClient owner;

    HeartbeatTask(LinkClient owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        final int times = owner.tickCount.incrementAndGet();

        final int heartbeat = owner.useShortInterval() ? 16 : 64;

        boolean shouldSend;

        // Counts of zero or below, such as after int overflow, never send.
        if (times <= 0) {
            shouldSend = false;
        } else if (times < heartbeat << 1) { // first rounds: only on powers of two
            // With heartbeat 16, ticks 1, 2, 4, 8 and 16 send. From tick 32 on, it sends whenever
            // times % 16 is 15, so at 47, 63, 79 and so on.
            shouldSend = (times - 1 & times) == 0;
        } else {
            shouldSend = times % heartbeat == heartbeat - 1;
        }

        if (shouldSend) {
            owner.sendHeartbeat();
        }
    }
}
