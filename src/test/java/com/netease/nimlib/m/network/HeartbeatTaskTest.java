package com.netease.nimlib.m.network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** HeartbeatTask run tick by tick: which ticks send a heartbeat. */
public class HeartbeatTaskTest {

    private static List<String> beats(LinkClient link, int ticks) {
        HeartbeatTask task = new HeartbeatTask(link);
        for (int i = 0; i < ticks; i++) {
            task.run();
        }
        return new ArrayList<>(link.actions);
    }

    private static List<String> heartbeats(int... ticks) {
        List<String> expected = new ArrayList<>();
        for (int tick : ticks) {
            expected.add("heartbeat " + tick);
        }
        return expected;
    }

    @Test
    public void powersOfTwoThenOncePerPeriod() {
        assertEquals(heartbeats(1, 2, 4, 8, 16, 32, 64, 191, 255, 319), beats(new LinkClient(), 320));

        LinkClient shortLink = new LinkClient();
        shortLink.shortInterval = true;
        assertEquals(heartbeats(1, 2, 4, 8, 16, 47, 63, 79, 95), beats(shortLink, 100));
    }

    @Test
    public void noHeartbeatOnceTheCounterHasWrapped() {
        LinkClient link = new LinkClient();
        link.tickCount.set(Integer.MAX_VALUE - 1);
        // The int maximum is still a tick of the period (2^31 - 1 = 63 mod 64); the ticks past it are not.
        assertEquals(heartbeats(Integer.MAX_VALUE), beats(link, 200));
    }
}
