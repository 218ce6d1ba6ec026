package com.netease.nimlib.m.network;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the NetEase IM SDK's link to its IM server (neither can be had here): it keeps the
 * actions asked of it ("reset", "reconnect"), in order, for its caller to read.
 */
public class LinkClient {

    /** The link's session with the server. */
    public class Session {
        public void reset() {
            actions.add("reset");
        }
    }

    public final List<String> actions = new ArrayList<>();
    public final Session session = new Session();

    public void reconnect() {
        actions.add("reconnect");
    }
}
