package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.network.OutputBuffer;

import java.util.ArrayList;

/**
 * OP_KILL_CURSORS (2007): int32 ZERO, int32 numberOfCursorIDs, then the int64 cursor ids. The
 * server sends no reply.
 */
class KillCursorsMessage extends Counters {

	private final ArrayList<Long> cursorIds = new ArrayList<Long>();

	void addCursorId(long cursorId) {
		cursorIds.add(cursorId);
	}

	@Override
	int getBodySize() {
		return 8 + 8 * cursorIds.size();
	}

	@Override
	public void write(OutputBuffer buffer) {
		buffer.writeInt(2007);
		buffer.writeInt(0);
		buffer.writeInt(cursorIds.size());
		for (long cursorId : cursorIds) {
			buffer.writeLong(cursorId);
		}
	}
}
