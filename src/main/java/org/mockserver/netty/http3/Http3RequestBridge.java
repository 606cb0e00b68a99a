/*
 * Converts a decoded HTTP/3 header block into the model request, and decides which response header
 * fields may not be sent over HTTP/3.
 */
package org.mockserver.netty.http3;

import io.netty.handler.codec.http3.Http3Headers;

import org.mockserver.model.HttpRequest;

/**
 * Translates between HTTP/3 header blocks and the model.
 */
final class Http3RequestBridge {

    private Http3RequestBridge() {
    }

    static HttpRequest toHttpRequest(Http3Headers headers) {
        HttpRequest request = HttpRequest.request().withMethod(headers.method().toString()).withPath(headers.path().toString());
        headers.forEach(header -> {
            // Pseudo-headers such as :method and :path fill the method and path instead of being
            // copied as ordinary headers.
            if (!Http3Headers.PseudoHeaderName.hasPseudoHeaderFormat(header.getKey())) {
                request.withHeader(header.getKey().toString(), header.getValue().toString());
            }
        });
        // The authority becomes host only if no host header came in, since the request keeps the
        // first value per name.
        if (headers.authority() != null) {
            request.withHeader("host", headers.authority().toString());
        }
        return request;
    }

    /**
     * RFC 9114 section 4.2: connection-specific fields are forbidden, {@code te} but for {@code trailers}.
     */
    static boolean isForbiddenHttp3ResponseHeader(String lowerCaseName, String value) {
        // Expects a lower-case name; te is allowed only with value trailers in any case, so "te:
        // gzip" is forbidden.
        return switch (lowerCaseName) {
            case "connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade" -> true;
            case "te" -> !"trailers".equalsIgnoreCase(value);
            default -> false;
        };
    }
}
