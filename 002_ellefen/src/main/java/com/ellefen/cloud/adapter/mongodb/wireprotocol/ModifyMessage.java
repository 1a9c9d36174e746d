package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.UpdateStatement;
import com.ellefen.cloud.adapter.mongodb.CollectionInfo;
import com.ellefen.cloud.adapter.mongodb.MongoDbSession;
import com.ellefen.cloud.adapter.mongodb.network.OutputBuffer;

/**
 * OP_DELETE (2006) for servers before 2.6: int32 ZERO, cstring fullCollectionName, int32 flags,
 * then the selector. There is one operation per row, deleting every document matching all its
 * values; each write sends the next one.
 */
class ModifyMessage extends Counters {

	private final byte[] namespace;
	final WireMessage[] operations;
	private int next;

	ModifyMessage(MongoDbSession session, UpdateStatement input) {
		CollectionInfo collection = (CollectionInfo) input.table.getNativeTable();
		namespace = WireKeyValue.toBytes(collection.getQualifiedName());
		operations = new WireMessage[input.rows.length];
		for (int i = 0; i < operations.length; i++) {
			operations[i] = WriteCommand.toDocument(session, null, input.columns, input.rows[i], null);
		}
	}

	@Override
	byte[] getNamespaceBytes() {
		return namespace;
	}

	@Override
	int getBodySize() {
		return 4 + namespace.length + 1 + 4 + operations[next].getValueSize();
	}

	@Override
	public void write(OutputBuffer buffer) {
		buffer.writeInt(2006);
		buffer.writeInt(0);
		buffer.writeBytes(namespace, namespace.length);
		buffer.writeByte((byte) 0);
		buffer.writeInt(0);
		operations[next++].writeValue(buffer);
	}
}
