package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.network.OutputBuffer;

/**
 * Base of the wire messages. The sender (WireProtocolClient) writes the messageLength, requestID
 * and responseTo fields of the 16-byte header; write() emits the opCode and then exactly
 * getBodySize() bytes.
 */
abstract class Counters {

	int secondCount;

	/**
	 * The namespace later getMore requests go to. Null keeps the previous one.
	 */
	byte[] getNamespaceBytes() {
		return null;
	}

	/**
	 * The size of what follows the opCode.
	 */
	int getBodySize() {
		return 0;
	}

	public abstract void write(OutputBuffer buffer);

	int clearCursor() {
		secondCount = 0;
		return secondCount;
	}
}
