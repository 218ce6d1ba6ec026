package com.netease.nimlib.link;

import com.netease.nimlib.core.dispatch.event.DispatchEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the NetEase IM SDK's in-process dispatcher (the SDK's core can't be had here): it
 * keeps the events it is handed, in order, for its caller to read.
 */
public class DispatchManager {

    private static final DispatchManager INSTANCE = new DispatchManager();

    public final List<DispatchEvent> dispatched = new ArrayList<>();

    public static DispatchManager getInstance() {
        return INSTANCE;
    }

    public synchronized void dispatch(DispatchEvent event) {
        dispatched.add(event);
    }
}
