/*
 * Wraps a segmented (GSO) datagram allocator and also sits in the outbound pipeline, where it
 * watches each segmented datagram write. When such a write fails on an active listener for a
 * reason other than a closed channel, a shared flag flips once. From then on maxNumSegments
 * reports zero and later writes pass straight through without being watched. Packet creation is
 * always delegated to the wrapped allocator. The flag is never cleared, so the fallback lasts for
 * the life of the instance.
 */
package org.mockserver.netty.http3;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.unix.SegmentedDatagramPacket;
import io.netty.handler.codec.quic.SegmentedDatagramPacketAllocator;

import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;

import org.mockserver.log.model.LogEntry;
import org.mockserver.logging.MockServerLogger;
import org.slf4j.event.Level;

/**
 * Segmented (GSO) datagram allocator that falls back to one datagram per packet once a segmented send fails.
 */
public class Http3SegmentedSends extends ChannelOutboundHandlerAdapter implements SegmentedDatagramPacketAllocator {

    private final SegmentedDatagramPacketAllocator segmented;
    private final MockServerLogger mockServerLogger;
    /**
     * Set by the first qualifying failure and never reset; volatile so a change made in a write
     * listener is seen by readers of maxNumSegments on any thread.
     */
    private volatile boolean refused;

    public Http3SegmentedSends(SegmentedDatagramPacketAllocator segmented, MockServerLogger mockServerLogger) {
        this.segmented = segmented;
        this.mockServerLogger = mockServerLogger;
    }

    @Override
    public int maxNumSegments() {
        // Once refused, zero is reported instead of the wrapped allocator's limit, so callers of
        // this allocator see no segments to use.
        return refused ? 0 : segmented.maxNumSegments();
    }

    @Override
    public DatagramPacket newPacket(ByteBuf buffer, int segmentSize, InetSocketAddress remoteAddress) {
        return segmented.newPacket(buffer, segmentSize, remoteAddress);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        // Plain datagrams, and every write after the fallback, are forwarded unchanged with no
        // listener attached.
        if (refused || !(msg instanceof SegmentedDatagramPacket)) {
            ctx.write(msg, promise);
            return;
        }
        // A void promise cannot take listeners; unvoid gives one that can, so a failure of the
        // caller's write is still observed here.
        ChannelPromise sent = promise.unvoid();
        sent.addListener(future -> {
            if (!future.isSuccess()) {
                segmentedSendFailed(ctx.channel(), future.cause());
            }
        });
        ctx.write(msg, sent);
    }

    private void segmentedSendFailed(Channel listener, Throwable cause) {
        // only the first failure on an open, active listener switches segmentation off
        if (refused || cause instanceof ClosedChannelException || !listener.isActive()) {
            return;
        }
        refused = true;
        mockServerLogger.logEvent(
            new LogEntry()
                .setLogLevel(Level.WARN)
                .setMessageFormat("segmented (GSO) send failed on HTTP/3 listener on:{}:{}:{}; sending one datagram per packet from now on, as QUIC resends what was lost; set useNativeTransport=false to use the NIO transport")
                .setArguments(listener.localAddress(), cause.getClass().getName(), cause.getMessage())
        );
    }
}
