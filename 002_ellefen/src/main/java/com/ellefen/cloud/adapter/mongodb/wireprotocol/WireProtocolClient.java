/*
 * Runs reads, writes and metadata commands against a MongoDB server and walks the BSON replies.
 * Each request goes out through sendCommand, which first takes the connection's shared input from
 * whichever client held it. readBatch then reads the reply header and document count, and
 * appendDocument hands out documents one at a time: from the current batch, then from a cached
 * command-cursor first batch, then through getMore while the cursor id is non-zero. Most request
 * methods call reset first, so cursor state from the previous reply is dropped. On servers before
 * 2.6, writes go out through writeCommand with no reply of their own and are checked with
 * getLastError; newer servers get write commands whose single reply document checkWriteResult
 * decodes.
 */
package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.error.ErrorCatalog;
import com.ellefen.cloud.adapter.UpdateStatement;
import com.ellefen.cloud.adapter.mongodb.Aggregation;
import com.ellefen.cloud.adapter.mongodb.IntegerHandler;
import com.ellefen.cloud.adapter.mongodb.ErrorFactory;
import com.ellefen.cloud.adapter.mongodb.LongHandler;
import com.ellefen.cloud.adapter.mongodb.MongoDbSession;
import com.ellefen.cloud.adapter.mongodb.NamespaceFilter;
import com.ellefen.cloud.adapter.mongodb.CollectionInfo;
import com.ellefen.cloud.adapter.mongodb.MongoDBReader;
import com.ellefen.cloud.adapter.mongodb.ServerInfo;
import com.ellefen.cloud.adapter.mongodb.StringHandler;
import com.ellefen.cloud.adapter.mongodb.network.InputBuffer;
import com.ellefen.cloud.adapter.mongodb.network.NetworkConnection;
import com.ellefen.cloud.adapter.mongodb.network.OutputBuffer;
import com.ellefen.cloud.adapter.mongodb.network.ProtocolHandler;
import com.ellefen.cloud.adapter.mongodb.network.ResultInputBuffer;
import com.ellefen.cloud.adapter.mongodb.schemainfo.DocumentTable;
import com.ellefen.cloud.adapter.query.Query;
import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.SchemaProvider;
import com.ellefen.cloud.adapter.schematool.Table;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.util.DecodeException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Speaks the MongoDB wire protocol over one NetworkConnection. It sends queries, commands and
 * writes, and reads reply batches and cursors. Several clients share the connection's input
 * buffer, and connection.protocolHandler marks the one whose reply that buffer currently holds.
 */
public class WireProtocolClient implements SchemaProvider, ProtocolHandler {

    public NetworkConnection connection;
    /**
     * Number of documents in the reply batch that readBatch last read; readIndex runs from 0 up to
     * it.
     */
    int returnedCount;
    int readIndex; // points to the next document to be read
    /**
     * Post-incremented for each message sent, so requestId - 1 is the id of the last message;
     * callers pass it to readBatch to match the reply.
     */
    int requestId = 0;
    /**
     * Server cursor of the current result; 0 means no further batches, which makes getMore and
     * killCursor do nothing.
     */
    long cursorId;
    /**
     * Namespace sent with every getMore; sendCommand sets it from the request, and readBatch or
     * listTablesModern copy it from a command cursor's ns field.
     */
    byte[] namespace;
    MongoDbSession session;
    Query query;
    /**
     * Private copy of this client's unread reply, made by releaseBuffer when another client takes
     * the shared input, and cleared and reused on later handovers.
     */
    ResultInputBuffer overflowBuffer = null;
    /**
     * Where replies are read from: the connection's input while this client owns it, or
     * overflowBuffer after a handover.
     */
    public InputBuffer buffer;
    protected ErrorFactory errors;
    private com.ellefen.cloud.adapter.mongodb.Counters statistics;
    /**
     * Per-query flags set by executeQuery: useCommand is passed to QueryMessage, awaitingAggregate
     * makes the next readBatch parse an aggregation cursor reply, and hasHavingClause lets that
     * parse accept an empty result.
     */
    public boolean useCommand;
    private boolean awaitingAggregate;
    public boolean hasHavingClause;

    /**
     * Bytes of the message header, added to the body size to give the message length.
     */
    private static int messageHeaderSize = 16;

    /**
     * BSON element names looked up with FlatProjection.find; they are kept as raw bytes and
     * matched against reply buffers without decoding.
     */
    private static final byte[] DOLLAR_ERR_BYTES = {'$', 'e', 'r', 'r'};
    private static final byte[] DATABASES_BYTES = {'d', 'a', 't', 'a', 'b', 'a', 's', 'e', 's'};
    private static final byte[] NAME_BYTES = {'n', 'a', 'm', 'e'};
    private static final byte[] TYPE_BYTES = {'t', 'y', 'p', 'e'};
    private static final byte[] CURSOR_BYTES = {'c', 'u', 'r', 's', 'o', 'r'};
    private static final byte[] ID_BYTES = {'i', 'd'};
    private static final byte[] FIRST_BATCH_BYTES = {'f', 'i', 'r', 's', 't', 'B', 'a', 't', 'c', 'h'};
    private static final byte[] NS_BYTES = {'n', 's'};
    private static final byte[] VERSION_BYTES = {'v', 'e', 'r', 's', 'i', 'o', 'n'};
    private static final byte[] SET_NAME_BYTES = {'s', 'e', 't', 'N', 'a', 'm', 'e'};
    private static final byte[] IS_MASTER_BYTES = {'i', 's', 'm', 'a', 's', 't', 'e', 'r'};
    private static final byte[] MSG_BYTES = {'m', 's', 'g'};
    private static final byte[] PRIMARY_BYTES = {'p', 'r', 'i', 'm', 'a', 'r', 'y'};
    private static final byte[] SECONDARY_BYTES = {'s', 'e', 'c', 'o', 'n', 'd', 'a', 'r', 'y'};
    private static final byte[] HOSTS_BYTES = {'h', 'o', 's', 't', 's'};
    private static final byte[] PASSIVES_BYTES = {'p', 'a', 's', 's', 'i', 'v', 'e', 's'};
    private static final byte[] MAX_MESSAGE_SIZE_BYTES = {'m', 'a', 'x', 'M', 'e', 's', 's', 'a', 'g', 'e', 'S', 'i', 'z', 'e', 'B', 'y', 't', 'e', 's'};
    private static final byte[] MAX_BSON_OBJECT_SIZE_BYTES = {'m', 'a', 'x', 'B', 's', 'o', 'n', 'O', 'b', 'j', 'e', 'c', 't', 'S', 'i', 'z', 'e',};
    private static final byte[] MAX_WIRE_VERSION_BYTES = {'m', 'a', 'x', 'W', 'i', 'r', 'e', 'V', 'e', 'r', 's', 'i', 'o', 'n',};
    protected static final byte[] OK_BYTES = {'o', 'k',};
    private static final byte[] ERR_BYTES = {'e', 'r', 'r',};
    protected static final byte[] CODE_BYTES = {'c', 'o', 'd', 'e',};
    private static final byte[] CONNECTION_ID_BYTES = {'c', 'o', 'n', 'n', 'e', 'c', 't', 'i', 'o', 'n', 'I', 'd',};
    private static final byte[] WTIME_BYTES = {'w', 't', 'i', 'm', 'e',};
    private static final byte[] N_BYTES = {'n',};
    protected static final byte[] ERRMSG_BYTES = {'e', 'r', 'r', 'm', 's', 'g',};


    /**
     * Reusable lookup key for readFields, refilled for each element so that map lookups need no
     * new key; new map entries get their own FieldName copy.
     */
    protected FieldName keyCache;
    /**
     * Command-cursor state from parseCommandReply: firstReply wraps the reply's cursor
     * subdocument, secondReply walks its firstBatch array, and replySpan holds the span of the
     * batch document last handed out. All three point into the reply's buffer.
     */
    protected FlatProjection firstReply;
    protected FlatProjection secondReply;
	protected int[] replySpan;

    /**
     * Same as the two-argument form, but also keeps statistics, into which killCursor writes the
     * row count and which reset clears.
     */
    public WireProtocolClient(MongoDbSession session, NetworkConnection connection, com.ellefen.cloud.adapter.mongodb.Counters statistics) {
        this(session, connection);
        this.statistics = statistics;
    }

    /**
     * Takes the connection's input as the starting view without claiming it;
     * connection.protocolHandler is set only by the first sendCommand.
     */
    public WireProtocolClient(MongoDbSession session, NetworkConnection connection) {
        this.connection = connection;
        this.session    = session;
        this.errors     = session.getErrors();
        buffer = connection.getInput();
    }

    // -----------------------------------------------------------------------
    // Cursor reading
    // -----------------------------------------------------------------------

    /**
     * Check if there are more documents available to be read from the cursor. When the first batch of a
     * command cursor is cached, this reports whether that batch has more documents.
     */
    public boolean hasMore() {
        // While secondReply is set, only the rest of its firstBatch counts; neither readIndex nor
        // cursorId is consulted then.
        if (null != secondReply) {
            return secondReply.hasNext();
        }
        return (readIndex < returnedCount);
    }

