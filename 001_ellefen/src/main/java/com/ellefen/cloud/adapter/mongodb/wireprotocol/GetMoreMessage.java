/*
 * Builds an OP_GET_MORE request for the next batch of an open cursor on a namespace. The sender
 * writes the header first, then write() emits the opCode and exactly getBodySize() bytes.
 */
package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.network.OutputBuffer;

/**
 * OP_GET_MORE (2005): int32 ZERO, cstring fullCollectionName, int32 numberToReturn, int64
 * cursorID.
 */
class GetMoreMessage extends Counters {

	private byte[] namespace;
	private long cursorId;
	private int numberToReturn;

	GetMoreMessage(byte[] namespace, long cursorId, int numberToReturn) {
		this.namespace = namespace;
		this.cursorId = cursorId;
		this.numberToReturn = numberToReturn;
	}

	@Override
	int getBodySize() {
		// The ZERO int32, the name's zero byte, numberToReturn and cursorID add 17 bytes to the
		// name, so "db.orders" (9 bytes) gives 26.
		return namespace.length + 17;
	}

	@Override
	public void write(OutputBuffer buffer) {
		buffer.writeInt(2005);
		buffer.writeInt(0);
		buffer.writeBytes(namespace, namespace.length);
		buffer.writeByte((byte) 0);
		buffer.writeInt(numberToReturn);
		buffer.writeLong(cursorId);
	}
}
