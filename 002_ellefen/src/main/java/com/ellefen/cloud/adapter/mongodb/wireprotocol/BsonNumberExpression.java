package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.network.OutputBuffer;

/**
 * A double element (BSON type 1), such as a sort direction or a constant of a group stage.
 */
public class BsonNumberExpression extends WireKeyValue {

	private final double value;

	public BsonNumberExpression(String name, double value) {
		super(name, 0);
		this.value = value;
	}

	@Override
	public byte getType() {
		return 1;
	}

	@Override
	int getValueSize() {
		return 8;
	}

	@Override
	void writeValue(OutputBuffer buffer) {
		buffer.writeDouble(value);
	}
}
