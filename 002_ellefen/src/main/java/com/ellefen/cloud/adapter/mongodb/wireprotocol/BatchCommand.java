package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.metadata.FieldReference;
import com.ellefen.cloud.adapter.mongodb.CollectionInfo;
import com.ellefen.cloud.adapter.mongodb.MongoDbSession;

/**
 * {update: collection, updates: [{q: ..., u: {$set: ...}}, ...]}: each row selects documents by
 * the values of its key columns and sets its other values in them.
 */
class BatchCommand extends WriteCommand {

	BatchCommand(MongoDbSession session, CollectionInfo collection, FieldReference[] columns) {
		super(session, collection, columns, "update", "updates");
	}

	@Override
	WireMessage createOperation(String name, Object[] row) {
		WireMessage operation = new WireMessage(name);
		operation.add(toDocument(session, "q", columns, row, Boolean.TRUE));
		WireMessage update = new WireMessage("u");
		update.add(toDocument(session, "$set", columns, row, Boolean.FALSE));
		operation.add(update);
		return operation;
	}
}
