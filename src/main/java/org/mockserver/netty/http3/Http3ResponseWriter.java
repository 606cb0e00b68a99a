/*
 * Turns a model response into one Netty FullHttpResponse and writes it to the stream context,
 * where the pipeline's encoder frames it. Only the first write on a stream goes out; later ones
 * are logged at WARN and dropped. The class also builds CORS preflight answers and offers a helper
 * that runs work on a stream's event loop.
 */
package org.mockserver.netty.http3;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.*;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mockserver.configuration.Configuration;
import org.mockserver.log.model.LogEntry;
import org.mockserver.logging.MockServerLogger;
import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;
import org.slf4j.event.Level;

/**
 * Writes one response per HTTP/3 request stream, for {@link Http3HttpObjectEncoder} to frame.
 */
public class Http3ResponseWriter {

    protected final MockServerLogger mockServerLogger;
    protected final ChannelHandlerContext ctx;
    /**
     * Claimed by the first writeResponse on this stream and never reset.
     */
    private final AtomicBoolean responseWritten = new AtomicBoolean();

    public Http3ResponseWriter(Configuration configuration, MockServerLogger mockServerLogger, ChannelHandlerContext ctx) {
        this.mockServerLogger = mockServerLogger;
        this.ctx = ctx;
    }

    public void writeResponse(HttpRequest request, HttpResponse response, boolean apiResponse) {
        if (!responseWritten.compareAndSet(false, true)) {
            mockServerLogger.logEvent(new LogEntry().setLogLevel(Level.WARN).setMessageFormat("dropping second response:{} on:{}").setArguments(response.getStatusCode(), ctx.channel()));
            return;
        }
        // The body array is wrapped, not copied, so it must not change after this call.
        FullHttpResponse fullResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(response.getStatusCode()), Unpooled.wrappedBuffer(response.getBody()));
        // Each name is added with its whole value list in insertion order, so x: a and x: b give
        // two lines.
        response.getHeaders().forEach(fullResponse.headers()::add);
        ctx.writeAndFlush(fullResponse);
    }

    public void writeDataPlanePreflightResponse(HttpRequest request) {
        // Echoes the caller's Origin and requested method as the allowed ones, with the default
        // status 200.
        HttpResponse response = HttpResponse.response()
            .withHeader("access-control-allow-origin", request.getFirstHeader("Origin"))
            .withHeader("access-control-allow-methods", request.getFirstHeader("Access-Control-Request-Method"));
        String requestHeaders = request.getFirstHeader("Access-Control-Request-Headers");
        // allow-headers is sent only when the request listed headers.
        if (!requestHeaders.isEmpty()) {
            response.withHeader("access-control-allow-headers", requestHeaders);
        }
        writeResponse(request, response, false);
    }

    /**
     * True once the first write has claimed the stream.
     */
    boolean isResponseStarted() {
        return responseWritten.get();
    }

    static void executeOnStreamEventLoop(ChannelHandlerContext ctx, MockServerLogger mockServerLogger, Runnable task) {
        // If the stream's event loop no longer accepts tasks, the task is dropped with a warning
        // instead of throwing to the caller.
        try {
            ctx.executor().execute(task);
        } catch (RejectedExecutionException e) {
            mockServerLogger.logEvent(new LogEntry().setLogLevel(Level.WARN).setMessageFormat("HTTP/3 stream:{} is gone").setArguments(ctx.channel()));
        }
    }
}
