package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.LogContext;
import com.ellefen.cloud.adapter.mongodb.MongoConnection;
import com.ellefen.cloud.adapter.mongodb.network.NetworkConnection;
import com.ellefen.cloud.sql.CloudSQLException;

public abstract class AuthCommand extends WireMessage {

    public AuthCommand(MongoConnection conn, NetworkConnection networkConn) {
        super(conn, networkConn);
    }

    /**
     * Kerberos is chosen when configured, compared case-insensitively. Otherwise ScramAuthCommand
     * is used for server major version 3 and up, and CrAuthCommand below that.
     */
    public static AuthCommand create(MongoConnection conn, NetworkConnection networkConn) {
        if (conn.getProperties().getAuthenticationMethod().equalsIgnoreCase("kerberos")) {
            return new KerberosAuthCommand(conn, networkConn); 
        }

        if (3 <= conn.getTopology().getMajorVersion()) {
            return new ScramAuthCommand(conn, networkConn);
        } else {
            return new CrAuthCommand(conn, networkConn);
        }
    }

    /**
     * Probes the schema with a query. An authorization error yields false, and a case-only name
     * clash becomes an invalid-schema error. Any other failure propagates.
     */
    public boolean isUserNamespace(String schemaName) throws CloudSQLException {
        reset();
        CommandMessage cmdMsg = new CommandMessage(session);
        cmdMsg.buildQuery(schemaName, -1);
        sendCommand(cmdMsg);
        try {
            readBatch(requestId - 1);
        } catch (CloudSQLException e) {	
            String errorMessage = e.getMessage();
            if (LogContext.isAuthorizationError(errorMessage)) {
                return false;
            }

            if (errorMessage.contains("db already exists with different case")) {
                throw errors.createException("Invalid schema name: " + e.getMessage(), -1);
            }

            throw e;
        }

        if (0 < returnedCount) {
            DocumentReader document = new DocumentReader();
            // Drains every returned document, plus any further batches, until the server cursor id
            // is 0.
            while (readIndex < returnedCount || cursorId != 0L) {
                appendDocumentChecked(document);
            }
            return true;
        } else {
            return true;
        }
    }

    public abstract void executeAuthenticateDb(String dbName, boolean failOnMissingUserDB) throws CloudSQLException;
}
