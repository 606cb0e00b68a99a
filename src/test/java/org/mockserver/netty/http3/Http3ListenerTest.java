/*
 * Exercises the HTTP/3 path at three levels: the encoder and writers on an embedded stream, the
 * segmented-send handler on an embedded listener, and a real QUIC client against a started server.
 * Every writer in a test writes into the same embedded stream, so frames() reads all their output
 * in order as one string. Hook calls are held by the test scheduler and run only when a test runs
 * them. This fixes the order of hooked writes relative to deadlines and failures.
 */
package org.mockserver.netty.http3;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.*;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.unix.SegmentedDatagramPacket;
import io.netty.handler.codec.UnsupportedMessageTypeException;
import io.netty.handler.codec.http.*;
import io.netty.handler.codec.http3.*;
import io.netty.handler.codec.quic.*;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

import org.junit.Test;
import org.mockserver.closurecallback.websocketregistry.WebSocketClientRegistry;
import org.mockserver.configuration.Configuration;
import org.mockserver.extension.DataPlaneHooks;
import org.mockserver.grpc.GrpcProtoDescriptorStore;
import org.mockserver.grpc.GrpcStatusMapper.GrpcStatusCode;
import org.mockserver.logging.MockServerLogger;
import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;
import org.mockserver.scheduler.Scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class Http3ListenerTest {

    /**
     * The header frame that every gRPC answer starts with, whatever its status.
     */
    private static final String GRPC_HEADERS = "[:status: 200, content-type: application/grpc]";

    /**
     * Writes from the last handler's context pass outbound through the encoder, and readOutbound
     * returns the frames it made.
     */
    private final EmbeddedChannel stream = new EmbeddedChannel(Http3HttpObjectEncoder.INSTANCE, new ChannelInboundHandlerAdapter());
    private final List<Runnable> scheduled = new ArrayList<>();
    /**
     * Queues tasks instead of running them, so hooks run only at scheduled.forEach.
     */
    private final Scheduler scheduler = new Scheduler() {
        @Override
        public void submit(Runnable task) {
            scheduled.add(task);
        }
    };
    private final MockServerLogger logger = new MockServerLogger(getClass());
    private final HttpRequest request = HttpRequest.request();

    private String frames() {
        StringBuilder frames = new StringBuilder();
        // Header frames appear as their headers' text and data frames as UTF-8 text, concatenated
        // in write order.
        for (Object frame; (frame = stream.readOutbound()) != null; ) {
            frames.append(frame instanceof Http3HeadersFrame ? ((Http3HeadersFrame) frame).headers() : ((Http3DataFrame) frame).content().toString(StandardCharsets.UTF_8));
        }
        // Strips the headers class name and the server header the encoder adds, so expected
        // strings stay short.
        return frames.toString().replace("DefaultHttp3Headers", "").replace(", server: mockserver-http3", "");
    }

    /**
     * A writer on a data-plane exchange whose hook fails.
     */
    private TransformingHttp3ResponseWriter writer() {
        TransformingHttp3ResponseWriter writer = new TransformingHttp3ResponseWriter(new Configuration(), logger, stream.pipeline().lastContext(), scheduler, (request, response, generated) -> {
            throw new IllegalStateException("hook failed");
        });
        writer.markDataPlane(request);
        return writer;
    }

    private TransformingHttp3GrpcResponseWriter grpcWriter(DataPlaneHooks hooks) {
        // An error answer with an empty body reports pkg.Service/Method as grpc-message.
        return new TransformingHttp3GrpcResponseWriter(new Configuration(), logger, stream.pipeline().lastContext(), new GrpcProtoDescriptorStore(), "pkg.Service", "Method", new WebSocketClientRegistry(), scheduler, hooks);
    }

    @Test
    public void encodesAResponseAsHeadersDataAndTrailers() {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(new byte[]{'h', 'i'}));
        // Content-Length, Connection and TE other than trailers must not reach HTTP/3; only
        // X-Trace survives, lower-cased.
        response.headers().add("Content-Length", 2).add("Connection", "close").add("TE", "gzip").add("X-Trace", "a");
        response.trailingHeaders().add("X-Checksum", "1");
        stream.writeOutbound(response);

        // The headers frame comes first, then the body, then the trailers as a second headers
        // frame.
        assertEquals("[:status: 200, x-trace: a]hi[x-checksum: 1]", frames());
        // The encoder refuses anything other than a response with UnsupportedMessageTypeException.
        assertTrue(stream.writeOneOutbound(new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/")).cause() instanceof UnsupportedMessageTypeException);
    }

    @Test
    public void stopsSegmentingAfterTheFirstFailedSegmentedSendOnAnOpenListener() {
        // This allocator makes real segmented packets, so the handler treats the writes as
        // segmented sends.
        Http3SegmentedSends sends = new Http3SegmentedSends(SegmentedDatagramPacket::new, logger);
        EmbeddedChannel listener = new EmbeddedChannel(sends);
        ChannelPromise closed = listener.newPromise();
        ChannelPromise failed = listener.newPromise();
        InetSocketAddress peer = new InetSocketAddress(0);
        // Two sends, each with its own promise, so each failure is reported separately.
        listener.writeOneOutbound(sends.newPacket(Unpooled.buffer(), 1, peer), closed);
        listener.writeOneOutbound(sends.newPacket(Unpooled.buffer(), 1, peer), failed);
        // A failure from a closed channel leaves segmentation on, at ten segments.
        closed.setFailure(new ClosedChannelException());
        assertEquals(10, sends.maxNumSegments());

        // Any other send error turns segmentation off, which shows as zero segments.
        failed.setFailure(new IOException("EIO"));
        assertEquals(0, sends.maxNumSegments());
    }

    @Test
    public void hooksOnlyDataPlaneResponsesAndAnswersFailuresOnceWithTheFailureResponse() {
        // An API response skips the hook even on a data-plane exchange and is written at once.
        writer().writeResponse(request, HttpResponse.response(), true);
        // A preflight is also written at once, before any hook runs.
        writer().writeDataPlanePreflightResponse(HttpRequest.request().withHeader("Origin", "o").withHeader("Access-Control-Request-Method", "PUT"));
        TransformingHttp3ResponseWriter writer = writer();
        // This data-plane 404 is claimed and queued for the hook, so only the two earlier
        // responses show.
        writer.writeResponse(request, HttpResponse.notFoundResponse(), false);
        assertEquals("[:status: 200][:status: 200, access-control-allow-origin: o, access-control-allow-methods: PUT]", frames());

        // The queued hook throws, so this exchange gets a 500 carrying the exception message.
        scheduled.forEach(Runnable::run);
        // This exchange is already written, so the failure writes nothing.
        writer.failUnanswered(new IOException("late"));
        // A fresh exchange with nothing written answers the failure with its message.
        writer().failUnanswered(new IOException("reset"));
        assertEquals("[:status: 500]hook failed[:status: 500]reset", frames());
    }

    @Test
    public void answersGrpcWithOneMessageAndStatusTrailers() {
        // The hook replaces the 404 with a 200 whose body is "hi", so the answer is OK with one
        // message.
        TransformingHttp3GrpcResponseWriter writer = grpcWriter((request, response, generated) -> HttpResponse.response().withBody("hi"));
        writer.markDataPlane(request);
        writer.writeResponse(request, HttpResponse.notFoundResponse(), false);
        scheduled.forEach(Runnable::run);
        // With apiResponse true the hook is skipped, so null hooks are never called, and the 404
        // maps to status 12.
        grpcWriter(null).writeResponse(request, HttpResponse.notFoundResponse(), true);

        // "\0\0\0\0\2hi" is flag byte 0, then length 2 as four bytes, then "hi"; the error answer
        // carries trailers only.
        assertEquals(GRPC_HEADERS + "\0\0\0\0\2hi[grpc-status: 0]" + GRPC_HEADERS + "[grpc-status: 12, grpc-message: pkg.Service/Method]", frames());
    }

    @Test
    public void answersOneDeadlineExceededBeforeALateGrpcResponseOrError() {
        TransformingHttp3GrpcResponseWriter writer = grpcWriter((request, response, generated) -> response);
        // One nanosecond, so the deadline is already due when the pending tasks run.
        writer.scheduleDeadline("1n");
        writer.markDataPlane(request);
        // Claims the exchange in the transforming layer and queues the hook, while the gRPC answer
        // flag is still free.
        writer.writeResponse(request, HttpResponse.response(), false);
        // Runs the deadline task on the embedded event loop; it wins and writes DEADLINE_EXCEEDED.
        stream.runScheduledPendingTasks();
        // The hook passes the response on, but the gRPC writer has already answered and drops it.
        scheduled.forEach(Runnable::run);
        // Both later answers find the exchange answered and write nothing.
        writer.writeErrorResponseIfUnanswered(GrpcStatusCode.INTERNAL, "second");
        writer.failUnanswered(new IOException("reset"));

        assertEquals(GRPC_HEADERS + "[grpc-status: 4, grpc-message: deadline exceeded]", frames());
    }

    @Test
    public void answersARequestOverHttp3ThroughTheHooks() throws Exception {
        // Binds a free port, and the hook tags each response with the path and the generated flag.
        Channel server = Http3Server.start(0, new Configuration(), (request, response, generated) -> response.withHeader("x-hooked", request.getPath() + generated));
        // The client reuses the server's event loop and channel class, so both sides use the same
        // transport.
        Channel client = new Bootstrap().group(server.eventLoop()).channel(server.getClass()).handler(Http3.newQuicClientCodecBuilder()
            .sslContext(QuicSslContextBuilder.forClient().trustManager(InsecureTrustManagerFactory.INSTANCE).applicationProtocols(Http3.supportedApplicationProtocols()).build())
            .initialMaxData(10_000).initialMaxStreamDataBidirectionalLocal(10_000).build()).bind(0).sync().channel();
        // Connects to the port the server actually bound.
        QuicChannel connection = QuicChannel.newBootstrap(client).handler(new Http3ClientConnectionHandler())
            .remoteAddress(new InetSocketAddress("localhost", ((InetSocketAddress) server.localAddress()).getPort())).connect().get();
        CompletableFuture<Object> answered = new CompletableFuture<>();
        // Records the first frame the server sends back, which is the response headers.
        QuicStreamChannel requestStream = Http3.newRequestStream(connection, new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object frame) {
                answered.complete(frame);
            }
        }).sync().getNow();
        Http3HeadersFrame get = new DefaultHttp3HeadersFrame();
        get.headers().method("GET").path("/anything").authority("localhost").scheme("https");
        // Shutting down output after the headers ends the request, which triggers the server's
        // answer.
        requestStream.writeAndFlush(get).addListener(QuicStreamChannel.SHUTDOWN_OUTPUT);

        // Waits at most ten seconds for the stream to close after the exchange.
        assertTrue(requestStream.closeFuture().await(10, TimeUnit.SECONDS));
        // A generated 404 reaches the hook with generated true, so x-hooked reads /anythingtrue.
        assertEquals("DefaultHttp3Headers[:status: 404, server: mockserver-http3, x-hooked: /anythingtrue]", ((Http3HeadersFrame) answered.get()).headers().toString());
        server.close();
    }
}
