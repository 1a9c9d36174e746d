package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.metadata.FieldReference;
import com.ellefen.cloud.adapter.mongodb.CollectionInfo;
import com.ellefen.cloud.adapter.mongodb.MongoDbSession;

/**
 * {insert: collection, documents: [...]}: each row is inserted as a document of all its values.
 */
class InsertCommand extends WriteCommand {

	InsertCommand(MongoDbSession session, CollectionInfo collection, FieldReference[] columns) {
		super(session, collection, columns, "insert", "documents");
	}

	@Override
	WireMessage createOperation(String name, Object[] row) {
		return toDocument(session, name, columns, row, null);
	}
}
