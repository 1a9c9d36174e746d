package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.network.OutputBuffer;

import java.nio.charset.StandardCharsets;

/**
 * A BSON element with a string or int32 value. Written as the type byte, the name and its zero
 * byte, then the value: a string as int32 length, UTF-8 bytes and a zero byte.
 */
public class WireKeyValue {

	final String name;
	private byte[] text;
	private int number;

	public WireKeyValue(String name, String value) {
		this.name = name;
		text = toBytes(value);
	}

	WireKeyValue(String name, int value) {
		this.name = name;
		number = value;
	}

	static byte[] toBytes(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}

	byte getType() {
		return (null == text) ? (byte) 16 : (byte) 2;
	}

	int getValueSize() {
		return (null == text) ? 4 : text.length + 5;
	}

	final int getSize() {
		return toBytes(name).length + 2 + getValueSize();
	}

	final void write(OutputBuffer buffer) {
		byte[] bytes = toBytes(name);
		buffer.writeByte(getType());
		buffer.writeBytes(bytes, bytes.length);
		buffer.writeByte((byte) 0);
		writeValue(buffer);
	}

	void writeValue(OutputBuffer buffer) {
		if (null == text) {
			buffer.writeInt(number);
		}
		else {
			buffer.writeInt(text.length + 1);
			buffer.writeBytes(text, text.length);
			buffer.writeByte((byte) 0);
		}
	}
}
