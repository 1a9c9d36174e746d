package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.UpdateStatement;
import com.ellefen.cloud.adapter.mongodb.CollectionInfo;
import com.ellefen.cloud.adapter.mongodb.MongoDbSession;
import com.ellefen.cloud.adapter.mongodb.network.OutputBuffer;

/**
 * OP_UPDATE (2001) for servers before 2.6: int32 ZERO, cstring fullCollectionName, int32 flags,
 * the selector, then the update. There is one operation per row, selecting documents by the
 * values of its key columns and setting its other values; each write sends the next one.
 */
class BatchMessage extends Counters {

	private final byte[] namespace;
	final WireMessage[] operations;
	private final WireMessage[] updates;
	private int next;

	BatchMessage(MongoDbSession session, UpdateStatement input) {
		CollectionInfo collection = (CollectionInfo) input.table.getNativeTable();
		namespace = WireKeyValue.toBytes(collection.getQualifiedName());
		operations = new WireMessage[input.rows.length];
		updates = new WireMessage[input.rows.length];
		for (int i = 0; i < operations.length; i++) {
			operations[i] = WriteCommand.toDocument(session, null, input.columns, input.rows[i], Boolean.TRUE);
			updates[i] = new WireMessage(null);
			updates[i].add(WriteCommand.toDocument(session, "$set", input.columns, input.rows[i], Boolean.FALSE));
		}
	}

	@Override
	byte[] getNamespaceBytes() {
		return namespace;
	}

	@Override
	int getBodySize() {
		return 4 + namespace.length + 1 + 4 + operations[next].getValueSize() + updates[next].getValueSize();
	}

	@Override
	public void write(OutputBuffer buffer) {
		buffer.writeInt(2001);
		buffer.writeInt(0);
		buffer.writeBytes(namespace, namespace.length);
		buffer.writeByte((byte) 0);
		buffer.writeInt(0);
		operations[next].writeValue(buffer);
		updates[next++].writeValue(buffer);
	}
}
