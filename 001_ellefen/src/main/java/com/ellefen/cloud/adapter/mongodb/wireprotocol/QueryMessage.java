package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.Aggregation;
import com.ellefen.cloud.adapter.mongodb.CollectionInfo;
import com.ellefen.cloud.adapter.mongodb.MongoDbProperties;
import com.ellefen.cloud.adapter.mongodb.MongoDbSession;
import com.ellefen.cloud.adapter.mongodb.QueryState;
import com.ellefen.cloud.adapter.mongodb.network.OutputBuffer;
import com.ellefen.cloud.adapter.query.Query;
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
	private int numberToSkip;
	private int numberToReturn;
	private WireMessage query;
	private WireMessage document;

	/**
	 * When the session talks to a mongos, the query is sent as {$query: {...}, $readPreference:
	 * {mode: ...}}, with the session's readPreference.
	 */
	QueryMessage(MongoDbSession owner) {
		this.owner = owner;
		query = new WireMessage(null);
		document = query;
		if (null != owner.readPreference) {
			wrapQuery();
		}
	}

	private final void wrapQuery() {
		if (document != query) {
			return;
		}
		query = new WireMessage("$query");
		document = new WireMessage(null);
		document.add(query);
		if (null != owner.readPreference) {
			document.add(owner.readPreference);
		}
	}

	/**
	 * The request of a query of the SQL engine on a collection, with what the session pushed down
	 * in the query's state. A plain query is a find on the collection, with the filter, the sort
	 * fields and the row range. With useCommand, a grouped query is an aggregate command whose
	 * pipeline matches the filter, groups, matches the transform and HAVING filters on the groups,
	 * then sorts, skips and limits; from server version 2.6 its result comes as a cursor.
	 */
	QueryMessage(MongoDbSession owner, Query sqlQuery, boolean useCommand) {
		this(owner);
		CollectionInfo collection = (CollectionInfo) sqlQuery.getTableInfo().getNativeTable();
		QueryState state = (QueryState) sqlQuery.getState();
		WireMessage filter = new WireMessage("$match");
		if (null != state && null != state.getWhere()) {
			filter.add(state.getWhere());
		}
		if (null != state && null != state.getWhereList()) {
			BsonArrayExpression all = new BsonArrayExpression("$and");
			WireKeyValue[] conditions = state.getWhereList();
			for (int i = 0; i < conditions.length; i++) {
				WireMessage condition = new WireMessage(Integer.toString(i));
				condition.add(conditions[i]);
				all.add(condition);
			}
			filter.add(all);
		}
		WireMessage sort = null;
		if (null != state && null != state.getSortFields()) {
			sort = new WireMessage("$sort");
			for (WireKeyValue field : state.getSortFields()) {
				sort.add(field);
			}
		}
		int start = (null == state) ? -1 : state.getRowStart();
		int count = (null == state) ? -1 : state.getRowCount();

		if (!useCommand) {
			namespace = WireKeyValue.toBytes(collection.getQualifiedName());
			for (WireKeyValue condition : filter.getFields()) {
				query.add(condition);
			}
			if (null != sort) {
				wrapQuery();
				WireMessage orderBy = new WireMessage("$orderby");
				for (WireKeyValue field : sort.getFields()) {
					orderBy.add(field);
				}
				document.add(orderBy);
			}
			numberToSkip = (start > 0) ? start - 1 : 0;
			numberToReturn = (count > 0) ? -count : owner.getNativeFetchSize();
			return;
		}

		prepareCommand(collection.getSchema().getName(), "aggregate");
		query = document = new WireMessage(null);
		document.add(new WireKeyValue("aggregate", collection.getName()));
		BsonArrayExpression pipeline = new BsonArrayExpression("pipeline");
		addStage(pipeline, filter);
		Aggregation aggregation = (Aggregation) sqlQuery.getAggregation();
		if (null != aggregation.getGroup()) {
			WireMessage group = new WireMessage("$group");
			for (WireKeyValue field : aggregation.getGroup().getFields()) {
				group.add(field);
			}
			addStage(pipeline, group);
		}
		if (null != state && null != state.getTransform()) {
			WireMessage transform = new WireMessage("$match");
			transform.add(state.getTransform());
			addStage(pipeline, transform);
		}
		if (null != aggregation.getHaving()) {
			WireMessage having = new WireMessage("$match");
			having.add(aggregation.getHaving());
			addStage(pipeline, having);
		}
		if (null != sort) {
			addStage(pipeline, sort);
		}
		if (start > 1) {
			WireMessage skip = new WireMessage(null);
			skip.add(new WireKeyValue("$skip", start - 1));
			addStage(pipeline, skip);
		}
		if (count > 0) {
			WireMessage limit = new WireMessage(null);
			limit.add(new WireKeyValue("$limit", count));
			addStage(pipeline, limit);
		}
		document.add(pipeline);
		if (owner.getTopology().getVersion() >= 20600) {
			document.add(new WireMessage("cursor"));
		}
		if (null != owner.readPreference) {
			document.add(owner.readPreference);
		}
	}

	/**
	 * Adds a stage to the pipeline as its next element; a stage with no fields is left out.
	 */
	private static void addStage(BsonArrayExpression pipeline, WireMessage stage) {
		if (stage.getFields().isEmpty()) {
			return;
		}
		WireMessage element = new WireMessage(Integer.toString(pipeline.getFields().size()));
		if (null == stage.getName()) {
			for (WireKeyValue field : stage.getFields()) {
				element.add(field);
			}
		} else {
			element.add(stage);
		}
		pipeline.add(element);
	}

	/**
	 * A query {} on a collection, as used for sampling documents.
	 */
	QueryMessage(MongoDbSession owner, String database, String collection) {
		this(owner);
		namespace = WireKeyValue.toBytes(database + "." + collection);
	}

	private final void prepareCommand(String database, String command) {
		prepareCommand(database, new WireKeyValue(command, 1));
	}

	/**
	 * Starts a command on the database whose first field names the command, as in {insert:
	 * "orders"}.
	 */
	final void prepareCommand(String database, WireKeyValue command) {
		setDatabase(database);
		numberToReturn = -1;
		query.add(command);
	}

	/**
	 * Adds a field to the query or command.
	 */
	final void add(WireKeyValue field) {
		query.add(field);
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

	/**
	 * {listCollections: 1, cursor: {}} on the schema's database, for servers from 3.0.
	 */
	void prepareListCollectionsCommand(Schema schema) {
		prepareCommand(schema.getNativeName(), "listCollections");
		query.add(new WireMessage("cursor"));
	}

	/**
	 * {getlasterror: 1} on the database, after a legacy write.
	 */
	void prepareLastError(String database) {
		prepareCommand(database, "getlasterror");
	}

	/**
	 * {count: collection} on the database.
	 */
	void prepareCount(String database, String collection) {
		setDatabase(database);
		numberToReturn = -1;
		query.add(new WireKeyValue("count", collection));
	}

	/**
	 * A query {} on the collection, reading every document. False for a child table, whose rows
	 * are array elements and not documents.
	 */
	boolean prepareFetchAll(CollectionInfo collection) {
		if (collection.isChildTable()) {
			return false;
		}
		namespace = WireKeyValue.toBytes(collection.getQualifiedName());
		numberToReturn = 0;
		return true;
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
	void setBatchSize(int batchSize) {
		numberToReturn = -batchSize;
	}

	/**
	 * OP_QUERY has no limit apart from numberToReturn, which setBatchSize sets.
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
		buffer.writeInt(numberToSkip);
		buffer.writeInt(numberToReturn);
		document.writeValue(buffer);
	}
}
