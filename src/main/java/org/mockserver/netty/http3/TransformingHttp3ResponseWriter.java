/*
 * Sends every plain HTTP/3 response through a TransformingWrites object, whose sink is the
 * inherited write, so the data-plane hooks run before the superclass sends anything. The override
 * of isResponseStarted also counts a claim on that object, so inherited code treats a response as
 * started from the moment it is claimed, even before any bytes are written. A failure with no
 * answer becomes a data-plane failure response sent through the same sink, skipped when the
 * superclass has already started a response.
 */
package org.mockserver.netty.http3;

import io.netty.channel.ChannelHandlerContext;

import org.mockserver.configuration.Configuration;
import org.mockserver.extension.DataPlaneHooks;
import org.mockserver.logging.MockServerLogger;
import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;
import org.mockserver.responsewriter.ControlPlaneFailureResponse;
import org.mockserver.responsewriter.TransformingWriter;
import org.mockserver.responsewriter.TransformingWrites;
import org.mockserver.scheduler.Scheduler;

/**
 * HTTP/3 response writer that passes responses through the data-plane hooks of {@link TransformingWriter}.
 */
public class TransformingHttp3ResponseWriter extends Http3ResponseWriter implements TransformingWriter {

    private final TransformingWrites writes;

    public TransformingHttp3ResponseWriter(Configuration configuration,
                                           MockServerLogger mockServerLogger,
                                           ChannelHandlerContext ctx,
                                           Scheduler scheduler,
                                           DataPlaneHooks hooks) {
        super(configuration, mockServerLogger, ctx);
        // The sink is the direct superclass write, so a response the hooks produce is written
        // without passing through them a second time.
        this.writes = new TransformingWrites(hooks, scheduler, mockServerLogger, this::writeWithoutHooks, () -> false);
    }

    /**
     * Writes the response directly, bypassing the hooks.
     */
    private void writeWithoutHooks(HttpRequest request, HttpResponse response, boolean apiResponse) {
        super.writeResponse(request, response, apiResponse);
    }

    /**
     * A response counts as started once the transforming writes have claimed it.
     */
    @Override
    boolean isResponseStarted() {
        // The claim is checked first, so a claimed response counts as started even if the
        // superclass has not yet started it.
        return writes.isClaimed() || super.isResponseStarted();
    }

    @Override
    public void writeResponse(HttpRequest request, HttpResponse httpResponse, boolean apiResponse) {
        writes.writeResponse(request, httpResponse, apiResponse);
    }

    @Override
    public void writeDataPlanePreflightResponse(HttpRequest request) {
        writes.untransformed(() -> super.writeDataPlanePreflightResponse(request));
    }

    @Override
    public void markDataPlane(HttpRequest request) {
        writes.markDataPlane(request);
    }

    @Override
    public void markGenerated() {
        writes.markGenerated();
    }

    @Override
    public boolean isClaimed() {
        return writes.isClaimed();
    }

    @Override
    public void writeUntransformed(HttpRequest request, HttpResponse httpResponse) {
        writes.writeUntransformed(request, httpResponse);
    }

    @Override
    public void failUnanswered(Throwable cause) {
        writes.failUnanswered(cause, (request, detail) -> {
            // The superclass check is used rather than the override, because the override also
            // counts the writes' claim and would block this write whenever the writes object is
            // claimed.
            if (!super.isResponseStarted()) {
                // Written through the sink with apiResponse false, so the failure response itself
                // is not passed to the hooks.
                writeWithoutHooks(request, ControlPlaneFailureResponse.dataPlaneFailureResponse(detail), false);
            }
        });
    }
}
