/*
 * Sends byte data through java.util.logging. logBytes packs an entry number, a byte-array slice
 * (offset and length) and a history list into a parameter array. It wraps them in a
 * ParameterizedRecord with an empty message and publishes it to the logger named after this class.
 */
package com.ellefen.util.logging;

import com.ellefen.jdbcsnoop.SnoopHistory;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JitLogHandler extends BaseLogger {

    /** The most snoop history entries and stream bytes a caller keeps for one record. */
    protected final int maxElements;
    protected final int maxStreamBytes;

    /**
     * Publishes through the logger named after this class.
     */
    public JitLogHandler(int maxElements, int maxStreamBytes) {
        // The logger name equals this class's name, so that name's configured level and handlers
        // decide what gets through.
        super(Logger.getLogger(JitLogHandler.class.getName()));
        this.maxElements = maxElements;
        this.maxStreamBytes = maxStreamBytes;
    }

    // Not usable; always throws.
    protected JitLogHandler() {
        super(null);
        throw new UnsupportedOperationException(
                "Please use the constructor JitLogHandler(int maxElements, int maxStreamBytes)");
    }

    
    public void logBytes(Level level, int entry, byte[] bytes, int offset, int length, LinkedList<SnoopHistory.Entry> history) {
      
        final Logger logger = getLogger();
        if (null != logger) {
            // The order fixes parameter indices 0 to 4 (entry, bytes, offset, length, history) for
            // anything that reads getParameters.
            Object[] params = new Object[] { entry, bytes, offset, length, history };
            new ParameterizedRecord(
                    logger, level, params).publish();
        }
    }


    protected static class  ParameterizedRecord extends PendingLogRecord {
        public ParameterizedRecord( Logger logger,
                Level level,  Object[] params) {
            // The empty message meets the superclass's non-null requirement; the content travels
            // only in the parameters.
            super(logger,level,null,"",null);
            record.setParameters(params);
        }      

    }
}
