package com.netease.nimlib.core;

import com.netease.nimlib.core.dispatch.event.DispatchEvent;
import com.netease.nimlib.core.send.SendOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the NetEase IM SDK's sender to its other process (the SDK's core can't be had
 * here): it keeps the events and options it is handed, in order, for its caller to read.
 */
public class SendManager {

    private static final SendManager INSTANCE = new SendManager();

    public final List<DispatchEvent> sent = new ArrayList<>();
    public final List<SendOptions> options = new ArrayList<>();

    public static SendManager getInstance() {
        return INSTANCE;
    }

    public synchronized void send(DispatchEvent event, SendOptions sendOptions) {
        sent.add(event);
        options.add(sendOptions);
    }
}
