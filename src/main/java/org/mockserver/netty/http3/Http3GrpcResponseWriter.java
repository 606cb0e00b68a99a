/*
 * Answers a gRPC call on one HTTP/3 stream with a single 200 carrying content-type
 * application/grpc, at most one length-prefixed message, and grpc-status (plus grpc-message on
 * failure) as trailers. Three paths compete to answer: writeResponse with a mock response, the
 * deadline task from scheduleDeadline, and writeErrorResponseIfUnanswered. Each must first win the
 * answered flag, so only the first one writes and later ones are logged or ignored. All of them
 * end in writeStatus, which writes straight to the stream context instead of through the
 * superclass write.
 */
package org.mockserver.netty.http3;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.*;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mockserver.closurecallback.websocketregistry.WebSocketClientRegistry;
import org.mockserver.configuration.Configuration;
import org.mockserver.grpc.*;
import org.mockserver.grpc.GrpcStatusMapper.GrpcStatusCode;
import org.mockserver.log.model.LogEntry;
import org.mockserver.logging.MockServerLogger;
import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;
import org.slf4j.event.Level;

/**
 * Writes one gRPC answer per HTTP/3 request stream: at most one message, then the status as trailers.
 */
public class Http3GrpcResponseWriter extends Http3ResponseWriter {

    private final String requestedService;
    private final String requestedMethod;
    /**
     * Set by whichever answering path wins its compare-and-set; it is separate from the
     * superclass's one-response flag, which these paths never set.
     */
    private final AtomicBoolean answered = new AtomicBoolean();

    public Http3GrpcResponseWriter(Configuration configuration, MockServerLogger mockServerLogger, ChannelHandlerContext ctx, GrpcProtoDescriptorStore grpcProtoDescriptorStore,
            String requestedService, String requestedMethod, WebSocketClientRegistry webSocketClientRegistry) {
        super(configuration, mockServerLogger, ctx);
        this.requestedService = requestedService;
        this.requestedMethod = requestedMethod;
    }

    @Override
    public void writeResponse(HttpRequest request, HttpResponse response, boolean apiResponse) {
        // A response arriving after a deadline or error answer is logged at INFO and not written.
        if (!answered.compareAndSet(false, true)) {
            mockServerLogger.logEvent(new LogEntry().setLogLevel(Level.INFO).setMessageFormat("dropping late gRPC response:{} on:{}").setArguments(response.getStatusCode(), ctx.channel()));
            return;
        }
        GrpcStatusCode statusCode = GrpcStatusMapper.fromHttpStatus(response.getStatusCode());
        byte[] body = response.getBody();
        // On OK the whole body becomes the one message, even when it is empty, and no grpc-message
        // is sent. Otherwise no message is sent and grpc-message is the body text, or
        // "service/method" for an empty body; for example, an empty 404 gives 12 with
        // pkg.Service/Method.
        if (statusCode == GrpcStatusCode.OK) {
            writeStatus(statusCode, null, body);
        } else {
            writeStatus(statusCode, body.length > 0 ? new String(body, StandardCharsets.UTF_8) : requestedService + "/" + requestedMethod, null);
        }
    }

    /**
     * Lets the deadline task take the answer; it returns true only if nothing has answered yet.
     */
    boolean claimForDeadline() {
        return answered.compareAndSet(false, true);
    }

    /**
     * Writes the error status only when no other path has answered; otherwise does nothing.
     */
    void writeErrorResponseIfUnanswered(GrpcStatusCode statusCode, String statusMessage) {
        if (answered.compareAndSet(false, true)) {
            writeStatus(statusCode, statusMessage, null);
        }
    }

    void scheduleDeadline(String grpcTimeout) {
        // Accepts up to eight digits and one unit letter; anything else, including the "" from a
        // missing header, schedules nothing.
        if (grpcTimeout.matches("\\d{1,8}[numSMH]")) {
            // The unit letter's position in "numSMH" picks the TimeUnit by ordinal. For example,
            // "250m" gives 250 and index 2, MILLISECONDS, while "1n" gives one nanosecond.
            int unit = grpcTimeout.length() - 1;
            // Runs on the stream's event loop and writes DEADLINE_EXCEEDED only if it wins the
            // answered flag.
            ctx.executor().schedule(() -> {
                if (claimForDeadline()) {
                    writeStatus(GrpcStatusCode.DEADLINE_EXCEEDED, "deadline exceeded", null);
                }
            }, Long.parseLong(grpcTimeout.substring(0, unit)), TimeUnit.values()["numSMH".indexOf(grpcTimeout.charAt(unit))]);
        }
    }

    /**
     * A message goes out length-prefixed: flag byte 0, then a 4-byte length.
     */
    private void writeStatus(GrpcStatusCode statusCode, String statusMessage, byte[] message) {
        // The HTTP status is always 200, and success or failure travels only in the trailers. For
        // message "hi" the data is 00, then 00 00 00 02, then the two bytes; a null message sends
        // an empty body.
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
            message == null ? Unpooled.EMPTY_BUFFER : Unpooled.buffer().writeByte(0).writeInt(message.length).writeBytes(message));
        response.headers().set("content-type", "application/grpc");
        // Sent as the code's number; for example, 4 for DEADLINE_EXCEEDED.
        response.trailingHeaders().set("grpc-status", statusCode.value());
        if (statusMessage != null) {
            response.trailingHeaders().set("grpc-message", statusMessage);
        }
        ctx.writeAndFlush(response);
    }
}