    /**
     * Append next document read from the cursor to the given output
     * 
     * @param output
     *            buffer to append to
     */
    public boolean appendDocument(FlatProjection output, boolean mustCheck) throws AdapterException {
        // Three sources, in order: documents still in the current reply batch, then the cached
        // firstBatch of a command cursor, then a getMore on the open cursor. If none applies
        // (batch used up and cursorId 0), output is left unchanged and true is still returned.
        if (readIndex < returnedCount) {
            buffer.accept(output);
            // With mustCheck, a document that carries a cursor field is taken as a command-cursor
            // reply. parseCommandReply rewraps output onto the first document of its firstBatch,
            // or returns false when that batch is empty, in which case readIndex is not advanced.
            if (mustCheck && (null != output.find(CURSOR_BYTES))) {
                if (!parseCommandReply(output)) {
                   return false;
                }
            }
            readIndex++;
        } else if (secondReply != null && secondReply.hasNext()) {
            // replySpan receives the next batch element's span, and output is pointed at it inside
            // the reply buffer that firstReply wraps; nothing is copied.
            secondReply.next(replySpan);
            output.wrap(firstReply.getBuffer(), replySpan);
            readIndex++;
        } else if (0 != cursorId) {
            // getMore replaces the batch: readBatch sets readIndex to 0 and returnedCount to the
            // new count, so the first document of the new batch is read next.
            getMore();
            // The last batch arrives with cursor id 0, so what decides is whether it holds
            // documents.
            if (0 < returnedCount) {
                buffer.accept(output);
                readIndex++;
            }
        }

        return true;
    }

    /**
     * Append next document read from the cursor to the given output
     * 
     * @param output
     *            buffer to append to
     */
    public boolean appendDocumentChecked(FlatProjection output) throws AdapterException {
        return appendDocument(output, true);
    }

    /**
     *  Append Cached Document
     *  
     *  Rebuilds an output document using the cached output from
     *  previous queries.
     */
    public boolean appendCachedDocument(FlatProjection output) throws AdapterException {
    	// If we are past one record and have a reply span then we reuse the cached record
    	if (readIndex >= 1 && (null != replySpan)) {
    		output.wrap(firstReply.getBuffer(), replySpan);
    		return true;
    	}
    	// Before the first document, or with no command cursor, this is an ordinary checked read;
    	// after it, output is only rewrapped onto the document replySpan points at, and readIndex
    	// does not move.
    	return appendDocument(output, true);
    }

    /**
     * Turns a reply whose cursor subdocument has id, firstBatch and ns into a cached batch.
     * cursorId is read as an int64 from the id value, secondReply iterates firstBatch, and reply
     * is rewrapped onto its first document, whose span stays in replySpan. Returns false only when
     * firstBatch is empty. When any of the three fields is missing it returns true and leaves
     * reply and cursorId as they were, though firstReply is still replaced.
     */
    protected boolean parseCommandReply(FlatProjection reply) {
        // setup first batch
        firstReply = new FlatProjection();
        byte[] cursorBuf = reply.getBuffer();
        int[] cursorSpan = reply.find(CURSOR_BYTES);
        firstReply.wrap(cursorBuf, cursorSpan);
        int[] idSpan, firstBatchSpan;
        if((idSpan = firstReply.find(ID_BYTES)) != null &&
           (firstBatchSpan = firstReply.find(FIRST_BATCH_BYTES)) != null &&
           firstReply.find(NS_BYTES) != null) {
            cursorId = FlatProjection.readInt64(cursorBuf, idSpan[1]);
            secondReply = new FlatProjection();
            secondReply.wrap(cursorBuf, firstBatchSpan);
            if (!secondReply.hasNext()) {
                // no documents
            	return false;
            }
            // copy first document
            replySpan = new int[3];
            secondReply.next(replySpan);
            // prepare output
            reply.wrap(cursorBuf, replySpan);
        }
        return true;
    }

    // -----------------------------------------------------------------------
    // Commands

    public void killCursor() throws AdapterException {
        if (null != statistics) {
            statistics.rowsReturned = returnedCount;
        }
        if (0L == cursorId) {
            return;
        }
        KillCursorsMessage killCursor = new KillCursorsMessage();
        killCursor.addCursorId(cursorId);
        writeCommand(killCursor);
    }

    /**
     * Clears per-request cursor state. returnedCount, firstReply and overflowBuffer are left
     * alone; readBatch sets returnedCount afresh.
     */
    protected void reset() {
        this.query = null;
        // A command cursor's cached batch belongs to the previous reply.
        secondReply = null;
        replySpan = null;
        readIndex = 0;
        namespace = null;
        // With cursorId 0, getMore and killCursor do nothing until a new reply opens a cursor.
        cursorId = 0L;
        if (null != statistics) {
            statistics.reset();
        }
    }

    /**
     * The handover comes first. If this client already owns the shared input, the previous message
     * is finished on it; if another client does, that client's releaseBuffer moves its unread
     * reply into its own overflow copy. Only then is the input taken over, so the reply to this
     * message does not mix with an older one.
     */
    protected void sendCommand(Counters req) throws AdapterException {
        // use connection internal buffer
        if (null != connection.protocolHandler) {
            if (this == connection.protocolHandler) {
                buffer.finishMessage();
            } else {
                connection.protocolHandler.releaseBuffer();
            } 
        }
        connection.protocolHandler = this;
        // Fetched again because releaseBuffer may have left buffer pointing at overflowBuffer.
        buffer = connection.getInput();
        
        // save namespace
        byte[] ns = req.getNamespaceBytes();
        // A request without a namespace keeps the previous one, so a later getMore still targets
        // the open cursor's collection.
        if (null != ns) {
            namespace = ns;
        }

        OutputBuffer outputBuffer = connection.getOutput();
        // set message header
        outputBuffer.writeMessageLength(messageHeaderSize + req.getBodySize());
        // The length counts the 16 header bytes plus the body: a 40-byte body gives 56. After the
        // post-increment, requestId - 1 is this message's id, which callers pass to readBatch.
        outputBuffer.writeInt(requestId++);
        outputBuffer.writeInt(-1);

        // write msg
        req.write(outputBuffer);

        // flush connection
        outputBuffer.flush();
        // The input view is reset after the flush and before any reply to this message is read.
        buffer.reset();
    }

    /**
     * Frames and sends a message the way sendCommand does, but leaves the shared input and its
     * owner untouched and does not reset the input. It is used for kill cursors and for the legacy
     * insert, modify and batch messages, whose outcome a following getLastError fetches.
     */
    private final void writeCommand(Counters req) throws AdapterException {
        // save collection name
        byte[] ns = req.getNamespaceBytes();
        if (null != ns) {
            namespace = ns;
        }
        
        OutputBuffer outputBuffer = connection.getOutput();
        // set message header
        outputBuffer.writeMessageLength(messageHeaderSize + req.getBodySize());
        outputBuffer.writeInt(requestId++);
        outputBuffer.writeInt(-1);

        // write msg
        req.write(outputBuffer);
        // flush connection
        outputBuffer.flush();
    }
    
    /**
     * Ensure no reply is pending
     * @throws AdapterException
     */
    public void releaseBuffer() throws AdapterException {
    	// ensures there is no reply pending in the buffer
    	int remaining    = buffer.writePos - buffer.readPos;
    	// messageLength - bytesRead is the part of the current message that has not yet come off
    	// the stream.
    	int remainingFSN = buffer.messageLength - buffer.bytesRead;
        // Unread bytes in this client's view belong to its unfinished reply: those already in buffer
        // (readPos to writePos) and those still pending on the stream (bytesRead to messageLength).
        // They are moved into a private ResultInputBuffer so the shared input buffer can go to
        // another client, and this client keeps reading its reply from the copy.
        if (0 != remaining || 0 != remainingFSN) {
        	// Well, there is a pending reply
        	if (null == overflowBuffer) {
        		// Created on the first handover only; later handovers clear and reuse it.
        		overflowBuffer = new ResultInputBuffer(connection, 24);
        	} else {
        		overflowBuffer.clear();
        	}
        	// The copy takes over the same message progress, so reads from it know where the reply
        	// ends.
        	overflowBuffer.messageLength = buffer.messageLength;
        	overflowBuffer.bytesRead = buffer.bytesRead;

            if (0 < remaining) {
        	    System.arraycopy(buffer.buffer, buffer.readPos, overflowBuffer.buffer, 0, remaining);
        	    overflowBuffer.writePos = remaining;
            }
            if (0 < remainingFSN) {
            	// Pulling the rest of this reply off the stream here leaves the stream at the next
            	// reply, for whichever client sends next.
            	overflowBuffer.readFromStream(buffer.stream, remainingFSN);
            }
    		// Nobody owns the input afterwards; the next sendCommand from any client claims it.
    		connection.protocolHandler = null;
        	buffer = overflowBuffer;
        } else {
    		connection.protocolHandler = null;
        	buffer = connection.getInput();
        }
    	
    }

