package org.mockserver.extension;

import org.mockserver.model.*;

/**
 * Users' extension point, found by {@link java.util.ServiceLoader}: the response to write in place of
 * {@code response}, which the server made itself when {@code generated}.
 */
public interface DataPlaneHooks {

    /**
     * Whatever this returns is what gets written; returning response itself passes the answer
     * through unchanged.
     */
    HttpResponse beforeResponse(HttpRequest request, HttpResponse response, boolean generated);
}
