package org.mockserver.responsewriter;

import org.mockserver.model.HttpResponse;

/**
 * The answer written when the data-plane path fails.
 */
public final class ControlPlaneFailureResponse {

    /**
     * Status 500 with the detail as its UTF-8 body; a null detail throws.
     */
    public static HttpResponse dataPlaneFailureResponse(String detail) {
        return HttpResponse.response().withStatusCode(500).withBody(detail);
    }
}