    /**
     * Runs a query and reads its first batch, returning the document count readBatch reports; for
     * aggregation cursors that count comes after readBatch's cursor handling. When logging is
     * enabled the log entry is written in finally, so a failing query is logged with success
     * false. A startTime of 0 marks logging as off.
     */
    public int executeQuery(Query query) throws AdapterException {
        reset();

        this.query = query;

        long startTime = 0;
        int userCount = 0;
        boolean success = false; 

        if (session.logBuilder.isEnabled()) { // Check once
            // Record log before query
            startTime = System.currentTimeMillis();
        }
        try {
            useCommand = false;
            awaitingAggregate = false;
            hasHavingClause = false;

            // Only aggregation queries set the flags; other queries leave all three false, so
            // readBatch takes the plain path.
            if (null != query && null != query.getAggregation()) {
                useCommand = session.isNativeCompatible(query);
                // If the server version is 2.6 or later then we will await aggregate results
                if (session.getTopology().getVersion() >= 20600) {
                    // The reply is then a cursor document, which readBatch parses instead of a
                    // plain batch.
                    awaitingAggregate = true;
                }
                if (null != ((Aggregation)query.getAggregation()).getHaving() ) {
                    hasHavingClause = true;
                }
            }

            // build request
            sendCommand(new QueryMessage(session, query, useCommand));

            // fetch first batch if any
            userCount = readBatch(requestId - 1);
            success = true;
        } finally {
            if (0 != startTime) {
                // Log returned
                session.logBuilder.start(success, startTime)
                                          .add("cursorID", cursorId)
                                          .add("fetchSize", session.getNativeFetchSize())
                                          .add("count", userCount)
                                          .log("BSONRequest.executeQuery");
            }
        }
        return userCount;
    }

    /**
     * Sends all rows of the statement in one write command and expects a single reply document. An
     * empty statement returns 0 with nothing sent. Any reply count other than one raises the
     * too-many-replies error; otherwise checkWriteResult decodes the reply and returns the
     * server's n.
     */
    protected int sendBatch(UpdateStatement input, WriteCommand cmd) throws AdapterException {
        if (0 == input.rows.length) {
            return 0;
        }
        for (int i = 0; i < input.rows.length; i += 1) {
            // append document to command
            cmd.addDocument(input.rows[i]);
        }
        sendCommand(cmd);

        // wait for response
        readBatch(requestId - 1);
        if (1 == returnedCount) {
            return checkWriteResult();
        } else {
            throw errors.createTooManyRepliesError();
        }
    }

    /**
     * The collection a write goes to.
     */
    private static CollectionInfo collectionOf(UpdateStatement input) {
        // The statement's table carries a CollectionInfo as its native table; the legacy paths use
        // its schema's name as the database for getLastError.
        return (CollectionInfo) input.table.getNativeTable();
    }

    /**
     * Returns the number of documents written: the server's n, except on servers before 2.6,
     * whose getLastError reports n 0 for inserts, so there every row counts once it succeeds.
     */
    public int executeWrite(UpdateStatement input) throws AdapterException {
        if (session.getTopology().getVersion() >= 20600) {
            return executeInsertCommand(input);
        } else {
            // Legacy inserts get no reply of their own; the getLastError below reports a failure
            // by throwing.
            reset();

            // send request in insert message
            writeCommand(new InsertMessage(session, input));

            // get the last error
            getLastError(collectionOf(input).getSchema().getName());
            return input.rows.length;
        }
    }

    protected int executeInsertCommand(UpdateStatement input) throws AdapterException {
        return sendBatch(input, new InsertCommand(session, collectionOf(input), input.columns));
    }

    public int executeDeleteCommand(UpdateStatement input) throws AdapterException {
        if (session.getTopology().getVersion() >= 20600) {
            // On 2.6 and later, deletes go through the ModifyCommand.
            return executeUpdateCommand(input);
        } else {
            reset();
            // count sums the n that getLastError returns for each operation.
            int count = 0;

            ModifyMessage cmd = new ModifyMessage(session, input);
            // Legacy path: one message and one getLastError per operation; each write of the
            // message sends its next operation. getLastError throws on an error, so the loop
            // stops after the failing operation.
            for (int i = 0; i < cmd.operations.length; i += 1) {
                writeCommand(cmd);
                // get the last error
                count += getLastError(collectionOf(input).getSchema().getName());
            }
            return count;
        }
    }

    protected int executeUpdateCommand(UpdateStatement input) throws AdapterException {
        return sendBatch(input, new ModifyCommand(session, collectionOf(input), input.columns));
    }

    /**
     * Execute a batch write, as a write command on servers 2.6 and later, otherwise as legacy messages
     * each followed by getLastError.
     * 
     * @param input
     *            write request to be executed
     */
    public int executeBatchWrite(UpdateStatement input) throws AdapterException {
        if (session.getTopology().getVersion() >= 20600) {
            return executeBatchCommand(input);
        } else {
            // Same pattern as the legacy delete path: cmd is written once per operation and each
            // write is followed by getLastError, whose n is summed and whose errors end the loop
            // by throwing.
            BatchMessage cmd = new BatchMessage(session, input);
            int count = 0;

            for (int i = 0; i < cmd.operations.length; i += 1) {
                // send request and get the last error
                writeCommand(cmd);
                count += getLastError(collectionOf(input).getSchema().getName());
            }
            return count;
        }
    }

    protected int executeBatchCommand(UpdateStatement input) throws AdapterException {
        return sendBatch(input, new BatchCommand(session, collectionOf(input), input.columns));
    }

    /**
     * Check write command result and throw exception on error; returns the reply's n.
     */
    protected int checkWriteResult() throws AdapterException {
        // Reads the single reply document through the checked path, which rewraps it only if the
        // reply carries a cursor field.
        FlatProjection reply = new FlatProjection();

        appendDocumentChecked(reply);

        // resolve bytes and check for errors
        WriteCommandResult result;
        try {
            // Invalid BSON in the reply is rethrown as an invalid data error.
            result = new WriteCommandResult(reply, connection.codec);
        } catch (DecodeException invalidBson) {
            throw errors.invalidData(invalidBson);
        }

        // ok 1 does not mean every write succeeded: write errors and a write concern error can
        // still be present, so they are checked next. A non-ok reply throws its error message, or
        // a fixed message when it has none.
        if (isOkReply(reply.data, reply.find(OK_BYTES))) {
        	throwWriteErrors(result);
        }
        else
        {
        	String errMsg = result.getErrorMessage();
        	if (null == errMsg) {
        		errMsg = "Write failed. Please check server logs for more details.";
        	}
        	throw errors.createCommandError(errMsg);
        }
        // Reached only when nothing was thrown; the count is the reply's n.
        return result.getCount();
    }

    /**
     * Builds one line per error, the write concern error first, each as code : errmsg, and throws
     * a write error if any line was made. Example: a write concern error with code 1 and write
     * errors with codes 2 and 3 give three lines, 1 : ..., 2 : ..., 3 : ....
     */
    protected void throwWriteErrors(WriteCommandResult result) throws AdapterException {
        StringBuilder errorMessage = new StringBuilder();
        // process the write concern error and write errors
        WriteCommandResult.WriteConcernError wce = result.getWriteConcernError();
        if (null != wce) {
            errorMessage.append(wce.getCode()).append(" : ").append(wce.getErrmsg());
        }
        WriteCommandResult.WriteError[] writeErrors = result.getWriteErrors();
        if (0 < writeErrors.length) {
        	// The newline between the write concern line and the first write error is added only
        	// when both exist.
        	if (errorMessage.length()>0) {
        		errorMessage.append('\n');
        	}
            for (int i = 0; i < writeErrors.length; i++) {
                if (i > 0) {
                    errorMessage.append('\n');
                }
                errorMessage.append(writeErrors[i].getCode()).append(" : ").append(writeErrors [i].getErrmsg());
            }
        }

        if (errorMessage.length() > 0) {
            throw errors.writeError(errorMessage.toString());
        }
    }

    /**
     * Determine the authentication state by sending a command for the given database, unless it is already known.
     * 
     * @throws AdapterException
     */
    public void checkAuthEnabled(String defaultDbName) throws AdapterException {
        // getAuthEnabled stays null until decided, so the check runs once; after that the stored
        // true or false is kept.
        if (null == session.getAuthEnabled()) {
            // Set authentication state for the namespace
            QueryMessage cmd = new QueryMessage(session);
            cmd.prepareAuthCheck(defaultDbName);
            
            // build request
            sendCommand(cmd);

            // wait for response
            buffer.readHeader(1, requestId - 1);

            // Parse reply header
            ReplyOperation reply = new ReplyOperation(buffer, errors);
            // Unlike readBatch, this parses the header by hand, so session.sequence and batchSize
            // stay untouched and no aggregate handling applies. readIndex, returnedCount and
            // cursorId are set here because appendDocumentChecked below depends on them.
            readIndex = 0;
            returnedCount = reply.readHeader();
            cursorId = reply.getCursorId();
            // All done unless we hit an error
            FlatProjection document =  new FlatProjection();
            appendDocumentChecked(document);

            if (null == document.data) {
                // An empty document is equally valid
                session.setAuthEnabled(false);
            } else {
                // A $err field, or failing that an errmsg field, decides the result: auth counts
                // as enabled only when its text is an authorization error. A reply with neither
                // field means disabled.
                int[] errSpan;
                byte[] buf = document.getBuffer();
                if ((null == (errSpan = document.find(DOLLAR_ERR_BYTES))) && 
                    (null == (errSpan = document.find(ERRMSG_BYTES)))) {
                    session.setAuthEnabled(false);
                } else {
                    String err = new String(buf, errSpan[1], errSpan[2]);
                    session.setAuthEnabled(ErrorFactory.isAuthorizationError(err));
                }
            }
        }
    }

