/*
 * Authenticates a database through a two-step nonce exchange; create picks this command when the
 * server major version is below 3. executeAuthenticateDb sends the getnonce query and takes the
 * nonce string from a single reply document. It then sends the authenticate query built from that
 * nonce and records the outcome in the session through putDatabaseAccess. When the login is
 * rejected, it falls back to hasReadAccess to decide whether the database can still be read.
 */
package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.MongoDbSession;
import com.ellefen.cloud.adapter.mongodb.network.NetworkConnection;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.util.DecodeException;

public class CrAuthCommand extends AuthCommand {

    private static final byte[] NONCE_KEY = {110 , 111 , 110 , 99 , 101};// nonce
    private static final byte[] ERRMSG_KEY = {101, 114, 114, 109, 115, 103}; // errmsg
    
    public CrAuthCommand(MongoDbSession conn, NetworkConnection networkConn) {
        super(conn, networkConn);
    }
    
    @Override
    public void executeAuthenticateDb(String dbName, boolean failOnMissingUserDB) throws AdapterException {
        String nonce = null;
        QueryMessage cmdMsg = new QueryMessage(session);
        cmdMsg.prepareGetNonce();
        cmdMsg.setDatabase(dbName);
        sendCommand(cmdMsg);
        readBatch(requestId - 1);
        // The nonce starts empty, so an empty or undecodable nonce reply still leads to an
        // authenticate step with an empty string.
        nonce = "";
        if (0 < returnedCount) {
            FlatProjection document = new FlatProjection();		
            appendDocumentChecked(document);
        
            if (returnedCount == 1) {				
                byte[] buffer = document.getBuffer();
                // A reply that is not ok ends the exchange before any authenticate query is sent.
                if (!isOkReply(buffer, document.find(OK_BYTES))) {
                    int[] errmsgPositions = null;
                    String error;
                    // Type byte 10 is the BSON null type, so a null errmsg gives the generic
                    // message.
                    if (null != (errmsgPositions = document.find(ERRMSG_KEY)) && 10 != buffer[errmsgPositions[0]]) {
                        // The + 4 skips the int32 length prefix of the BSON string, and - 4 - 1
                        // removes that prefix and the trailing zero byte from the size.
                        error = new String(buffer, errmsgPositions[1] + 4, errmsgPositions[2] - 4 - 1);
                        throw errors.createCommandError("GetNonce command failed in executeAuthenticateDb: " + error);
                    } else {
                        throw errors.createCommandError("GetNonce command failed in executeAuthenticateDb.");
                    }
                }

                int[] nonceValue = null;
                // Only a BSON string value (type 2) becomes the nonce; a DecodeException leaves it
                // empty.
                if (null != (nonceValue = document.find(NONCE_KEY)) && 2 == buffer[nonceValue[0]]) {
                        String value = null;
                        try {
                            value = connection.codec.decode(buffer, nonceValue[1] + 4, nonceValue[2] - 4 - 1);
                        } catch (DecodeException e) {
                        }
                        if (null != value) {
                            nonce = value.toString();
                        }
                }
            }
            // More than one reply document is an error, and it is checked only after the first
            // document has been examined.
            if (returnedCount > 1)
                throw errors.createTooManyRepliesError();
        }
    
        reset();
        QueryMessage auth = new QueryMessage(session);
        auth.prepareAuthenticate(dbName, nonce);	
        sendCommand(auth);
        readBatch(requestId - 1);
        if (returnedCount > 1) {
            throw errors.createTooManyRepliesError();
        }
        // An empty reply records nothing and returns without an error.
        if (0 < returnedCount) {
            FlatProjection document = new FlatProjection();
            appendDocumentChecked(document);
            byte[] buffer = null;
            int code = 0;
            if (returnedCount == 1) {
                buffer = document.getBuffer();
                int[] codePositions = null;
                // code stays 0 when the reply has no code field; it is passed on with the failure
                // error below.
                if (null != (codePositions = document.find(CODE_BYTES))) {
                    code = FlatProjection.readInt(buffer,codePositions[1]);
                }
            
                // On success the database is recorded as accessible, with no read-access result.
                if(isOkReply(buffer, document.find(OK_BYTES))){
                    session.putDatabaseAccess(dbName,true, null);
                    return;
                }
                // On failure, access to dbName is recorded as denied, and the last argument holds
                // the hasReadAccess result. This throws only when the database is not readable,
                // errmsg is present and failOnMissingUserDB is set.
                if(hasReadAccess(dbName)) {
                    session.putDatabaseAccess(dbName,false, true);
                    return ;
                }
                else {
                    // Not in the user namespace 
                    session.putDatabaseAccess(dbName,false, false);
                    int[] errmsgPositions = null;
                    if (null != (errmsgPositions = document.find(ERRMSG_KEY))) {
                        if(failOnMissingUserDB) {
                            String error = new String(buffer, errmsgPositions[1] + 4, errmsgPositions[2] - 4 - 1);
                            throw errors.createBsonError("Authentication FAILED for database name: " + dbName + ", with error: " + error + ".", code);
                        }else {
                            return;
                        }
                    }
                } 
            }
            // Reached only when the login failed, the database is not readable and the reply has
            // no errmsg; without failOnMissingUserDB the method returns silently.
            if(failOnMissingUserDB)
                throw errors.createCommandError("Authentication command failed in executeAuthenticateDb.");
        }
    }

}
