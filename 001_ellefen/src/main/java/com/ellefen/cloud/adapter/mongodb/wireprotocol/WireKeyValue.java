package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.network.OutputBuffer;

import java.nio.charset.StandardCharsets;

/**
 * A BSON element with a string, int32 or null value. Written as the type byte, the name and its
 * zero byte, then the value: a string as int32 length, UTF-8 bytes and a zero byte; null as
 * nothing.
 */
public class WireKeyValue {

	final String name;
	private byte[] text;
	private int number;
	private boolean isNull;

	/**
	 * A string element; a null value gives a null element.
	 */
	public WireKeyValue(String name, String value) {
		this.name = name;
		text = (null == value) ? null : toBytes(value);
		isNull = (null == value);
	}

	/**
	 * A null element.
	 */
	public WireKeyValue(String name) {
		this(name, (String) null);
	}

	WireKeyValue(String name, int value) {
		this.name = name;
		number = value;
	}

	static byte[] toBytes(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}

	public String getName() {
		return name;
	}

	/**
	 * The BSON type byte, e.g. 2 for a string and 10 for null.
	 */
	public byte getType() {
		if (isNull) {
			return (byte) 10;
		}
		return (null == text) ? (byte) 16 : (byte) 2;
	}

	int getValueSize() {
		if (isNull) {
			return 0;
		}
		return (null == text) ? 4 : text.length + 5;
	}

	/**
	 * The encoded size of the element, with its type byte and name.
	 */
	public final int getSize() {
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
		if (isNull) {
			return;
		}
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
