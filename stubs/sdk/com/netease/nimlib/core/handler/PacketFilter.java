package com.netease.nimlib.core.handler;

import com.netease.nimlib.link.protocol.MessageHeader;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the NetEase IM SDK's packet filter (the SDK's core can't be had here): one filter
 * for local delivery and one for forwarding; each accepts a header unless told to refuse its
 * service.
 */
public class PacketFilter {

    private static final PacketFilter LOCAL = new PacketFilter();
    private static final PacketFilter REMOTE = new PacketFilter();

    private final Set<Integer> refused = new HashSet<>();

    public static PacketFilter get(boolean localOnly) {
        return localOnly ? LOCAL : REMOTE;
    }

    public synchronized void refuse(int service) {
        refused.add(service);
    }

    public synchronized void clear() {
        refused.clear();
    }

    public synchronized boolean accept(MessageHeader header) {
        return !refused.contains((int) header.service);
    }
}
