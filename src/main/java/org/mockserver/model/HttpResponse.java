/*
 * A mutable response model: status, ordered multi-valued headers and a UTF-8 body, built by
 * chained setters.
 */
package org.mockserver.model;

import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * A response to write; headers keep their order.
 */
public class HttpResponse {

    /**
     * An untouched response is 200 with no headers and an empty body.
     */
    private int statusCode = 200;
    private final Map<String, List<String>> headers = new LinkedHashMap<>();
    /**
     * Never null, so writers can take its length without a check.
     */
    private byte[] body = new byte[0];

    public static HttpResponse response() {
        return new HttpResponse();
    }

    public static HttpResponse notFoundResponse() {
        return response().withStatusCode(404);
    }

    public HttpResponse withStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public HttpResponse withHeader(String name, String value) {
        // Repeating a name appends to that name's list; for example, x: a then x: b gives [a, b]
        // under x.
        headers.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        return this;
    }

    public HttpResponse withBody(String body) {
        this.body = body.getBytes(StandardCharsets.UTF_8);
        return this;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        // Returns the live map, so changes through it change this response.
        return headers;
    }

    public byte[] getBody() {
        return body;
    }
}
