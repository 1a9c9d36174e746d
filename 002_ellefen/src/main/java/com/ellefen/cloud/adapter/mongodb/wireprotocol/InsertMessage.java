/*
 * Builds an OP_INSERT message that inserts one BSON document per row of an UpdateStatement into
 * its table's collection. The documents are built once in the constructor, and getBodySize and
 * write both walk them in row order.
 */
package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.UpdateStatement;
import com.ellefen.cloud.adapter.mongodb.CollectionInfo;
import com.ellefen.cloud.adapter.mongodb.MongoDbSession;
import com.ellefen.cloud.adapter.mongodb.network.OutputBuffer;

/**
 * OP_INSERT (2002) for servers before 2.6: int32 flags, cstring fullCollectionName, then one
 * document per row, of all its values.
 */
class InsertMessage extends Counters {

	private final byte[] namespace;
	private final WireMessage[] documents;

	InsertMessage(MongoDbSession session, UpdateStatement input) {
		CollectionInfo collection = (CollectionInfo) input.table.getNativeTable();
		namespace = WireKeyValue.toBytes(collection.getQualifiedName());
		documents = new WireMessage[input.rows.length];
		for (int i = 0; i < documents.length; i++) {
			documents[i] = WriteCommand.toDocument(session, null, input.columns, input.rows[i], null);
		}
	}

	@Override
	byte[] getNamespaceBytes() {
		return namespace;
	}

	@Override
	int getBodySize() {
		// Four bytes of flags, the namespace, and one for its terminating zero; a 10-byte
		// namespace with two 20-byte documents gives 4 + 10 + 1 + 40 = 55.
		int size = 4 + namespace.length + 1;
		for (WireMessage document : documents) {
			size += document.getValueSize();
		}
		return size;
	}

	@Override
	public void write(OutputBuffer buffer) {
		buffer.writeInt(2002);
		buffer.writeInt(0);
		buffer.writeBytes(namespace, namespace.length);
		buffer.writeByte((byte) 0);
		for (WireMessage document : documents) {
			document.writeValue(buffer);
		}
	}
}
