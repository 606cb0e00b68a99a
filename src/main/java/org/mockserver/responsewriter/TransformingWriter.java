package org.mockserver.responsewriter;

import org.mockserver.model.*;

/**
 * A response writer that passes data-plane responses through the data-plane hooks.
 */
public interface TransformingWriter {

    /**
     * apiResponse true writes at once without the hooks.
     */
    void writeResponse(HttpRequest request, HttpResponse response, boolean apiResponse);

    void writeDataPlanePreflightResponse(HttpRequest request);

    void markDataPlane(HttpRequest request);

    void markGenerated();

    /**
     * Also true when the exchange was answered outside the hooks, such as by a gRPC deadline.
     */
    boolean isClaimed();

    void writeUntransformed(HttpRequest request, HttpResponse response);

    /**
     * Writes a failure answer only when nothing has been written yet.
     */
    void failUnanswered(Throwable cause);
}
