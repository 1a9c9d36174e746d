/*
 * Authenticates with SCRAM-SHA-1 over the SASL steps of SaslAuthCommand. converse sends the
 * client-first message and checks the server's nonce, salt and iteration count. It then derives
 * the salted password from the MongoDB password digest with hi, sends a proof built with hmac,
 * verifies the server's signature, and steps on until the server reports done. attribute, hmac, hi
 * and md5Hex are stateless helpers; the conversation state lives in the superclass.
 */
package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.MongoDbProperties;
import com.ellefen.cloud.adapter.mongodb.MongoDbSession;
import com.ellefen.cloud.adapter.mongodb.network.NetworkConnection;
import com.ellefen.cloud.error.AdapterException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * SCRAM-SHA-1 (RFC 5802) as MongoDB servers from 3.0 use it. The password it salts is the
 * MongoDB digest md5hex(user + ":mongo:" + password). The client proves it knows the salted
 * password, and checks the server's signature in return.
 */
public class ScramAuthCommand extends SaslAuthCommand {

    public ScramAuthCommand(MongoDbSession conn, NetworkConnection networkConn) {
        super(conn, networkConn);
    }

    @Override
    String getMechanism() {
        return "SCRAM-SHA-1";
    }

    @Override
    boolean converse(String dbName) throws AdapterException {
        MongoDbProperties settings = session.getSettings();
        // '=' is escaped before ',', as RFC 5802 requires for the user name; in the other order
        // the '=' of "=2C" would be escaped again into "=3D2C".
        String user = settings.getUserId().replace("=", "=3D").replace(",", "=2C");
        byte[] nonceBytes = new byte[24];
        session.getSecureRandom().nextBytes(nonceBytes);
        // 24 random bytes give a Base64 nonce of 32 characters.
        String clientNonce = new String(Base64Codec.encode(nonceBytes, nonceBytes.length));
        String clientFirstBare = "n=" + user + ",r=" + clientNonce;

        // "n,," is the GS2 header of a client without channel binding; it is not part of
        // clientFirstBare, which is what enters the auth message.
        byte[] serverFirstBytes = step(dbName, ("n,," + clientFirstBare).getBytes(StandardCharsets.UTF_8), true);
        if (null == serverFirstBytes) {
            return false;
        }
        String serverFirst = new String(serverFirstBytes, StandardCharsets.UTF_8);
        String nonce = attribute(serverFirst, 'r');
        String salt = attribute(serverFirst, 's');
        String iterations = attribute(serverFirst, 'i');
        // The server's nonce must extend the client's, or the reply does not answer this exchange.
        if (null == nonce || null == salt || null == iterations || !nonce.startsWith(clientNonce)) {
            throw errors.createCommandError("The server's SCRAM-SHA-1 message is not valid.");
        }

        try {
            byte[] saltBytes = Base64Codec.decode(salt.toCharArray(), salt.length());
            // The digest uses the raw user id, not the escaped form sent in the n attribute.
            String digest = md5Hex(settings.getUserId() + ":mongo:" + settings.getPassword());
            byte[] saltedPassword = hi(digest.getBytes(StandardCharsets.UTF_8), saltBytes, Integer.parseInt(iterations));
            // r repeats the server's full nonce, and authMessage joins the three messages in RFC
            // 5802 order, so the proof and the server signature cover the same text.
            String clientFinalWithoutProof = "c=biws,r=" + nonce;
            String authMessage = clientFirstBare + "," + serverFirst + "," + clientFinalWithoutProof;
            byte[] clientKey = hmac(saltedPassword, "Client Key".getBytes(StandardCharsets.UTF_8));
            byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(clientKey);
            byte[] clientSignature = hmac(storedKey, authMessage.getBytes(StandardCharsets.UTF_8));
            byte[] proof = new byte[clientKey.length];
            for (int i = 0; i < proof.length; i++) {
                // ClientProof is ClientKey XOR ClientSignature, 20 bytes each for SHA-1; the
                // server recovers ClientKey from it and compares its hash with its StoredKey.
                proof[i] = (byte) (clientKey[i] ^ clientSignature[i]);
            }
            String clientFinal = clientFinalWithoutProof + ",p=" + new String(Base64Codec.encode(proof, proof.length));

            byte[] serverFinalBytes = step(dbName, clientFinal.getBytes(StandardCharsets.UTF_8), false);
            if (null == serverFinalBytes) {
                return false;
            }
            String verifier = attribute(new String(serverFinalBytes, StandardCharsets.UTF_8), 'v');
            byte[] serverKey = hmac(saltedPassword, "Server Key".getBytes(StandardCharsets.UTF_8));
            byte[] serverSignature = hmac(serverKey, authMessage.getBytes(StandardCharsets.UTF_8));
            // A missing v attribute or a mismatch means the server does not hold the salted
            // password, so the login is refused even though the server accepted the proof.
            if (null == verifier
                    || !Arrays.equals(serverSignature, Base64Codec.decode(verifier.toCharArray(), verifier.length()))) {
                throw errors.createCommandError("The server's SCRAM-SHA-1 signature does not match.");
            }
            // Some servers want one more, empty, message before they report done.
            while (!isDone()) {
                if (null == step(dbName, new byte[0], false)) {
                    return false;
                }
            }
            return true;
        } catch (GeneralSecurityException e) {
            throw errors.wrap(e);
        } catch (NumberFormatException e) {
            throw errors.createCommandError("The server's SCRAM-SHA-1 message is not valid.");
        }
    }

    /**
     * The value of a one-letter attribute of a SCRAM message, such as r in "r=abc,s=...".
     */
    private static String attribute(String message, char name) {
        // Returns the first match. The split is only on commas, so Base64 padding survives: for
        // "r=ab,s=cd==,i=4096" and 's' it returns "cd==". Parts shorter than two characters are
        // skipped.
        for (String part : message.split(",")) {
            if (part.length() > 1 && part.charAt(0) == name && part.charAt(1) == '=') {
                return part.substring(2);
            }
        }
        return null;
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(data);
    }

    /**
     * Hi(password, salt, i) of RFC 5802: PBKDF2 with HMAC-SHA-1 and one block.
     */
    private static byte[] hi(byte[] password, byte[] salt, int iterations) throws GeneralSecurityException {
        // The block is the salt followed by the big-endian int 1, so with one iteration the result
        // is just U1 = HMAC(password, salt || 1).
        byte[] block = new byte[salt.length + 4];
        System.arraycopy(salt, 0, block, 0, salt.length);
        block[block.length - 1] = 1;
        byte[] u = hmac(password, block);
        byte[] result = u.clone();
        // Each next U is the HMAC of the previous one, and each is XORed into the result; a count
        // below 1 leaves U1 alone.
        for (int i = 1; i < iterations; i++) {
            u = hmac(password, u);
            for (int j = 0; j < result.length; j++) {
                result[j] ^= u[j];
            }
        }
        return result;
    }

    private static String md5Hex(String text) throws GeneralSecurityException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // Each byte becomes two lowercase hex digits; the masks turn a negative byte such as
            // 0xFA (-6) into 15 and 10, giving "fa".
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
