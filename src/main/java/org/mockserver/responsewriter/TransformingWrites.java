/*
 * Decides, per exchange, whether a response goes straight to the write sink or first through the
 * DataPlaneHooks on the scheduler. Only data-plane responses outside an untransformed scope reach
 * the hook, and only the first of them; later ones are dropped. A hook that throws is answered
 * with a 500 carrying the error text. failUnanswered writes a failure answer when nothing has
 * reached the sink yet, and isClaimed combines the local claim with a check supplied by the owner.
 */
package org.mockserver.responsewriter;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.*;

import org.mockserver.extension.DataPlaneHooks;
import org.mockserver.log.model.LogEntry;
import org.mockserver.logging.MockServerLogger;
import org.mockserver.model.*;
import org.mockserver.scheduler.Scheduler;
import org.slf4j.event.Level;

/**
 * Runs data-plane responses through the hooks on the scheduler; one hooked response or failure answer claims the exchange.
 */
public class TransformingWrites {

    /**
     * The sink that every response finally reaches through writeNow.
     */
    public interface Write {
        void write(HttpRequest request, HttpResponse response, boolean apiResponse);
    }

    private final DataPlaneHooks hooks;
    private final Scheduler scheduler;
    private final MockServerLogger mockServerLogger;
    private final Write write;
    /**
     * Lets the owner report an answer made by other means; only isClaimed reads it.
     */
    private final BooleanSupplier answeredElsewhere;
    /**
     * Taken by the first hooked response or by a failure claim; once taken, later hooked responses
     * are dropped.
     */
    private final AtomicBoolean claimed = new AtomicBoolean();
    /**
     * Set before any response reaches the sink, so failUnanswered can tell the exchange already
     * has an answer.
     */
    private volatile boolean written;
    /**
     * Null until markDataPlane; while null, every response skips the hook. Volatile because it is
     * set and read on different threads.
     */
    private volatile HttpRequest dataPlaneRequest;
    private volatile boolean generated;
    /**
     * Not volatile, because it only matters on the thread running inside untransformed().
     */
    private boolean untransformed;

    public TransformingWrites(DataPlaneHooks hooks, Scheduler scheduler, MockServerLogger mockServerLogger, Write write, BooleanSupplier answeredElsewhere) {
        this.hooks = hooks;
        this.scheduler = scheduler;
        this.mockServerLogger = mockServerLogger;
        this.write = write;
        this.answeredElsewhere = answeredElsewhere;
    }

    public void markDataPlane(HttpRequest request) {
        dataPlaneRequest = request;
    }

    public void markGenerated() {
        generated = true;
    }

    public void writeResponse(HttpRequest request, HttpResponse response, boolean apiResponse) {
        // API responses, writes inside untransformed(), and exchanges never marked data plane are
        // written at once without claiming.
        if (apiResponse || untransformed || dataPlaneRequest == null) {
            writeNow(request, response, apiResponse);
        } else if (!claimed.compareAndSet(false, true)) {
            log(Level.INFO, "dropping response:{} to an answered exchange", response.getStatusCode());
        } else {
            // The hook runs later on a scheduler thread, so written stays false until this task
            // writes.
            scheduler.submit(() -> {
                HttpResponse answer;
                try {
                    answer = hooks.beforeResponse(request, response, generated);
                } catch (RuntimeException e) {
                    log(Level.WARN, "data-plane hook failed:{}", e);
                    answer = ControlPlaneFailureResponse.dataPlaneFailureResponse(detail(e));
                }
                writeNow(request, answer, false);
            });
        }
    }

    /**
     * Inside action, writeResponse skips both hook and claim; the flag is cleared in finally even
     * if action throws.
     */
    public void untransformed(Runnable action) {
        untransformed = true;
        try {
            action.run();
        } finally {
            untransformed = false;
        }
    }

    /**
     * Writes directly, ignoring the claim, the hook and the data-plane mark.
     */
    public void writeUntransformed(HttpRequest request, HttpResponse response) {
        writeNow(request, response, false);
    }

    private void writeNow(HttpRequest request, HttpResponse response, boolean apiResponse) {
        // Marked before the sink runs, so a response the sink then drops still counts as written.
        written = true;
        write.write(request, response, apiResponse);
    }

    public boolean isClaimed() {
        return claimed.get() || answeredElsewhere.getAsBoolean();
    }

    /**
     * Only the first caller gets true; a hooked response or another failure claim makes it false.
     */
    public boolean claimForFailure() {
        return claimed.compareAndSet(false, true);
    }

    public void failUnanswered(Throwable cause, BiConsumer<HttpRequest, String> failureWriter) {
        // A response that is claimed but still waiting for its hook does not count as written. The
        // request passed on is null when the exchange was never marked data plane.
        if (!written) {
            claimed.set(true);
            log(Level.WARN, "answering failed exchange:{}", cause);
            failureWriter.accept(dataPlaneRequest, detail(cause));
        }
    }

    /**
     * Uses the message when there is one, else the class name; for example, new IOException()
     * gives "java.io.IOException".
     */
    private static String detail(Throwable cause) {
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
    }

    private void log(Level level, String messageFormat, Object argument) {
        mockServerLogger.logEvent(new LogEntry().setLogLevel(level).setMessageFormat(messageFormat).setArguments(argument));
    }
}
