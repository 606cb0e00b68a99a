package org.mockserver.closurecallback.websocketregistry;

/**
 * Stand-in for the larger server's callback client registry, which nothing here reads.
 */
public class WebSocketClientRegistry {
}
