/*
 * Starts the HTTP/3 mock listener: a UDP channel carrying a QUIC server codec with a self-signed
 * certificate. Each QUIC connection gets an HTTP/3 connection handler, and each request stream
 * gets the response encoder plus its own request handler. The method picks epoll or NIO for both
 * event loop and channel, and puts a segmented-send handler before the codec.
 */
package org.mockserver.netty.http3;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.*;
import io.netty.channel.epoll.*;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.codec.http3.*;
import io.netty.handler.codec.quic.*;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.util.ServiceLoader;
import java.util.concurrent.TimeUnit;

import org.mockserver.configuration.Configuration;
import org.mockserver.extension.DataPlaneHooks;
import org.mockserver.log.model.LogEntry;
import org.mockserver.logging.MockServerLogger;
import org.slf4j.event.Level;

/**
 * The HTTP/3 listener; {@link #start} binds it on a UDP port, or on any free port for 0.
 */
public final class Http3Server {

    /**
     * Shared with the request handlers of every stream, which read it directly.
     */
    static final MockServerLogger MOCK_SERVER_LOGGER = new MockServerLogger(Http3Server.class);

    public static void main(String[] args) throws Exception {
        // Takes the port from the first argument and the first DataPlaneHooks found by
        // ServiceLoader, or a hook returning the response unchanged, then blocks until the
        // listener closes.
        start(Integer.parseInt(args[0]), new Configuration(), ServiceLoader.load(DataPlaneHooks.class).findFirst().orElse((request, response, generated) -> response))
            .closeFuture().sync();
    }

    public static Channel start(int port, Configuration configuration, DataPlaneHooks hooks) throws Exception {
        // A fresh self-signed certificate is made on every start.
        SelfSignedCertificate certificate = new SelfSignedCertificate();
        ChannelInitializer<QuicStreamChannel> requestStreams = new ChannelInitializer<>() {
            @Override
            protected void initChannel(QuicStreamChannel stream) {
                // Each stream gets a new handler, because a handler holds that stream's header
                // block and writer.
                stream.pipeline().addLast(Http3HttpObjectEncoder.NAME, Http3HttpObjectEncoder.INSTANCE).addLast(new Http3RequestHandler(configuration, hooks));
            }
        };
        // Native epoll is used only when the configuration allows it and the platform supports it;
        // otherwise NIO.
        boolean epoll = configuration.useNativeTransport() && Epoll.isAvailable();
        // On epoll, sends may be grouped into segmented packets of up to ten segments; on NIO the
        // allocator is NONE.
        Http3SegmentedSends segmentedSends = new Http3SegmentedSends(epoll ? EpollQuicUtils.newSegmentedAllocator(10) : SegmentedDatagramPacketAllocator.NONE, MOCK_SERVER_LOGGER);
        // Per connection: 30 seconds idle, 10,000,000 bytes of data, 1,000,000 bytes per
        // peer-opened bidirectional stream, and at most 100 such streams.
        ChannelHandler codec = Http3.newQuicServerCodecBuilder()
            .sslContext(QuicSslContextBuilder.forServer(certificate.key(), null, certificate.cert()).applicationProtocols(Http3.supportedApplicationProtocols()).build())
            .maxIdleTimeout(30, TimeUnit.SECONDS)
            .initialMaxData(10_000_000)
            .initialMaxStreamDataBidirectionalRemote(1_000_000)
            .initialMaxStreamsBidirectional(100)
            .tokenHandler(InsecureQuicTokenHandler.INSTANCE)
            .option(QuicChannelOption.SEGMENTED_DATAGRAM_PACKET_ALLOCATOR, segmentedSends)
            .handler(new ChannelInitializer<QuicChannel>() {
                @Override
                protected void initChannel(QuicChannel connection) {
                    connection.pipeline().addLast(new Http3ServerConnectionHandler(requestStreams));
                }
            }).build();
        // Port 0 lets the system choose a free port, which localAddress() then reports.
        Channel channel = new Bootstrap().group(new MultiThreadIoEventLoopGroup(epoll ? EpollIoHandler.newFactory() : NioIoHandler.newFactory()))
            .channel(epoll ? EpollDatagramChannel.class : NioDatagramChannel.class)
            .handler(new ChannelInitializer<>() {
                @Override
                protected void initChannel(Channel channel) {
                    // in front of the codec, so it sees the codec's writes
                    channel.pipeline().addLast(segmentedSends, codec);
                }
            }).bind(port).sync().channel();
        MOCK_SERVER_LOGGER.logEvent(new LogEntry().setLogLevel(Level.INFO).setMessageFormat("HTTP/3 listener started on:{}").setArguments(channel.localAddress()));
        return channel;
    }
}
