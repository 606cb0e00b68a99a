/*
 * Emits a LogEntry through an SLF4J logger named after the given class.
 */
package org.mockserver.logging;

import org.mockserver.log.model.LogEntry;
import org.slf4j.*;

/**
 * Logs {@link LogEntry} events through SLF4J.
 */
public class MockServerLogger {

    private final Logger logger;

    public MockServerLogger(Class<?> loggerClass) {
        logger = LoggerFactory.getLogger(loggerClass);
    }

    public void logEvent(LogEntry logEntry) {
        // Logs at the entry's own level, and the arguments fill the {} placeholders in order.
        logger.atLevel(logEntry.getLogLevel()).log(logEntry.getMessageFormat(), logEntry.getArguments());
    }
}
