/*
 * Chooses an authentication strategy for a session and gives each strategy a shared check of
 * database read access. create returns the Kerberos command when the settings name that method
 * (case ignored), SCRAM when the server major version is 3 or more, and the challenge-response
 * command below that. hasReadAccess sends the query built by prepareCreateDatabase and reads the
 * reply; subclasses implement executeAuthenticateDb and may call hasReadAccess from it.
 */
package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.ErrorFactory;
import com.ellefen.cloud.adapter.mongodb.MongoDbSession;
import com.ellefen.cloud.adapter.mongodb.network.NetworkConnection;
import com.ellefen.cloud.error.AdapterException;

public abstract class AuthCommand extends WireProtocolClient {

    public AuthCommand(MongoDbSession conn, NetworkConnection networkConn) {
        super(conn, networkConn);
    }

    public static AuthCommand create(MongoDbSession conn, NetworkConnection networkConn) {
        if (conn.getSettings().getAuthenticationMethod().equalsIgnoreCase("kerberos")) {
            return new KerberosAuthCommand(conn, networkConn); 
        }

        // For example, a major version of 2 falls through to CrAuthCommand.
        if (3 <= conn.getTopology().getMajorVersion()) {
            return new ScramAuthCommand(conn, networkConn);
        } else {
            return new CrAuthCommand(conn, networkConn);
        }
    }

    public boolean hasReadAccess(String schemaName) throws AdapterException {
        reset();
        QueryMessage cmdMsg = new QueryMessage(session);
        cmdMsg.prepareCreateDatabase(schemaName, -1);
        sendCommand(cmdMsg);
        try {
            // readBatch is given requestId - 1 after sendCommand, the same pattern CrAuthCommand
            // uses for both of its commands.
            readBatch(requestId - 1);
        } catch (AdapterException e) {	
            String errorMessage = e.getMessage();
            // An authorization error means the user cannot read the schema, so the answer is false
            // instead of an exception.
            if (ErrorFactory.isAuthorizationError(errorMessage)) {
                return false;
            }

            // A name clash that differs only in case is reported as an invalid schema name; any
            // other failure is rethrown unchanged.
            if (errorMessage.contains("db already exists with different case")) {
                throw errors.createBsonError("Invalid schema name: " + e.getMessage(), -1);
            }

            throw e;
        }

        if (0 < returnedCount) {
            FlatProjection document = new FlatProjection();
            // Reads every returned document and keeps going while cursorId is nonzero, so the
            // whole reply is consumed.
            while (readIndex < returnedCount || cursorId != 0L) {
                appendDocumentChecked(document);
            }
            return true;
        } else {
            return true;
        }
    }

    public abstract void executeAuthenticateDb(String dbName, boolean failOnMissingUserDB) throws AdapterException;
}
