/*
 * Maps a connection's socket state to a shared exception, and submits tasks to an event executor,
 * logging instead of throwing when the executor refuses them.
 */
package com.netease.nimlib.net.channel;

import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.net.socket.core.Connection;
import com.netease.nimlib.net.socket.event.EventExecutor;

import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.util.concurrent.RejectedExecutionException;

public final class ChannelErrors {

    /**
     * Both exceptions are created once, and every call returns these same instances, so their
     * stack traces point at class loading rather than the failing call.
     */
    static final ClosedChannelException closedChannelException = new ClosedChannelException();
    static final NotYetConnectedException notYetConnectedException = new NotYetConnectedException();

    public static Exception channelError(Connection session) {
        if (!session.getSocketWriter().isConnected()) {
            if (session.isConnecting()) {
                return notYetConnectedException;
            } else {
                return closedChannelException;
            }
        } else {
            return null;
        }
    }

    public static void executeSafely(EventExecutor executor, Runnable r) {
        try {
            executor.execute(r);
        } catch (RejectedExecutionException e) {
            NimLog.info("socket", "execute task in terminated event loog");
        }
    }
}
