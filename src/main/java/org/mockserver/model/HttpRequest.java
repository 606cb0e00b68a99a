/*
 * A mutable request model, built by chained setters and read back through getters.
 */
package org.mockserver.model;

import java.util.*;

/**
 * A received request; each header name keeps its first value.
 */
public class HttpRequest {

    private String method;
    private String path;
    /**
     * Case-insensitive keys, so "Origin" and "origin" find the same entry.
     */
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public static HttpRequest request() {
        return new HttpRequest();
    }

    public HttpRequest withMethod(String method) {
        this.method = method;
        return this;
    }

    public HttpRequest withPath(String path) {
        this.path = path;
        return this;
    }

    public HttpRequest withHeader(String name, String value) {
        // The first value per name wins; for example, adding Host a and then host b keeps a.
        headers.putIfAbsent(name, value);
        return this;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public String getFirstHeader(String name) {
        // A missing header reads as "" rather than null, so callers can call isEmpty or startsWith
        // directly.
        return headers.getOrDefault(name, "");
    }
}
