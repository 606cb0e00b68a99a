/*
 * Sends every response for an HTTP/3 gRPC stream through a TransformingWrites object, which gets
 * the inherited write as its sink, so the data-plane hooks run before the superclass sends
 * anything. Deadline and error paths first claim that object, which makes them compete with the
 * normal response for the single answer the stream allows. A claimed error is then written as a
 * gRPC status on the stream's event loop, queued there when the caller is on another thread. The
 * public TransformingWriter methods hand straight over to the same TransformingWrites object,
 * which is the only state these paths share.
 */
package org.mockserver.netty.http3;

import io.netty.channel.ChannelHandlerContext;

import org.mockserver.closurecallback.websocketregistry.WebSocketClientRegistry;
import org.mockserver.configuration.Configuration;
import org.mockserver.extension.DataPlaneHooks;
import org.mockserver.grpc.GrpcProtoDescriptorStore;
import org.mockserver.grpc.GrpcStatusMapper;
import org.mockserver.logging.MockServerLogger;
import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;
import org.mockserver.responsewriter.TransformingWriter;
import org.mockserver.responsewriter.TransformingWrites;
import org.mockserver.scheduler.Scheduler;

/**
 * HTTP/3 gRPC response writer that passes responses through the data-plane hooks of {@link TransformingWriter}.
 */
public class TransformingHttp3GrpcResponseWriter extends Http3GrpcResponseWriter implements TransformingWriter {

    /**
     * Kept to check, and if needed switch to, the stream's event loop before an error is written.
     */
    private final ChannelHandlerContext ctx;
    private final TransformingWrites writes;

    public TransformingHttp3GrpcResponseWriter(Configuration configuration,
                                               MockServerLogger mockServerLogger,
                                               ChannelHandlerContext ctx,
                                               GrpcProtoDescriptorStore grpcProtoDescriptorStore,
                                               String requestedService,
                                               String requestedMethod,
                                               WebSocketClientRegistry webSocketClientRegistry,
                                               Scheduler scheduler,
                                               DataPlaneHooks hooks) {
        super(configuration, mockServerLogger, ctx, grpcProtoDescriptorStore, requestedService, requestedMethod, webSocketClientRegistry);
        this.ctx = ctx;
        // The sink is the method reference to the direct superclass write, so a transformed
        // response goes out without passing through the hooks a second time.
        this.writes = new TransformingWrites(hooks, scheduler, mockServerLogger, this::writeWithoutHooks, () -> false);
    }

    /**
     * Writes the response directly, bypassing the hooks.
     */
    private void writeWithoutHooks(HttpRequest request, HttpResponse response, boolean apiResponse) {
        super.writeResponse(request, response, apiResponse);
    }

    /**
     * A deadline claim also claims the transforming writes, so nothing else answers the stream afterwards.
     */
    @Override
    boolean claimForDeadline() {
        // The superclass claim decides the outcome; when it loses, the writes are left unclaimed
        // and false is returned.
        if (!super.claimForDeadline()) {
            return false;
        }
        // The result is ignored, so true is returned once the superclass claim succeeded, whatever
        // this call reports.
        writes.claimForFailure();
        return true;
    }

    @Override
    void writeErrorResponseIfUnanswered(GrpcStatusMapper.GrpcStatusCode statusCode, String statusMessage) {
        // Only when claimForFailure returns true is the error written; otherwise this call writes
        // nothing.
        if (writes.claimForFailure()) {
            writeErrorOnStreamLoop(statusCode, statusMessage);
        }
    }

    /**
     * Writes the error on the stream's event loop, queuing it there when called from another thread.
     */
    private void writeErrorOnStreamLoop(GrpcStatusMapper.GrpcStatusCode statusCode, String statusMessage) {
        // On the stream's own loop the error is written at once; from any other thread it is
        // handed to executeOnStreamEventLoop instead of touching the channel directly.
        if (ctx.executor().inEventLoop()) {
            super.writeErrorResponseIfUnanswered(statusCode, statusMessage);
        } else {
            Http3ResponseWriter.executeOnStreamEventLoop(ctx, mockServerLogger, () -> super.writeErrorResponseIfUnanswered(statusCode, statusMessage));
        }
    }

    @Override
    public void writeResponse(HttpRequest request, HttpResponse httpResponse, boolean apiResponse) {
        writes.writeResponse(request, httpResponse, apiResponse);
    }

    @Override
    public void writeDataPlanePreflightResponse(HttpRequest request) {
        // The preflight answer still passes through the writes object, but wrapped by
        // untransformed, so the hooks are not applied to it.
        writes.untransformed(() -> super.writeDataPlanePreflightResponse(request));
    }

    @Override
    public void markDataPlane(HttpRequest request) {
        writes.markDataPlane(request);
    }

    @Override
    public void markGenerated() {
        writes.markGenerated();
    }

    @Override
    public boolean isClaimed() {
        return writes.isClaimed();
    }

    @Override
    public void writeUntransformed(HttpRequest request, HttpResponse httpResponse) {
        writes.writeUntransformed(request, httpResponse);
    }

    @Override
    public void failUnanswered(Throwable cause) {
        // A failure with no answer yet becomes a gRPC INTERNAL status whose message is the detail
        // supplied by the writes object, written on the stream's event loop.
        writes.failUnanswered(cause, (request, detail) -> writeErrorOnStreamLoop(GrpcStatusMapper.GrpcStatusCode.INTERNAL, detail));
    }
}
