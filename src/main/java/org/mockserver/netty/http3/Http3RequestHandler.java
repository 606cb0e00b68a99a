/*
 * Handles one HTTP/3 request stream. It keeps the first header block, discards body data, and
 * builds and answers the request only once the peer closes its side. gRPC requests, recognised by
 * content type, get a gRPC writer with a deadline taken from grpc-timeout; all others get a plain
 * writer. A CORS preflight is answered directly, and anything else goes out as a generated 404
 * through the data-plane hooks, which may replace it.
 */
package org.mockserver.netty.http3;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http3.*;

import org.mockserver.closurecallback.websocketregistry.WebSocketClientRegistry;
import org.mockserver.configuration.Configuration;
import org.mockserver.extension.DataPlaneHooks;
import org.mockserver.grpc.GrpcProtoDescriptorStore;
import org.mockserver.model.*;
import org.mockserver.responsewriter.TransformingWriter;
import org.mockserver.scheduler.Scheduler;

/**
 * Answers an HTTP/3 request stream through a transforming writer once the request is complete.
 */
final class Http3RequestHandler extends Http3RequestStreamInboundHandler {

    /**
     * Static, so all stream handlers in the process share one thread pool for hook calls.
     */
    private static final Scheduler SCHEDULER = new Scheduler();
    private static final GrpcProtoDescriptorStore GRPC_PROTO_DESCRIPTOR_STORE = new GrpcProtoDescriptorStore();
    private static final WebSocketClientRegistry WEB_SOCKET_CLIENT_REGISTRY = new WebSocketClientRegistry();

    private final Configuration configuration;
    private final DataPlaneHooks hooks;
    /**
     * Stays null until the first HEADERS frame; later header frames, such as trailers, are
     * ignored.
     */
    private Http3Headers headers;
    private TransformingWriter writer;

    Http3RequestHandler(Configuration configuration, DataPlaneHooks hooks) {
        this.configuration = configuration;
        this.hooks = hooks;
    }

    @Override
    protected void channelRead(ChannelHandlerContext ctx, Http3HeadersFrame frame) {
        if (headers == null) {
            headers = frame.headers();
        }
    }

    @Override
    protected void channelRead(ChannelHandlerContext ctx, Http3DataFrame frame) {
        // The body is never used, so each data frame's buffer is released at once.
        frame.release();
    }

    @Override
    protected void channelInputClosed(ChannelHandlerContext ctx) {
        // Called after the client finishes sending, so the request is complete here.
        HttpRequest request = Http3RequestBridge.toHttpRequest(headers);
        if (request.getFirstHeader("content-type").startsWith("application/grpc")) {
            // Splitting "/pkg.Service/Method" gives "", "pkg.Service" and "Method", so indices 1
            // and 2 hold the service and method.
            String[] serviceAndMethod = request.getPath().split("/");
            TransformingHttp3GrpcResponseWriter grpcWriter = new TransformingHttp3GrpcResponseWriter(configuration, Http3Server.MOCK_SERVER_LOGGER, ctx,
                GRPC_PROTO_DESCRIPTOR_STORE, serviceAndMethod[1], serviceAndMethod[2], WEB_SOCKET_CLIENT_REGISTRY, SCHEDULER, hooks);
            grpcWriter.scheduleDeadline(request.getFirstHeader("grpc-timeout"));
            writer = grpcWriter;
        } else {
            writer = new TransformingHttp3ResponseWriter(configuration, Http3Server.MOCK_SERVER_LOGGER, ctx, SCHEDULER, hooks);
        }
        // Needs OPTIONS plus non-empty Origin and Access-Control-Request-Method; a bare OPTIONS
        // takes the 404 path.
        if ("OPTIONS".equals(request.getMethod()) && !request.getFirstHeader("Origin").isEmpty() && !request.getFirstHeader("Access-Control-Request-Method").isEmpty()) {
            writer.writeDataPlanePreflightResponse(request);
        } else {
            // Marking the exchange as data plane routes the write through the hook, and marking it
            // generated tells the hook the 404 came from the server.
            writer.markDataPlane(request);
            writer.markGenerated();
            writer.writeResponse(request, HttpResponse.notFoundResponse(), false);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Before input closes there is no writer, so the stream is just closed; afterwards the
        // writer may still answer an unanswered exchange.
        if (writer != null) {
            writer.failUnanswered(cause);
        } else {
            ctx.close();
        }
    }
}
