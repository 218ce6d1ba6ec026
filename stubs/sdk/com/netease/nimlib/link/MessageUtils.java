package com.netease.nimlib.link;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the NetEase IM SDK's sync receivers (the SDK's core can't be had here): each call
 * is kept, in order, as {method name, data} for its caller to read.
 */
public class MessageUtils {

    public static final List<Object[]> received = new ArrayList<>();

    public static synchronized void onSyncData(Object data) {
        received.add(new Object[] {"onSyncData", data});
    }

    public static synchronized void onSyncUpdate(Object data) {
        received.add(new Object[] {"onSyncUpdate", data});
    }

    public static synchronized void onSyncList(List list) {
        received.add(new Object[] {"onSyncList", list});
    }
}