    /**
     * Whether a command reply's ok field is 1.
     */
    protected boolean isOkReply(byte[] buf, int[] span) {
        // ok must be a double 1.0 or an int32 1; any other type or value, or a missing field,
        // gives false. span[0] is the type byte and span[1] the value start. A double 1.0 is
        // stored little-endian as 00 00 00 00 00 00 F0 3F, which the first test matches after type
        // 0x01. The second test matches type 0x10 followed by 01 00 00 00.
        if (null != span) {
            // Check 64-bit value OK == 1.0
            if (buf[span[0]] == 0x01 &&
                buf[span[1]] == 0x00 &&
                buf[span[1] + 1] == 0x00 &&
                buf[span[1] + 2] == 0x00 &&
                buf[span[1] + 3] == 0x00 &&
                buf[span[1] + 4] == 0x00 &&
                buf[span[1] + 5] == 0x00 &&
                buf[span[1] + 6] == (byte) 0xf0 &&
                buf[span[1] + 7] == (byte) 0x3f)
            {
                return true;
            }
            // Check int32 value OK == 1
            if (buf[span[0]] == 0x10 &&
                buf[span[1]] == 0x01 &&
                buf[span[1] + 1] == 0x00 &&
                buf[span[1] + 2] == 0x00 &&
                buf[span[1] + 3] == 0x00)
            {
                return true;
            }
        }
    	return false;
    }
    
