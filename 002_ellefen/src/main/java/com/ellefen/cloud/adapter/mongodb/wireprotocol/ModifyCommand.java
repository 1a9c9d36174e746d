/*
 * Builds the delete command of servers from 2.6: WriteCommand supplies the command and its deletes
 * array, and each row becomes one entry whose q filter matches all the row's values.
 */
package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.metadata.FieldReference;
import com.ellefen.cloud.adapter.mongodb.CollectionInfo;
import com.ellefen.cloud.adapter.mongodb.MongoDbSession;

/**
 * {delete: collection, deletes: [{q: ..., limit: 0}, ...]}: each row deletes every document
 * matching all its values.
 */
class ModifyCommand extends WriteCommand {

	ModifyCommand(MongoDbSession session, CollectionInfo collection, FieldReference[] columns) {
		super(session, collection, columns, "delete", "deletes");
	}

	@Override
	WireMessage createOperation(String name, Object[] row) {
		WireMessage operation = new WireMessage(name);
		operation.add(toDocument(session, "q", columns, row, null));
		// A limit of 0 deletes every matching document, not only the first.
		operation.add(new WireKeyValue("limit", 0));
		return operation;
	}
}
