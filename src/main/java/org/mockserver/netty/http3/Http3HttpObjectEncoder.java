package org.mockserver.netty.http3;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.UnsupportedMessageTypeException;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http3.DefaultHttp3DataFrame;
import io.netty.handler.codec.http3.DefaultHttp3HeadersFrame;
import io.netty.handler.codec.quic.QuicStreamChannel;
import io.netty.util.ReferenceCountUtil;

import java.util.Locale;
import java.util.Map;

/**
 * Bridges MockServer's {@link HttpObject} stream to HTTP/3 headers and data frames on a QUIC stream.
 */
@ChannelHandler.Sharable
final class Http3HttpObjectEncoder extends ChannelOutboundHandlerAdapter {

    /**
     * One shared instance serves every stream pipeline, so the encoder keeps no per-stream state.
     */
    static final Http3HttpObjectEncoder INSTANCE = new Http3HttpObjectEncoder();
    static final String NAME = "Http3HttpObjectEncoder";

    private Http3HttpObjectEncoder() {
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {

        // Frames that are already HTTP/3, or anything else that is not an HttpObject, pass through
        // untouched with the caller's promise.
        if (!(msg instanceof HttpObject)) {
            ctx.write(msg, promise);
            return;
        }

        if (msg instanceof HttpResponse) {
            // a response that also carries content completes the caller's promise only once its
            // content has been written, so the headers get a promise of their own
            ChannelPromise headersPromise = msg instanceof HttpContent ? ctx.newPromise() : promise;
            ctx.write(toHeadersFrame((HttpResponse) msg), headersPromise);
        }

        // A full response is both an HttpResponse and a LastHttpContent, so it takes both
        // branches: headers first, then its content and trailers.
        if (msg instanceof LastHttpContent) {
            writeLast(ctx, (LastHttpContent) msg, promise);
        } else if (msg instanceof HttpContent) {
            ctx.write(new DefaultHttp3DataFrame(((HttpContent) msg).content()), promise);
        } else if (!(msg instanceof HttpResponse)) {
            // only responses and content are supported
            ReferenceCountUtil.release(msg);
            promise.tryFailure(new UnsupportedMessageTypeException(msg, HttpResponse.class, HttpContent.class));
        }
    }

    private static void writeLast(ChannelHandlerContext ctx, LastHttpContent last, ChannelPromise promise) {

        DefaultHttp3HeadersFrame trailersFrame = null;
        // Trailer names are lowercased because HTTP/3 field names must be lowercase, as with the
        // response headers.
        if (!last.trailingHeaders().isEmpty()) {
            trailersFrame = new DefaultHttp3HeadersFrame();
            for (Map.Entry<String, String> trailer : last.trailingHeaders()) {
                trailersFrame.headers().add(trailer.getKey().toLowerCase(Locale.ROOT), trailer.getValue());
            }
        }

        Object lastFrame;
        if (last.content().isReadable()) {
            lastFrame = new DefaultHttp3DataFrame(last.content());
            // With both content and trailers, the data frame gets a throwaway promise and the
            // trailers frame becomes the one whose write completes the caller's promise.
            if (trailersFrame != null) {
                ctx.write(lastFrame, ctx.newPromise());
                lastFrame = trailersFrame;
            }
        } else {
            // An empty body is released here because its buffer is never handed on; a bare empty
            // data frame is still sent so there is a last frame to await.
            ReferenceCountUtil.release(last);
            lastFrame = trailersFrame != null ? trailersFrame : new DefaultHttp3DataFrame(Unpooled.EMPTY_BUFFER);
        }

        // the promise completes once the last frame is written and, on a QUIC stream, its output is shut down
        ChannelPromise written = ctx.newPromise();
        ctx.write(lastFrame, written);
        written.addListener(future -> {
            // On a failed write the output is left open and the caller's promise fails with the
            // write's cause.
            if (!future.isSuccess()) {
                promise.tryFailure(future.cause());
            } else if (ctx.channel() instanceof QuicStreamChannel) {
                // the entity is delivered: close our write direction so the peer's request stream
                // can finish (QUIC signals no-more-data per stream via a FIN)
                ((QuicStreamChannel) ctx.channel()).shutdownOutput().addListener(shutdownFuture -> {
                    if (shutdownFuture.isSuccess()) {
                        promise.trySuccess();
                    } else {
                        promise.tryFailure(shutdownFuture.cause());
                    }
                });
            } else {
                promise.trySuccess();
            }
        });
    }

    static DefaultHttp3HeadersFrame toHeadersFrame(HttpResponse response) {
        DefaultHttp3HeadersFrame headersFrame = new DefaultHttp3HeadersFrame();
        // The status pseudo-header is set before the regular headers, as HTTP/3 requires
        // pseudo-headers to come first.
        headersFrame.headers().status(response.status().codeAsText());
        headersFrame.headers().add("server", "mockserver-http3");
        // For example "Content-Length: 12" is dropped while "X-Trace: a" is added as "x-trace".
        for (Map.Entry<String, String> header : response.headers()) {
            String name = header.getKey().toLowerCase(Locale.ROOT);
            // headers forbidden in HTTP/3 responses are stripped, and the entity length is dropped
            // as framing comes from the data frames
            if (!Http3RequestBridge.isForbiddenHttp3ResponseHeader(name, header.getValue()) && !"content-length".equals(name)) {
                headersFrame.headers().add(name, header.getValue());
            }
        }
        return headersFrame;
    }
}
