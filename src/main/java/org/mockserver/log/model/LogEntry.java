/*
 * A mutable log event built by chained setters, each returning the same instance. MockServerLogger
 * reads the level, format and arguments back when it emits the event.
 */
package org.mockserver.log.model;

import org.slf4j.event.Level;

/**
 * A log event: level, message format with {} placeholders, and arguments.
 */
public class LogEntry {

    private Level logLevel;
    private String messageFormat;
    private Object[] arguments;

    public Level getLogLevel() {
        return logLevel;
    }

    public LogEntry setLogLevel(Level logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public String getMessageFormat() {
        return messageFormat;
    }

    public LogEntry setMessageFormat(String messageFormat) {
        this.messageFormat = messageFormat;
        return this;
    }

    public Object[] getArguments() {
        return arguments;
    }

    /**
     * The varargs array is stored as given, and stays null if this setter is never called.
     */
    public LogEntry setArguments(Object... arguments) {
        this.arguments = arguments;
        return this;
    }
}
