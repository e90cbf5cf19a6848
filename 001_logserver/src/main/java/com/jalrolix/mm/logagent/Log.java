package com.jalrolix.mm.logagent;

import java.io.Serializable;

/**
 * One log entry that a client sends to the log server, keyed there by its logger name.
 */
public class Log implements Serializable {

    private static final long serialVersionUID = 1L;
    private String loggerName;
    private String message;

    public Log(String loggerName, String message) {
        this.loggerName = loggerName;
        this.message = message;
    }

    public String getLoggerName() {
        return loggerName;
    }

    @Override
    public String toString() {
        return loggerName + ": " + message;
    }
}
