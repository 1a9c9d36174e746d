/*
 * Wraps a java.util.logging Logger that may be null and exposes it along with a CONFIG-level
 * check. The nested PendingLogRecord builds a LogRecord up front and hands it to its logger only
 * when publish is called.
 */
package com.ellefen.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public abstract class BaseLogger implements LogTarget {

    private final StringBuilder m_buffer = new StringBuilder (256);
    private final Logger logger;
    public Logger getLogger() {
        return logger;
    }

    public BaseLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public String toString () { return m_buffer.toString ();}

    public boolean isConfigLoggable() {
        // The null test comes first, so an instance built without a logger reports false instead
        // of throwing.
        return null != logger &&  logger.isLoggable(Level.CONFIG);
    }

    /**
     * A log record bound to its logger, published on demand.
     */
    public static class PendingLogRecord {
        protected final Logger logger;
        protected final LogRecord record ;
        public PendingLogRecord(Logger logger, Level level, final String sourceMethod,
                final CharSequence message, final Throwable thrown) {
            super();
            this.logger = logger;
            record =  new LogRecord(
                    level, message.toString());
            // Unlike the outer class, this needs a non-null logger; its name becomes the record's
            // source class.
            record.setSourceClassName(logger.getName());
            record.setSourceMethodName(sourceMethod);
            record.setThrown(thrown);
        }
        protected void publish(){
            logger.log(record);
        }
    }
    StringWriter writer = new StringWriter();
    
    PrintWriter printWriter = new PrintWriter(writer);
}
