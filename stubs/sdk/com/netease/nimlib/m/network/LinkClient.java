package com.netease.nimlib.m.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the NetEase IM SDK's link to its IM server (neither can be had here): it keeps the
 * actions asked of it ("reset", "reconnect", "heartbeat <tick>"), in order, for its caller to read,
 * and runs its heartbeat task on a timer.
 */
public class LinkClient {

    /** The link's session with the server. */
    public class Session {
        public void reset() {
            actions.add("reset");
        }
    }

    public final List<String> actions = Collections.synchronizedList(new ArrayList<>());
    public final Session session = new Session();
    /** One more at each run of the heartbeat task. */
    public final AtomicInteger tickCount = new AtomicInteger();
    /** Whether the heartbeat uses the short interval; the link's caller sets it. */
    public volatile boolean shortInterval;
    private Timer timer;

    public void reconnect() {
        actions.add("reconnect");
    }

    public boolean useShortInterval() {
        return shortInterval;
    }

    public void sendHeartbeat() {
        actions.add("heartbeat " + tickCount.get());
    }

    /** Runs the heartbeat task every periodMillis on the link's timer. */
    public synchronized void startHeartbeat(long periodMillis) {
        stopHeartbeat();
        timer = new Timer("heartbeat", true);
        timer.schedule(new HeartbeatTask(this), periodMillis, periodMillis);
    }

    public synchronized void stopHeartbeat() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
