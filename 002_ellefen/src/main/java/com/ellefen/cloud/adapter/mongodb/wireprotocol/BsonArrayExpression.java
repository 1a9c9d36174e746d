package com.ellefen.cloud.adapter.mongodb.wireprotocol;

/**
 * An array element (BSON type 4). Its elements are added in order, named by their indexes "0",
 * "1", and so on.
 */
public class BsonArrayExpression extends WireMessage {

	public BsonArrayExpression(String name) {
		super(name);
	}

	@Override
	public byte getType() {
		return 4;
	}
}
