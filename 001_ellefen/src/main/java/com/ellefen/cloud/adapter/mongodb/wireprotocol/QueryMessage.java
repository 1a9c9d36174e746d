package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.MongoDbProperties;
import com.ellefen.cloud.adapter.mongodb.MongoDbSession;
import com.ellefen.cloud.adapter.mongodb.network.OutputBuffer;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.error.AdapterException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * OP_QUERY (2004): int32 flags, cstring fullCollectionName, int32 numberToSkip, int32
 * numberToReturn, then the query document. Commands go to "<db>.$cmd" with numberToReturn -1.
 */
class QueryMessage extends Counters {

	/**
	 * SlaveOk, so a secondary answers reads too.
	 */
	private static final int flags = 4;

	private MongoDbSession owner;
	private byte[] namespace;
	private int numberToReturn;
	private WireMessage query;
	private WireMessage document;

	/**
	 * When the session talks to a mongos, the query is sent as {query: {...}, $readPreference:
	 * {mode: ...}}, named after the session's queryMessage and readPreferenceMessage.
	 */
	QueryMessage(MongoDbSession owner) {
		this.owner = owner;
		query = new WireMessage(null);
		document = query;
		if (null != owner.readPreferenceMessage) {
			query = new WireMessage(owner.queryMessage.name);
			document = new WireMessage(null);
			document.add(query);
			document.add(owner.readPreferenceMessage);
		}
	}

	/**
	 * A query {} on a collection, as used for sampling documents.
	 */
	QueryMessage(MongoDbSession owner, String database, String collection) {
		this(owner);
		namespace = WireKeyValue.toBytes(database + "." + collection);
	}

	private final void prepareCommand(String database, String command) {
		setDatabase(database);
		numberToReturn = -1;
		query.add(new WireKeyValue(command, 1));
	}

	/**
	 * A query {} on the database's system.namespaces. An unauthorized user gets a $err reply.
	 */
	void prepareAuthCheck(String database) {
		prepareCreateDatabase(database, -1);
	}

	void prepareCreateDatabase(String database, int numberToReturn) {
		namespace = WireKeyValue.toBytes(database + ".system.namespaces");
		this.numberToReturn = numberToReturn;
	}

	/**
	 * Each reply document names a collection as {name: "db.coll"}.
	 */
	void prepareListCollections(Schema schema) {
		prepareCreateDatabase(schema.getNativeName(), 0);
	}

	void prepareGetNonce() {
		prepareCommand("admin", "getnonce");
	}

	void setDatabase(String database) {
		namespace = WireKeyValue.toBytes(database + ".$cmd");
	}

	/**
	 * MONGODB-CR: key = md5hex(nonce + user + md5hex(user + ":mongo:" + password)).
	 */
	void prepareAuthenticate(String database, String nonce) throws AdapterException {
		MongoDbProperties settings = owner.getSettings();
		String user = settings.getUserId();
		prepareCommand(database, "authenticate");
		query.add(new WireKeyValue("user", user));
		query.add(new WireKeyValue("nonce", nonce));
		query.add(new WireKeyValue("key", md5Hex(nonce + user + md5Hex(user + ":mongo:" + settings.getPassword()))));
	}

	private static final String md5Hex(String text) throws AdapterException {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(WireKeyValue.toBytes(text))) {
				hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new AdapterException(e, e.getMessage(), -1);
		}
	}

	void prepareListDatabases() {
		prepareCommand("admin", "listDatabases");
	}

	void prepareServerVersion() {
		prepareCommand("admin", "buildinfo");
	}

	void prepareServerInfo() {
		prepareCommand("admin", "ismaster");
	}

	@Override
	byte[] getNamespaceBytes() {
		return namespace;
	}

	/**
	 * A negative numberToReturn asks for one batch of at most that many documents, after which the
	 * server closes the cursor. 0 leaves the batch size to the server and pages with getMore.
	 */
	void setMode(int sampleSize) {
		numberToReturn = -sampleSize;
	}

	/**
	 * OP_QUERY has no limit apart from numberToReturn, which setMode sets.
	 */
	void setLimit(int limit) {
	}

	@Override
	int getBodySize() {
		return namespace.length + 13 + document.getValueSize();
	}

	@Override
	public void write(OutputBuffer buffer) {
		buffer.writeInt(2004);
		buffer.writeInt(flags);
		buffer.writeBytes(namespace, namespace.length);
		buffer.writeByte((byte) 0);
		buffer.writeInt(0);
		buffer.writeInt(numberToReturn);
		document.writeValue(buffer);
	}
}