    /**
     * Reads the reply to request responseTo and sets returnedCount, readIndex 0 and cursorId. For
     * a plain reply, cursorId comes from the reply header and session.sequence grows by the count.
     * For an awaited aggregate, the first document is a command reply: its cursor sets cursorId
     * and namespace, an empty result is accepted only with a HAVING clause, and other failures
     * throw error 9548. session.batchSize goes up once per call.
     */
    protected int readBatch(int responseTo) throws AdapterException {
        buffer.readHeader(1, responseTo);

        // Parse reply header
        ReplyOperation reply = new ReplyOperation(buffer, errors);
        readIndex = 0;
        returnedCount = reply.parseReply();

        if (awaitingAggregate) {
            // Cleared before the getMore below, so the nested readBatch that getMore causes takes
            // the plain path.
            awaitingAggregate = false;
            if (0 < returnedCount) {
                String       errStr = "";
                FlatProjection reply2 = new FlatProjection();
                byte[]    buffer = null;
                int[]        span = null;
                // A checked read: if the reply carries a cursor with id, firstBatch and ns,
                // parseCommandReply caches the batch and sets replySpan.
                appendDocumentChecked(reply2);
                buffer = reply2.getBuffer();

                if (null != replySpan) {
                    // The cursor holds a first batch, whose first document reading the reply has
                    // passed: the batch is served from its start, and getMore goes to the cursor's
                    // namespace.
                    secondReply.wrap(buffer, firstReply.find(FIRST_BATCH_BYTES));
                    // ns is a BSON string: a 4-byte length, the text, then a terminating zero, so
                    // the text starts at span[1] + 4 and is span[2] - 5 bytes long. For ns db.c
                    // the value is 4 + 4 + 1 = 9 bytes, and 4 are copied.
                    span = firstReply.find(NS_BYTES);
                    namespace = new byte[span[2] - 5];
                    System.arraycopy(buffer, span[1] + 4, namespace, 0, span[2] - 5);
                } else if (isOkReply(buffer, reply2.find(OK_BYTES))) {
                    // Reached when no batch was cached, for example when firstBatch was empty or a
                    // cursor field was missing; the cursor subdocument is then read here.
                    reply2.wrap(buffer, reply2.find(CURSOR_BYTES));
                    int[] idSpan = reply2.find(ID_BYTES);
                    // Without a cursor id the aggregate counts as failed. The error text is read
                    // for the log, and the fetch, insert and statement counters that this query
                    // bumped are taken back before error 9548 is thrown.
                    if (null == idSpan) {
                        
                        // check for error message
                        int[] elementSpan = reply2.locate(MongoDBReader.ERRMSG_KEY, null);
                        if (null != elementSpan) {
                            StringHandler handler =  StringHandler.INSTANCE;
                            errStr = handler.read(reply2.getBuffer(), elementSpan, session.getSecurityContext(), session, null, null);
                        }
                        Logger logger = session.getLogger();
                        if (logger.isLoggable(Level.FINE)) {
                            int code  = 0;
                            elementSpan = reply2.locate(MongoDBReader.CODE_KEY, null);
                            if (null != elementSpan) {
                                IntegerHandler handler =  IntegerHandler.INSTANCE;
                                code = handler.read(reply2.getBuffer(), elementSpan, session.getSecurityContext(), session, null, null);
                            }
                            logger.logp(Level.FINE, logger.getName(), "MongoDBReader.read()", "The aggregation framework request sent to the server resulted in a reply containing the following error: \"" + errStr + ", code:" + code + "\". Re-executing the query using a different strategy...");
                        }

                        // undo the statement counters on error and throw exception
                        if (null != query) {
                            if (query.fetchCounted) {
                                int fetchCount = session.getFetchCount();
                                session.setFetchCount(fetchCount-1);
                            }
                            if (query.insertCounted) {
                                int insertCount = session.getInsertCount();
                                session.setInsertCount(insertCount-1);
                            }
                            if (query.statementCounted) {
                                int maxStmt = session.getMaxStatements();
                                session.setMaxStatements(maxStmt-1);
                            }
                        }

                        throw ErrorCatalog.createException(9548, new Object[] {errStr});
                    }
                    // With no cached batch, an id of 0 means there are no rows at all, which the
                    // check below handles.
                    cursorId = FlatProjection.readInt64(buffer, idSpan[1]);

                    // set namespace for the following getMore requests
                    span = reply2.find(NS_BYTES);
                    namespace = new byte[span[2] - 5];
                    System.arraycopy(buffer, span[1] + 4, namespace, 0, span[2] - 5);

                    boolean throwNoResultset = false;
                    // fetch the first batch
                    if (0L != cursorId) {
                        // getMore loads the next batch into returnedCount; a batch with no
                        // documents counts as no result set.
                        getMore();
                        if (0 == returnedCount) {
                            throwNoResultset = true;
                        }
                    } else {
                        throwNoResultset = true;
                    }
                    if (throwNoResultset) {
                        Logger logger = session.getLogger();
                        if (hasHavingClause) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.logp(Level.FINE, logger.getName(), "MongoDBReader.read()", "The aggregation framework request sent to the server resulted in no rows returned. The query DID include a HAVING clause, so an empty result set is valid.");
                            }
                            // With a HAVING clause the empty result is accepted, and returnedCount
                            // 0 gives the caller no rows.
                            returnedCount = 0;
                        } else {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.logp(Level.FINE, logger.getName(), "MongoDBReader.read()", "The aggregation framework request sent to the server resulted in no rows returned. The query did NOT include a HAVING clause, so an empty result set is unexpected. Re-executing the query using a different strategy...");
                            }
                            throw ErrorCatalog.createError(9548);
                        }
                    }
                } else {
                    // A non-ok reply fails only if it has an errmsg that is not BSON null (type
                    // 10); the pre-2.4 login case is let through.
                    span = null;
                    if ((null != (span = reply2.find(ERRMSG_BYTES))) &&
                        (10 != buffer[span[0]])) {
                        errStr = new String(buffer, span[1] + 4, span[2] - 5);
                        if (session.getTopology().getVersion() < 20400L && errStr.equals("need to login")) {
                            // ignore login errors from servers before 2.4
                        } else {
                            throw ErrorCatalog.createError(9548);
                        }
                    }
                }
            }
            awaitingAggregate = false;
        } else {
            // save cursor ID
            cursorId = reply.getCursorId();
            // Plain replies carry the cursor id in their header, and 0 marks the last batch;
            // sequence counts every document received on the plain path.
            session.sequence += returnedCount;
        }
        // Counted for every reply read, plain or aggregate.
        session.batchSize++;
        return returnedCount;
    }

    /**
     * Fetches the next batch of the open cursor and returns its document count; with no open
     * cursor nothing is sent and 0 is returned. lastCursorId keeps the id for the log, since
     * readBatch overwrites cursorId and the last batch comes back with 0.
     */
    public int getMore() throws AdapterException {
        if (0 == cursorId) {
            return 0;
        }

        long startTime = 0;
        int userCount = 0;
        boolean success = false; 
        long lastCursorId = cursorId;

        if (session.logBuilder.isEnabled()) { // Check once
            // Record log before query
            startTime = System.currentTimeMillis();
        }
        try {
            sendCommand(new GetMoreMessage(namespace, cursorId,
                    session.getNativeFetchSize()));
            // wait for response
            userCount = readBatch(requestId - 1);
            success = true;
        } finally {
            if (0 != startTime) {
                // Log returned
                session.logBuilder.start(success, startTime)
                                          .add("cursorID", lastCursorId)
                                          .add("fetchSize", session.getNativeFetchSize())
                                          .add("count", userCount)
                                          .log("BSONRequest.getMoreResults");
            }
        }
        return userCount;
    }


    /**
     * Lists the databases on the server as schemas, sorted and filtered by the configured schema set.
     */
    @Override
    public ArrayList<Schema> getSchemas() throws AdapterException {
        ArrayList<Schema> list = new ArrayList<Schema>();
        int[] span;

        reset();

        QueryMessage cmd = new QueryMessage(session);
        cmd.prepareListDatabases();

        sendCommand(cmd);

        // check for response
        readBatch(requestId - 1);
        // The reply is one document, whose databases array holds a subdocument per database.
        if (0 < returnedCount) {
            // Retrieve response
            FlatProjection reply = new FlatProjection();
            appendDocumentChecked(reply);

            span = reply.find(DATABASES_BYTES);
            // Now retrieve list of databases under "databases"
            FlatProjection nested = new FlatProjection();
            byte[] buffer = reply.getBuffer();
            if (null != span) {
                nested.wrap(buffer, span);

                FlatProjection document = new FlatProjection();
                int[] entrySpan = new int[3];
                // Type 3 is an embedded BSON document; other element types in the array are
                // skipped.
                while (nested.next(entrySpan)) {
                    // check for document (object) type
                    if (3 != buffer[entrySpan[0]]) {
                        continue;
                    }
                    document.wrap(buffer, entrySpan);

                    //name
                    int[] nameSpan = document.find(NAME_BYTES);
                    // Only a string (type 2) name is used; a name that fails to decode, or that
                    // matches no schema filter, is left out.
                    if ((null != nameSpan) && (2 == buffer[nameSpan[0]])) {
                        // check filter
                        String databaseName = null;
                        try {
                            // String value layout: 4-byte length, text, trailing zero, hence
                            // offset + 4 and length - 5.
                            databaseName = connection.codec.decode(buffer, nameSpan[1]+4, nameSpan[2] - 5);
                        } catch (DecodeException e) {
                        }
                        if ((null != databaseName) && matchesAnyFilter(session.getNativeMetadata().getFilters(), databaseName)) {
							list.add(new Schema(databaseName,this, session.isNormalizeNames()));
                        }
                    }
                }
            // Need to distinguish between a real no data found, and a one where we now need to authenticate
            } else if (null != (span = reply.find(ERRMSG_BYTES))) {
                String msg = new String(buffer, span[1]+4, span[2] - 5);
                // Authorization failures become a BSON error about the admin database, carrying
                // the server's code when one is present. The SNI message gets its own error, and
                // any other errmsg falls through to the empty-list error below.
                if (ErrorFactory.isAuthorizationError(msg)) {
					int code = 0;
            		if (null != (span = reply.find(CODE_BYTES))) {
            			code = FlatProjection.readInt(buffer, span[1]);
            		}
            		throw errors.createBsonError("Could not access \"admin\" database on server: " + msg + ".", code);
                } else if (msg.contains("no SNI name sent")) {
                	throw errors.createBsonError("Unable to connect to the server: " +
                			"The driver does not support SSL Server Name Indication (SNI)", -1);
                }
            }
        } 
        // An empty list is an error rather than an empty result, whether no databases came back,
        // all were filtered out or the reply could not be read.
        if (list.isEmpty()) {
            throw errors.schemaError("Unable to read schema list from server. " +
                "Make sure user has permission to read databases.");
        }
        
        // register each database
        if (null != list) {
			for (Schema info : list) {
                // Every listed database is registered with the session before the visibility
                // filter, so hidden ones are registered too.
                session.authorizeDatabase(info.getName(), false);
            }
        }

        // sort the list
        Collections.sort(list);

        // check what we should have
        filterSchemas(list);

        return list;
    }

    /**
     * Hides, rather than removes, schemas not named in the session's database filter; a null or
     * empty filter, or one containing a * item, keeps every schema visible.
     */
    private final void filterSchemas(ArrayList<Schema> list) {
        String databaseFilter = session.getDatabaseFilter();
        if (null != databaseFilter && databaseFilter.length() > 0 && list.size() > 0) {
            HashSet<String> dbNames = parseNamespaceSet(databaseFilter);
            if (dbNames.contains("*")) {
                return;
            }
            for (Schema entry : list) {
                if (!dbNames.contains(entry.getName())) {
                    entry.setVisible(false);
                }
            }
        }
    }

    /**
     * Splits a comma-separated filter into database names, keeping the part of each item before
     * its first dot. Empty items, and a filter that yields nothing, become *. Example:
     * db1.coll,db2,.x gives db1, db2 and *.
     */
    public static HashSet<String> parseNamespaceSet(String filter) {
        HashSet<String> nsSet = new HashSet<String>();
        int len = filter.length();
        int nextPos;
        String item;
        int dotPos;

        nextPos = 0;
        while (nextPos < len) {
            int commaPos = filter.indexOf(',', nextPos);
            if (0 > commaPos) {
                commaPos = len; 
            }
            // The dot found may belong to a later item, so it only counts when it comes before
            // this item's comma; for a,b.c the first item is a.
            dotPos = filter.indexOf('.', nextPos);
            if (0 > dotPos) {
                item = filter.substring(nextPos, commaPos);
            } else if (dotPos < commaPos) {
                item = filter.substring(nextPos, dotPos);
            } else {
                item = filter.substring(nextPos, commaPos);
            }
            if (0 == item.length()) {
                nsSet.add("*");
            } else {
                nsSet.add(item);
            }

            nextPos = commaPos + 1;
        }
        if (0 == nsSet.size()) {
            nsSet.add("*");
        }
        return nsSet;
    }

    /**
     * Leaves out names containing $, names starting with system. and names containing oplog.rs.
     */
    private final boolean isUserNamespace(String namespace) {
        return !namespace.contains("$") && !namespace.startsWith("system.") && !namespace.contains("oplog.rs");
    }

	/**
	 * Servers before 3.0 use the legacy namespace query, later ones the listCollections cursor.
	 */
	@Override
	public ArrayList<Table> getTables(Schema parent) throws AdapterException {
		long serverVersion = session.getTopology().getVersion();
		if (serverVersion < 30000L) {
			return listTablesLegacy(parent);
		} else {
			return listTablesModern(parent);
		}
	}

    /**
     * Lists collections with a query, for servers before 3.0. collectTables reads the reply
     * documents' name fields and strips everything up to the first dot. A schema-name case clash
     * reported by the server is rethrown as an invalid schema name error.
     */
    public ArrayList<Table> listTablesLegacy(Schema parent) throws AdapterException {
        ArrayList<Table> list = new ArrayList<Table>();

        // The table patterns of the filters that match this database; with no filters at all the
        // list is a single .*.
        List<String> namespacesToQuery = collectFilterPatterns(session.getNativeMetadata().getFilters(), parent.getName());
        if (namespacesToQuery != null) {
            reset();
            QueryMessage command = new QueryMessage(session);
            command.prepareListCollections(parent);
            sendCommand(command);
            // check for response
            try  {
                readBatch(requestId - 1);
            } catch (AdapterException e) {
                if (e.getMessage().contains("db already exists with different case")) {
                    throw errors.createBsonError("Invalid schema name: " + e.getMessage(), -1);
                }

                throw e;
            }
            if (0 < returnedCount) {
                collectTables(parent, namespacesToQuery, list);
            }
        }

        return list;
    }

    /**
     * Walks every reply document, across getMore batches, and adds a Table for each user namespace
     * whose name, without its prefix, matches a table pattern. A name that fails to decode ends
     * the walk with the tables found so far.
     */
    private final void collectTables(Schema parent, List<String> namespacesToQuery, ArrayList<Table> list) throws AdapterException {
        int[] span;
        FlatProjection document = new FlatProjection();
        appendDocumentChecked(document);
        span = document.find(NAME_BYTES);
        byte[] buffer = document.getBuffer();
        document.wrap(buffer, span);
        while (true) {
            // list
            if (null != span) {
                String collectionName;
                try {
                    collectionName = connection.codec.decode(buffer, span[1]+4, span[2] - 5);
                } catch (DecodeException e) {
                    // Can't get name
                    return;
                }
                // The prefix ends at the first dot: shop.orders.old gives orders.old, and a name
                // with no dot is used whole.
                String[] temp = (collectionName.toString()).split("\\.", 2);
                String tabName = (2 == temp.length) ? temp[1] : temp[0];

                for (String namespace : namespacesToQuery) {
                    if (isUserNamespace(tabName) && Pattern.matches(namespace, tabName)) {
						list.add(new Table(tabName, parent, this, session.isNormalizeNames()));
                    }
                }
            }
            // check for next record
            if ((readIndex >= returnedCount) && (0L == cursorId)) {
                // Stops once the batch is used up and the cursor closed; otherwise the next
                // document comes from the batch or, inside appendDocument, from getMore.
                return;
            }
            appendDocumentChecked(document);
            span = document.find(NAME_BYTES);
            buffer = document.getBuffer();
        }
    }

    /**
     * Lists collections through the listCollections command on 3.0 and later. The reply is read
     * without the cursor check, so this method parses the whole command document itself: id and ns
     * are kept for getMore, firstBatch entries become tables, and later batches are read until the
     * cursor closes. Views, system namespaces, the admin, local and config databases and names
     * matching no pattern are left out.
     */
    public ArrayList<Table> listTablesModern(Schema database) throws AdapterException {
        ArrayList<Table> list = new ArrayList<Table>();

        List<String> namespaces = collectFilterPatterns(session.getNativeMetadata().getFilters(), database.getName());
        if (namespaces != null) {
            reset();
            QueryMessage command = new QueryMessage(session);
            command.prepareListCollectionsCommand(database);
            sendCommand(command);
            // check for response
            try  {
                readBatch(requestId - 1);
            } catch (AdapterException e) {
                if (e.getMessage().contains("db already exists with different case")) {
                    throw errors.createBsonError("Invalid schema name: " + e.getMessage(), -1);
                }

                throw e;
            }
            if (0 < returnedCount) {
                FlatProjection listCollectionsReply;
                int[] span;
                byte[] dataBuffer = null;
			    String errStr = "";
                //The command succeeded, we know we are viable, but
                //just in case we have error handling.
				listCollectionsReply = new FlatProjection();
				// false keeps appendDocument from rewrapping the reply onto firstBatch, which this
				// method walks itself.
				appendDocument(listCollectionsReply, false); // Don't check cursor
				dataBuffer = listCollectionsReply.getBuffer();
				if (isOkReply(dataBuffer, listCollectionsReply.find(OK_BYTES))) {
					listCollectionsReply.wrap(dataBuffer, listCollectionsReply.find(CURSOR_BYTES));
					int[] idSpan = listCollectionsReply.find(ID_BYTES);
					if (null != idSpan) {
						cursorId = FlatProjection.readInt64(dataBuffer, idSpan[1]);
						int[] nsSpan = listCollectionsReply.find(NS_BYTES);
						namespace = new byte[nsSpan[2] - 5]; // String zero terminated, so don't need the length as well
						System.arraycopy(dataBuffer, nsSpan[1] + 4, namespace, 0, nsSpan[2] - 5);
						int[] firstBatchSpan = listCollectionsReply.find(FIRST_BATCH_BYTES);
						//Should be an array type.
						if (4 == dataBuffer[firstBatchSpan[0]]) {
							// break out the individual documents
							FlatProjection listCollectionId = new FlatProjection();
							// Each array element is a collection info document;
							// listCollectionsReply is reused to wrap each one in turn.
							listCollectionId.wrap(dataBuffer, firstBatchSpan);
							int[] span2 = new int[3]; // [start,end,length]
							while(listCollectionId.hasNext()) {
								listCollectionId.next(span2);
								listCollectionsReply.wrap(dataBuffer, span2);
								int nameSpan[] = listCollectionsReply.find(NAME_BYTES);
								if (null != nameSpan) {
									String name;
									try {
										name = connection.codec.decode(dataBuffer, nameSpan[1] + 4, nameSpan[2] - 5);
									} catch (DecodeException e) {
										//Ignore.
										continue;
									}

									int typeSpan[] = listCollectionsReply.find(TYPE_BYTES);
									if (null != typeSpan) {
										try {
											String type = connection.codec.decode(dataBuffer, typeSpan[1] + 4, typeSpan[2] - 5);
											// views are skipped
											if (null != type && type.toLowerCase().equals("view")) {
												continue;
											}
										} catch (DecodeException e) {
											//Ignore
										}
									}
									for (String col : namespaces) {
										if ( ( isUserNamespace(name)
											   && isNonSystemDatabase(database) ) && Pattern.matches(col, name)) { 
											list.add(new Table(name, database, this, session
												.isNormalizeNames()));
										}
									}
								}
							}
						}
					}
					// Further batches come through appendDocument: with the first reply used up
					// and no cached batch, each call past the end of a batch issues getMore with
					// the namespace saved above.
					if (0L != cursorId) {
						// More results
						FlatProjection batchCursor = new FlatProjection();
						// A continue inside this do-while jumps to the loop condition, so a name
						// that fails to decode skips only that document.
						do {
							appendDocument(batchCursor, false);
							span = batchCursor.find(NAME_BYTES);
							dataBuffer = batchCursor.getBuffer();
							String colName = null;
							if (null != span) {
								try {
									colName = connection.codec.decode(dataBuffer, span[1] + 4, span[2] - 5);
								} catch (DecodeException e) {
									//Ignore.
									continue;
								}
								// Views, system databases and the filters are skipped as in the
								// first batch.
								int typeSpan[] = batchCursor.find(TYPE_BYTES);
								if (null != typeSpan) {
									try {
										if ("view".equalsIgnoreCase(connection.codec.decode(dataBuffer, typeSpan[1] + 4, typeSpan[2] - 5))) {
											continue;
										}
									} catch (DecodeException e) {
										//Ignore
									}
								}
								for (String col : namespaces) {
									if (isUserNamespace(colName) && isNonSystemDatabase(database) && Pattern.matches(col, colName)) {
									   list.add(new Table(colName, database, this, session.isNormalizeNames()));
									}
								}
							}
						} while (readIndex < returnedCount || cursorId != 0L);
					}
				} //end if isOKReply
				else {
					// Same rule as readBatch: an errmsg that is not BSON null throws, except the
					// pre-2.4 login case; a non-ok reply without errmsg gives an empty list.
					span = null;
					if ((null != (span = listCollectionsReply.find(ERRMSG_BYTES))) &&
						(10 != dataBuffer[span[0]])) {
						errStr = new String(dataBuffer, span[1] + 4, span[2] - 5);
						if (session.getTopology().getVersion() < 20400L && errStr.equals("need to login")) {
							// ignore login errors from servers before 2.4
						} else {
							throw errors.createCommandError(errStr);
						}
					}
				} //end NOT OKREply
			}//end return count!=0 
		} //end list collections
		return list;
	}

    /**
     * Convenience method. Determine if any of the specified list of filters matches the specified name.
     * 
     * @param regExList
     *            filters whose schema patterns are regular expressions.
     * @param name
     *            name to compare to the regular expressions.
     * @return true if name matches any of the schema patterns, if a schema pattern is empty or if regExList is empty; false otherwise
     */
    protected static boolean matchesAnyFilter(List<NamespaceFilter> regExList, String name) {
        if (regExList.isEmpty()) {
            return true;
        }
        for (NamespaceFilter filter : regExList) {
            if ((filter.getSchemaPattern().length() == 0) || 
            	Pattern.matches(filter.getSchemaPattern(), name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the table pattern of every filter whose schema pattern is empty or matches name.
     * With no filters, .* is returned so every table matches; when filters exist but none match,
     * the list is empty.
     */
    protected static List<String> collectFilterPatterns(List<NamespaceFilter> regExList, String name) {

        List<String> patterns = new ArrayList<String>();
        if (regExList.isEmpty()) {
            patterns.add(".*");
            return patterns;
        }
        for (NamespaceFilter filter : regExList) {
            if ((filter.getSchemaPattern().length() == 0) || Pattern.matches(filter.getSchemaPattern(), name)) {
                patterns.add(filter.getTablePattern());
            }
        }
        return patterns;
    }

    /**
     * admin, local and config count as system databases; listTablesModern lists no tables for
     * them.
     */
    protected static boolean isNonSystemDatabase(Schema database) {
        String dbName = database.getName();
        if (dbName.equals("admin") ||
            dbName.equals("local") ||
            dbName.equals("config"))
        {
            return false;
        }
        return true;
    }
    /**
     * Retrieve database version string via server command
     * @throws AdapterException 
     */
    public String getVersionString() throws AdapterException {
        // Returns null when there is no reply, no version field, a version that is not a string,
        // or a decode failure.
        int[] span;
        String versionString = null;

        reset();

        QueryMessage cmd = new QueryMessage(session);
        cmd.prepareServerVersion();

        sendCommand(cmd);

        // check for response
        readBatch(requestId - 1);
        if (0 < returnedCount) {
            // Retrieve response
            FlatProjection reply = new FlatProjection();
            appendDocumentChecked(reply);

            byte[] buffer = reply.getBuffer();
            span = reply.find(VERSION_BYTES);
            if (null != span) {
                // Type 2 is a BSON string.
                if (2 == buffer[span[0]]) {
                    try {
                        versionString = connection.codec.decode(buffer, span[1]+4, span[2] - 5);
                    } catch (DecodeException e) {
                    }
                }
            }
        }
        return versionString;
    }

    /**
     * get MongoDB server replica topology parameters, and max bson object size
     * @param collInfo 
     * @throws AdapterException
     */
    public void loadServerInfo(ServerInfo collInfo) throws AdapterException {
        // Fills collInfo from the server-info reply. Fields missing from the reply leave collInfo
        // unchanged, except setName and secondary, which are set to null and false. The mongos
        // flag is only ever set to true here.
        int[] span;

        reset();

        QueryMessage cmd = new QueryMessage(session);
        cmd.prepareServerInfo();

        sendCommand(cmd);

        // check for response
        readBatch(requestId - 1);
        if (0 < returnedCount) {
            // Retrieve response
            FlatProjection reply = new FlatProjection();
            appendDocumentChecked(reply);

            byte[] buffer = reply.getBuffer();
            span = reply.find(SET_NAME_BYTES);
            if (null != span) {
                if (2 == buffer[span[0]]) {
                    try {
                        collInfo.setReplicaSetName(connection.codec.decode(buffer, span[1]+4, span[2] - 5));
                    } catch (DecodeException e) {
                    }
                }
            } else {
                collInfo.setReplicaSetName(null);
            }
            span = reply.find(IS_MASTER_BYTES);
            if (null != span) {
                // Type 8 is a BSON boolean, whose single value byte is 1 for true.
                if (8 == buffer[span[0]]) {
                    if (0x01 == buffer[span[1]]) {
                        collInfo.setMaster(true);
                    } else {
                        collInfo.setMaster(false);
                    }
                }
            }
            span = reply.find(MSG_BYTES);
            if (null != span) {
                if (2 == buffer[span[0]]) {
                    try {
                        String msgStr = connection.codec.decode(buffer, span[1]+4, span[2] - 5);
                        if (msgStr != null && msgStr.equalsIgnoreCase("isdbgrid")) {
                            collInfo.setMongos(true);
                        }    
                    } catch (DecodeException e) {
                    }
                }
            }
            // "secondary" defaults to false when it is absent from the reply
            span = reply.find(SECONDARY_BYTES);
            if (null != span) {
                if (8 == buffer[span[0]]) {
                    if (0x01 == buffer[span[1]]) {
                        collInfo.setSecondary(true);
                    } else {
                        collInfo.setSecondary(false);
                    }
                }
            } else {
            	collInfo.setSecondary(false);
            }
            span = reply.find(PRIMARY_BYTES);
            if (null != span) {
                if (2 == buffer[span[0]]) {
                    try {
                    	collInfo.setPrimaryHost((connection.codec.decode(buffer, span[1]+4, span[2] - 5)));
                    } catch (DecodeException e) {
                    }
                }
            }
            // Hosts and passives both go into the same host list through addHost.
            span = reply.find(HOSTS_BYTES);
            // get the array of nodes
            if (null != span) {
                if (4 == buffer[span[0]]) {
                    FlatProjection nested = new FlatProjection();
                    nested.wrap(buffer, span);
                    while (nested.hasNext()) {
                        // span is reused for each array element and is set again by the next find.
                        nested.next(span);
                        if (2 == buffer[span[0]]) {
                            try {
                                collInfo.addHost(connection.codec.decode(buffer, span[1]+4, span[2] - 5));
                            } catch (DecodeException e) {
                            }
                        }
                    }
                }
            }
            span = reply.find(PASSIVES_BYTES);
            if (null != span) {
                if (4 == buffer[span[0]]) {
                    FlatProjection nested = new FlatProjection();
                    nested.wrap(buffer, span);
                    while (nested.hasNext()) {
                        nested.next(span);
                        if (2 == buffer[span[0]]) {
                            try {
                                collInfo.addHost(connection.codec.decode(buffer, span[1]+4, span[2] - 5));
                            } catch (DecodeException e) {
                            }
                        }
                    }
                }
            }
            span = reply.find(MAX_MESSAGE_SIZE_BYTES);
            if (null != span) {
                // Type 16 is a BSON int32.
                if (16 == buffer[span[0]]) {
					collInfo.setMaxMessageSize(FlatProjection.readInt(buffer, span[1]));
                }
            }
            span = reply.find(MAX_BSON_OBJECT_SIZE_BYTES);
            if (null != span) {
                if (16 == buffer[span[0]]) {
                	collInfo.setMaxBsonObjectSize(FlatProjection.readInt(buffer, span[1]));
                }
            }
            span = reply.find(MAX_WIRE_VERSION_BYTES);
            if (null != span) {
                // readTypeByte gives the same result as the plain byte compares above for type 16.
                if (16 == readTypeByte(buffer, span)) {
                	collInfo.setMaxWireVersion(FlatProjection.readInt(buffer, span[1]));
                }
            }
        }
    }

    /**
     * Returns the element's type byte as 0 to 255, so a byte 0xFF reads as 255 rather than -1.
     */
    protected static final int readTypeByte(byte[] buffer, int[] span) {
        return buffer[span[0]] & 0xFF;
    }


    /**
     * perform getLastError and check for error
     * @param databaseName 
     * @return the n it reports: the documents the last update or delete affected
     * @throws AdapterException
     */
    public int getLastError(String databaseName) throws AdapterException {
        // Sends getLastError for databaseName and checks its single reply. An ok reply with a
        // non-null err throws a BSON error built from the err text, code, connection id, wait time
        // and n. A non-ok reply throws its errmsg, apart from the pre-2.4 login case. With no
        // reply at all, 0 is returned.
        reset();

        QueryMessage cmd = new QueryMessage(session);
        cmd.prepareLastError(databaseName);

        sendCommand(cmd);

        // check for response
        readBatch(requestId - 1);
        if (0 < returnedCount) {
            // Retrieve response
            FlatProjection reply = new FlatProjection();
            appendDocumentChecked(reply);
            byte[] buffer;
            int[] span;
            boolean error = false;
            int connectionId = 0;
            int waitTime = 0;
            int affectedDocuments = 0;
            String errMsg = "";
            int errCode = 0;
            if (1 == returnedCount) {
                buffer = reply.getBuffer();
                if (isOkReply(buffer, reply.find(OK_BYTES))) {
                    // err of type 10 is BSON null, which means the last operation reported no
                    // error.
                    if ((null != (span = reply.find(ERR_BYTES)) &&
                        (10 != buffer[span[0]]))) {
                        error = true;
                        errMsg = new String(buffer, span[1] + 4, span[2] - 5);
                    }
                    if (null != (span = reply.find(CODE_BYTES))) {
                        // code, connectionId, wtime and n are each read as an int32 from their
                        // value start.
                        errCode = FlatProjection.readInt(buffer, span[1]);
                    }
                    if (null != (span = reply.find(CONNECTION_ID_BYTES))) {
                        connectionId = FlatProjection.readInt(buffer, span[1]);
                    }
                    if (null != (span = reply.find(WTIME_BYTES))) {
                        waitTime = FlatProjection.readInt(buffer, span[1]);
                    }
                    if (null != (span = reply.find(N_BYTES))) {
                        affectedDocuments = FlatProjection.readInt(buffer, span[1]); 
                    }
                } else {
                    span = null;
                    if ((null != (span = reply.find(ERRMSG_BYTES))) &&
                        (10 != buffer[span[0]])) {
                        errMsg = new String(buffer, span[1] + 4, span[2] - 5);
                        if (session.getTopology().getVersion() < 20400L && errMsg.equals("need to login")) {
            			    // ignore login errors from servers before 2.4
                        } else {
                            throw errors.createCommandError(errMsg);
                        }
                    }
                }
            }

            if(1 < returnedCount) {
                throw errors.createTooManyRepliesError();
            }
            // For err x, connectionId 7, wtime 0 and n 0, the message is x- ConnectionId=7,
            // WaitTime=0, NumberDocumentsUpdated=0. and the code comes from the reply.
            if (error) {
                throw errors.createBsonError(
                    errMsg + "- " +
                    "ConnectionId=" + connectionId + ", WaitTime=" + waitTime + ", " +
                    "NumberDocumentsUpdated=" + affectedDocuments + ".", errCode);
            }
            return affectedDocuments;
        }       
        return 0;
    }

    /**
     * count documents
     * @param parserState 
     * @throws AdapterException
     */
    public long countDocuments(CollectionInfo parserState) throws AdapterException {
        // Counts a collection's documents with a count command. Returns the reply's n, or -1 when
        // an ok reply has no n, when there is no reply, or when a non-ok reply has no errmsg that
        // is not null. More than one reply document throws.
        int[] span;
        String databaseName = parserState.getSchema().getName();  // Schema Name
        // The collection name is the qualified name after its first dot: shop.orders gives orders.
        String collectionName = parserState.getQualifiedName().substring(parserState.getQualifiedName().indexOf('.')+1);  // Table Name
        reset();

        QueryMessage cmd = new QueryMessage(session);
        cmd.prepareCount(databaseName, collectionName);

        sendCommand(cmd);

        // check for response
        readBatch(requestId - 1);
        if (0 < returnedCount) {
            // Retrieve response
            FlatProjection reply = new FlatProjection();
            appendDocumentChecked(reply);
            long count = -1;
            byte[] buffer;
            boolean error = false;
            int connectionId = 0;
            int waitTime = 0;
            int affectedDocuments = 0;
            String errMsg = "";
            int errCode = 0;
            if (1 == returnedCount) {
                buffer = reply.getBuffer();
                if (isOkReply(buffer, reply.find(OK_BYTES))) {
                    if (null != (span = reply.find(N_BYTES))) {
                        // n is read through LongHandler into a long rather than as a fixed int32.
                        count = LongHandler.INSTANCE.read(buffer, span, null,
                                null, null, null);
                    }
                    return count;
                }
                span = null;
                if ((null != (span = reply.find(ERRMSG_BYTES))) &&
                    (10 != buffer[span[0]])) {
                    errMsg = new String(buffer, span[1] + 4, span[2] - 5);
                    if (session.getTopology().getVersion() < 20400L && errMsg.equals("need to login")) {
                        // ignore login errors from servers before 2.4
                    } else {
                        throw errors.createCommandError(errMsg);
                    }
                }

            }

            if(1 < returnedCount) {
                throw errors.createTooManyRepliesError();
            }
            if (error) {
                throw errors.createBsonError(
                    errMsg + "- " +
                    "ConnectionId=" + connectionId + ", WaitTime=" + waitTime + ", " +
                    "NumberDocumentsUpdated=" + affectedDocuments + ".", errCode);
            }
        }
        return -1;
    }

    /**
     * fetch all table rows and return row count
     * @param parserState 
     * @throws AdapterException
     */
    public long fetchAllRows(CollectionInfo parserState) throws AdapterException {
        // Reads every document of a fetch-all query and returns how many came back. Returns -1
        // without sending anything when parserState and its first child both have an array depth
        // above 0, or when prepareFetchAll refuses the collection.
        long count = 0;

        reset();

        QueryMessage cmd = new QueryMessage(session);
        // fetch all rows
        if ((0< parserState.getArrayDepth()) &&
               (0 < parserState.getChild(0).getValue().getArrayDepth())) {
            // not supported: arrays inside arrays
            return -1;
        }
        if (!cmd.prepareFetchAll(parserState)) {
            return -1;
        }
        sendCommand(cmd);

        // wait for response
        readBatch(requestId - 1);

        FlatProjection document = new FlatProjection();
        while (0< returnedCount) {
            // The count comes from each batch's size; each document is still read through
            // appendDocumentChecked, which moves readIndex to the end of the batch before the next
            // getMore.
            count += returnedCount;
            for (int i = 0; i < returnedCount; i++) {
                appendDocumentChecked(document);
            }
            // The loop also ends when getMore brings back an empty batch.
            if (0L == cursorId) {
                break;
            } else {
                getMore();
            }
        }
        return count;
    }

	/**
	 * Infers columns by sampling up to getSampleSize documents of the collection. Each document's
	 * fields are merged into one map keyed by raw name bytes, with nested documents and arrays
	 * going into child maps, and a cursor still open at the end is killed. An authorization error
	 * while reading the first batch gives an empty list, as does an empty collection.
	 */
	@Override
	public ArrayList<Column> getColumns(Table table) throws AdapterException {
        // reset reply buffer
        reset();

        // namespace is set here so that later getMore calls target this collection.
        QueryMessage cmd = new QueryMessage(session, table.getSchemaName(), table.getNativeName());
        namespace = cmd.getNamespaceBytes();
        // fetchCount, taken from getSampleSize, is how many documents are sampled; the batch
        // size is sent negated.
        int fetchCount = session.getSampleSize();
        cmd.setBatchSize(fetchCount);
        cmd.setLimit(-1);

        sendCommand(cmd);

        // check for response
        try {
            readBatch(requestId - 1);
        } catch (AdapterException e) {
			if (ErrorFactory.isAuthorizationError(e.toString())) {
				return new ArrayList<Column>();  // Return empty list if access is denied
			}
			throw e;
		}

        // A first batch that holds the whole sample means no getMore is needed.
        boolean firstBatchFull = (fetchCount == returnedCount);

        // check for response
		if (0 < returnedCount) {
            // Retrieve response
            FlatProjection reply = new FlatProjection();
            appendDocument(reply, false);

			// map the table record structure
			HashMap<FieldName, DocumentTable> map = new HashMap<FieldName, DocumentTable>();
            if (null == keyCache) {
                keyCache = new FieldName();
			}
            boolean completed = ((readIndex > returnedCount) && (cursorId == 0L));

            // totalReadRows counts the documents received across batches; once it reaches
            // fetchCount, no further getMore is sent.
            int totalReadRows = returnedCount;
            while (!completed) {
                readFields(reply, map, null, 0, 0, null, null);

                // calculate field sizes
                ArrayList<DocumentTable> lst = new ArrayList<DocumentTable>(map.values());
                // After each document, the per-document element count of each array field is
                // folded into its array size and set back to 0 for the next document.
                for (DocumentTable field : lst) {
                    // calculate array sizes
                    if (field.isNested()) {
                        int realSize = field.getCurrentSize();
                        Integer maxSize = field.getArraySize();
                        if (null == maxSize) {
                            field.setArraySize(realSize);
                        } else if (realSize < maxSize) {
                            field.setArraySize(realSize);
                        }
                        field.setCurrentSize(0);
                    }
                }


                // Order of choices: the rest of this batch first, then stop if the first batch was
                // already full, then getMore while the cursor is open and the sample is short.
                // Example: sample 100, first batch 40 and cursor open: after 40 documents getMore
                // runs and totalReadRows becomes 40 plus that batch's size; once it reaches 100,
                // the loop ends.
                if (readIndex < returnedCount) {
                    appendDocument(reply, false);
                } else if (firstBatchFull) {
                    completed = true;
                } else if (0L != cursorId) {
                    if (totalReadRows >= fetchCount) {
                        completed = true;
                    } else {
                        appendDocument(reply, false);
                        totalReadRows += returnedCount;
                    }
                } else {
                    completed = true;
                }
            }

            //cleanup
            if (0L != cursorId) {
                // Sampling can stop with the cursor still open, so it is killed here.
                killCursor();
            }

			ArrayList<Column> lst = new ArrayList(map.values());
            // Adjust _id field
            for (Column field : lst) {
                // _id becomes the primary key and the row id; every column then gets reset and
                // prepare.
                if (field.getName().equals("_id")) {
					field.setPrimaryKey(true);
					field.setRowid(true);
				}
                field.reset();
                field.prepare();
			}
			return lst;
		}
        return new ArrayList<Column>();
	}

    /**
     * Load the fields of a document, recursing into nested documents and arrays.
     */
    final void readFields(FlatProjection buffer, HashMap<FieldName, DocumentTable> map,
    		byte[] namespace, int namespaceOffset, int namespaceLen, String qualifiedName, DocumentTable parentInfo) throws AdapterException {
        // Adds a DocumentTable to map for each element name not seen before, and recurses into the
        // entry's child map for nested documents and arrays. Names already in map only update
        // their entry's type and size counts. Names are matched as raw bytes through keyCache, so
        // fields seen before are not decoded again.
        DocumentTable info;
        FieldName name = keyCache;
        int[] span;
        String nativeName;
        String fieldName;
        byte[] buf = buffer.getBuffer();
		span = new int[3]; // [start,end,length]
        boolean hasParent = (null != parentInfo);
        boolean normalized = session.isNormalizeNames();
        int arrayColumnsLeft = session.getArrayColumnLimit();
        // A positive getArrayColumnLimit value caps how many new columns array elements may add in
        // one call. Fields already in map are not counted, and each nesting level has its own
        // count.
        boolean limited = arrayColumnsLeft > 0;
        // check for other fields
        while (buffer.next(span)) {
            // retrieve name for the specified column
            name.set(buf, span[0] + 1, span[1] - (span[0] + 2));
			// The name runs from after the type byte to before its terminating zero: type at 10
			// and value at 15 give name bytes 11 to 13, length 15 - 12 = 3.
			info = map.get(name);
			if (null == info) {

                try {
                    // A field whose name cannot be decoded is left out rather than an error.
                    fieldName = connection.codec.decode(buf, span[0] + 1, span[1] - (span[0] + 2));
                } catch (DecodeException e) {
                    continue;
                }

                // Limit the number of new columns taken from array elements
                if (!buffer.isArray() || !limited) {
                     // No limit applies
                } else {
                    // In an array the element names are its indexes, so with a limit of 2, an
                    // array of five new elements adds columns for 0 and 1 only.
                    if (arrayColumnsLeft > 0) {
                        // Count down
                        arrayColumnsLeft--;
                    } else {
                        // Limit reached, skip the element
                        continue;
                    }
                }

                String key;
                // Nested fields get a mapped name joined with the session separator and a dotted
                // native name: under a parent mapped as A with separator _ and qualified name x,
                // field b maps to A_b with native name x.b.
                if (hasParent && null != qualifiedName) {
                    key = parentInfo.getMappedName() + session.getSeparator() + fieldName;
                    nativeName = qualifiedName + "." + fieldName;
                } else {
                    key = fieldName;
                    nativeName = fieldName;
                }

                info = new DocumentTable(nativeName, fieldName, normalized);
                // Sessions with normalized names upper-case the mapped name.
                info.setMappedName(normalized ? key.toUpperCase() : key);
                info.setParent(parentInfo);

				// The key keeps its own copy of the name, since keyCache is reset for every field.
				map.put(new FieldName(buf, span[0] + 1, span[1] - (span[0] + 2)), info);
                // Handle nested object correctly
                if (null != parentInfo) {
                    // For an array parent, elementTotal counts distinct element fields, and
                    // currentSize counts occurrences in the current document, which getColumns
                    // folds into the array size.
                    if (parentInfo.isNested()) {
                        parentInfo.setElementTotal(parentInfo.getElementTotal() + 1);
                        parentInfo.setCurrentSize(parentInfo.getCurrentSize() + 1);
                        info.setArrayElement(true);
                    }
                }
			} else {
                nativeName = info.getNativeName();
                if (null != parentInfo && parentInfo.isNested()) {
                    parentInfo.setCurrentSize(parentInfo.getCurrentSize() + 1);
                }
            }
			// Get type
            int type = readTypeByte(buf, span);
            // Check for arrays and nested BSON objects
			info.addValue(type, span[2]);
            // Every occurrence records its type and value size on the entry first. Only type 4
            // arrays get a FlatProjection built with true.
            if (BsonTypeConverter.isNested((byte)type)) {
                FlatProjection nested =
                	new FlatProjection((byte)type == 4);
				nested.wrap(buf, span);
                // The recursion refills keyCache, which does not disturb this loop, since name is
                // set again at the start of each iteration and new map keys were already copied.
                readFields(nested, info.getChildMap(),  
                		keyCache.getBytes(), keyCache.getOffset(), keyCache.getLength(), nativeName, info);
			}
		}
    }

	public com.ellefen.cloud.adapter.mongodb.Counters getStatistics() {
		return statistics;
	}

}
