package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.MongoDbProperties;
import com.ellefen.cloud.adapter.mongodb.MongoDbSession;
import com.ellefen.cloud.adapter.mongodb.network.NetworkConnection;
import com.ellefen.cloud.error.AdapterException;

import java.nio.charset.StandardCharsets;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * Kerberos through the SASL mechanism GSSAPI (RFC 4752), with the credentials the JDK's GSS-API
 * finds for the user. The service principal is the session's, "mongodb/<host>" by default. Once
 * the security context is established, the server sends its security layers wrapped; the client
 * answers wrapped that it wants none, with the user as the authorization id.
 */
public class KerberosAuthCommand extends SaslAuthCommand {

    private static final String KERBEROS_V5 = "1.2.840.113554.1.2.2";

    public KerberosAuthCommand(MongoDbSession conn, NetworkConnection networkConn) {
        super(conn, networkConn);
    }

    @Override
    String getMechanism() {
        return "GSSAPI";
    }

    @Override
    boolean converse(String dbName) throws AdapterException {
        MongoDbProperties settings = session.getSettings();
        String principal = settings.getServicePrincipalName();
        if (null == principal || principal.length() == 0) {
            principal = "mongodb/" + settings.getServerName();
        }
        GSSContext context = null;
        try {
            GSSManager manager = GSSManager.getInstance();
            GSSName service = manager.createName(principal.replace('/', '@'), GSSName.NT_HOSTBASED_SERVICE);
            context = manager.createContext(service, new Oid(KERBEROS_V5), null, GSSContext.DEFAULT_LIFETIME);
            context.requestMutualAuth(true);

            byte[] token = context.initSecContext(new byte[0], 0, 0);
            byte[] reply = step(dbName, token, true);
            while (null != reply && !context.isEstablished()) {
                token = context.initSecContext(reply, 0, reply.length);
                reply = step(dbName, (null == token) ? new byte[0] : token, false);
            }
            if (null == reply) {
                return false;
            }
            if (!isDone()) {
                // The server offers its security layers; the client takes none.
                context.unwrap(reply, 0, reply.length, new MessageProp(0, false));
                byte[] user = settings.getUserId().getBytes(StandardCharsets.UTF_8);
                byte[] answer = new byte[4 + user.length];
                answer[0] = 1;
                System.arraycopy(user, 0, answer, 4, user.length);
                byte[] wrapped = context.wrap(answer, 0, answer.length, new MessageProp(0, false));
                if (null == step(dbName, wrapped, false)) {
                    return false;
                }
            }
            return true;
        } catch (GSSException e) {
            throw errors.wrap(e);
        } finally {
            if (null != context) {
                try {
                    context.dispose();
                } catch (GSSException e) {
                    // the context is no longer used
                }
            }
        }
    }
}
