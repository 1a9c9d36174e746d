package com.ellefen.cloud.adapter.mongodb.wireprotocol;

/**
 * The BSON value kinds a native column type holds.
 */
public enum BsonTypeCode {
	STRING, OBJECT_ID, OBJECT, ARRAY, INTEGER, BIGINT, DOUBLE, BINARY_DATA, BOOLEAN, DATE;

	/**
	 * The name of the kind as the native metadata lists it, e.g. "OBJECT_ID".
	 */
	public String getName() {
		return name();
	}
}
