package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.network.OutputBuffer;

import java.util.ArrayList;

/**
 * An embedded document element (BSON type 3) built from its fields in order. A top-level document
 * is written with writeValue alone, so its name is not used.
 */
public class WireMessage extends WireKeyValue {

	private ArrayList<WireKeyValue> fields = new ArrayList<WireKeyValue>();

	public WireMessage(String name) {
		super(name, 0);
	}

	public void add(WireKeyValue field) {
		fields.add(field);
	}

	@Override
	byte getType() {
		return 3;
	}

	/**
	 * int32 length, the fields, then a zero byte. For example {ismaster: 1} is 19 bytes.
	 */
	@Override
	int getValueSize() {
		int size = 5;
		for (WireKeyValue field : fields) {
			size += field.getSize();
		}
		return size;
	}

	@Override
	void writeValue(OutputBuffer buffer) {
		buffer.writeInt(getValueSize());
		for (WireKeyValue field : fields) {
			field.write(buffer);
		}
		buffer.writeByte((byte) 0);
	}
}
