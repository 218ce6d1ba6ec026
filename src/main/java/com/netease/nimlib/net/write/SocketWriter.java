/*
 * Queues outgoing buffers for one connection's non-blocking socket channel and writes them in
 * order. flushPending walks the pending list and passes each buffer to writeBuffer, removing it
 * once it is fully sent. It stops at the first buffer that is not finished, which stays at the
 * head. A full socket send buffer switches the selection key to OP_WRITE interest, while a buffer
 * still unfinished after seven productive writes schedules a FlushTask on the connection's event
 * loop. channel and selectionKey must be assigned before connect or any flush.
 */
package com.netease.nimlib.net.write;

import com.netease.nimlib.net.socket.core.Connection;
import com.netease.nimlib.net.socket.core.WriteCallback;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 写数据类
 */
public final class SocketWriter {

    public Connection session;

    /**
     * 是否正在写出
     */
    public boolean writing = false;

    /**
     * 准备写的数据
     */
    public final List<PendingWrite> pending = new LinkedList<>();

    public SocketChannel channel;

    public SelectionKey selectionKey;

    public SocketWriter(Connection session) {
        this.session = session;
    }

    /**
     * 是否已连接到服务器
     */
    public final boolean isConnected() {
        return this.channel != null && this.channel.isOpen() && this.channel.isConnected();
    }

    /**
     * 连接
     *
     * @param address 远程地址
     * @return 是否已立即连接成功
     * @throws IOException 连接失败
     */
    public final boolean connect(SocketAddress address) throws IOException {
        try {
            boolean connected = channel.connect(address);
            if (!connected) {
                // The non-blocking connect has not finished yet, so the key's interest set is
                // replaced with OP_CONNECT and the selector reports when connecting completes.
                selectionKey.interestOps(SelectionKey.OP_CONNECT);
            }
            return connected;
        } catch (Throwable e) {
            try {
                channel.close();
            } catch (IOException closeException) {
                // ignore
            }
            throw e;
        }
    }

    /**
     * 将要写出的数据写出
     */
    public final void flushPending() {
        // Guards against re-entry, so a call made during the loop, such as from a completion
        // callback, returns at once instead of walking the list a second time.
        if (writing) {
            return;
        }
        writing = true;

        for (Iterator<PendingWrite> iterator = pending.iterator(); iterator.hasNext(); ) {
            PendingWrite pendingWrite = iterator.next();
            if (writeBuffer(pendingWrite.buffer, pendingWrite.callback)) {
                iterator.remove();
            } else {
                // Stopping here keeps the order: later buffers wait until the unfinished one has
                // been sent.
                break;
            }
        }
        writing = false;
    }

    /**
     * 将缓冲区中的数据通过socket写出
     *
     * @param buffer   缓冲区
     * @param callback 数据写出结束后的回调
     * @return 数据是否写完
     */
    private boolean writeBuffer(ByteBuffer buffer, WriteCallback callback) {
        if (buffer.remaining() == 0) {
            callback.onComplete();
            return true;
        }

        boolean filledSocket = false;
        try {
            // 每次最多尝试写出7次
            for (int i = 0; i < 7; i++) {
                // A write of zero bytes means the socket send buffer is full.
                if (channel.write(buffer) == 0) {
                    filledSocket = true;
                    break;
                }
                if (buffer.remaining() <= 0) {
                    callback.onComplete();
                    return true;
                }
            }
            // 发送的缓冲区满了，等待可写时再继续写出
            if (filledSocket) {
                selectionKey.interestOps(SelectionKey.OP_WRITE);
            } else {
                // Seven writes all made progress yet data remains, so the write continues in a
                // later event loop task rather than looping here.
                session.getEventLoop().execute(new FlushTask(this));
            }
        } catch (Throwable e) {
            session.getExceptionHandler().onException(e);
        }
        return false;
    }

    public static final class PendingWrite {

        ByteBuffer buffer;

        public WriteCallback callback;

        public PendingWrite(ByteBuffer buffer, WriteCallback callback) {
            this.buffer = buffer;
            this.callback = callback;
        }
    }
}
