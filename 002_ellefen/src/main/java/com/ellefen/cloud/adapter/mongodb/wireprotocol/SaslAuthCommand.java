package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.MongoDbSession;
import com.ellefen.cloud.adapter.mongodb.network.NetworkConnection;
import com.ellefen.cloud.error.AdapterException;

import java.sql.Types;

/**
 * A SASL conversation with the server: saslStart with the mechanism and the first client message,
 * then saslContinue with each next message, until the server reports done. The messages travel as
 * binary payloads. A database whose conversation fails is probed as the other authenticators do:
 * readable without login, or not accessible.
 */
abstract class SaslAuthCommand extends AuthCommand {

    private static final byte[] PAYLOAD_KEY = {'p', 'a', 'y', 'l', 'o', 'a', 'd'};
    private static final byte[] DONE_KEY = {'d', 'o', 'n', 'e'};
    private static final byte[] CONVERSATION_ID_KEY = {'c', 'o', 'n', 'v', 'e', 'r', 's', 'a', 't', 'i', 'o', 'n', 'I', 'd'};

    private int conversationId;
    private boolean done;
    private String errorMessage;
    private int errorCode;

    SaslAuthCommand(MongoDbSession conn, NetworkConnection networkConn) {
        super(conn, networkConn);
    }

    /** The SASL mechanism name, such as "SCRAM-SHA-1". */
    abstract String getMechanism();

    /**
     * Runs the conversation on dbName; the next client message is computed from the server's
     * last one (null before the first). Returns false when the server refused it.
     */
    abstract boolean converse(String dbName) throws AdapterException;

    @Override
    public void executeAuthenticateDb(String dbName, boolean failOnMissingUserDB) throws AdapterException {
        errorMessage = null;
        errorCode = 0;
        if (converse(dbName)) {
            session.putDatabaseAccess(dbName, true, null);
            return;
        }
        if (hasReadAccess(dbName)) {
            session.putDatabaseAccess(dbName, false, true);
            return;
        }
        session.putDatabaseAccess(dbName, false, false);
        if (failOnMissingUserDB) {
            if (null != errorMessage) {
                throw errors.createBsonError("Authentication FAILED for database name: " + dbName + ", with error: " + errorMessage + ".", errorCode);
            }
            throw errors.createCommandError("Authentication command failed in executeAuthenticateDb.");
        }
    }

    /**
     * Sends saslStart, or saslContinue once a conversation is open, and returns the server's
     * payload, or null when the server refused the step.
     */
    final byte[] step(String dbName, byte[] message, boolean first) throws AdapterException {
        reset();
        QueryMessage command = new QueryMessage(session);
        if (first) {
            command.prepareCommand(dbName, new WireKeyValue("saslStart", 1));
            command.add(new WireKeyValue("mechanism", getMechanism()));
            command.add(WireMessage.createFieldOfType(session, "payload", Types.VARBINARY, message, null));
            command.add(new WireKeyValue("autoAuthorize", 1));
        } else {
            command.prepareCommand(dbName, new WireKeyValue("saslContinue", 1));
            command.add(new WireKeyValue("conversationId", conversationId));
            command.add(WireMessage.createFieldOfType(session, "payload", Types.VARBINARY, message, null));
        }
        sendCommand(command);
        readBatch(requestId - 1);
        if (1 != returnedCount) {
            throw errors.createTooManyRepliesError();
        }
        FlatProjection reply = new FlatProjection();
        appendDocumentChecked(reply);
        byte[] buffer = reply.getBuffer();
        if (!isOkReply(buffer, reply.find(OK_BYTES))) {
            int[] span = reply.find(ERRMSG_BYTES);
            if (null != span && 2 == buffer[span[0]]) {
                errorMessage = new String(buffer, span[1] + 4, span[2] - 5, java.nio.charset.StandardCharsets.UTF_8);
            }
            span = reply.find(CODE_BYTES);
            if (null != span && 16 == buffer[span[0]]) {
                errorCode = FlatProjection.readInt(buffer, span[1]);
            }
            return null;
        }
        int[] span = reply.find(CONVERSATION_ID_KEY);
        if (null != span && 16 == buffer[span[0]]) {
            conversationId = FlatProjection.readInt(buffer, span[1]);
        }
        span = reply.find(DONE_KEY);
        done = null != span && 8 == buffer[span[0]] && 1 == buffer[span[1]];
        span = reply.find(PAYLOAD_KEY);
        if (null == span || 5 != buffer[span[0]]) {
            return new byte[0];
        }
        byte[] payload = new byte[FlatProjection.readInt(buffer, span[1])];
        System.arraycopy(buffer, span[1] + 5, payload, 0, payload.length);
        return payload;
    }

    final boolean isDone() {
        return done;
    }
}
