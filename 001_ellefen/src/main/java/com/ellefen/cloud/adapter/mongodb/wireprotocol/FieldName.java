package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import java.nio.charset.StandardCharsets;

/**
 * A field name as a range of bytes, usable as a hash key. Two names are equal when their bytes
 * are.
 */
public class FieldName {

	private byte[] bytes;
	private int offset;
	private int length;

	public FieldName() {
	}

	public FieldName(byte[] bytes, int offset, int length) {
		set(bytes, offset, length);
	}

	public void set(byte[] bytes, int offset, int length) {
		this.bytes = bytes;
		this.offset = offset;
		this.length = length;
	}

	/**
	 * Takes the UTF-8 bytes of the text, e.g. a dotted path.
	 */
	public void setValue(String text) {
		byte[] value = text.getBytes(StandardCharsets.UTF_8);
		set(value, 0, value.length);
	}

	public byte[] getBytes() {
		return bytes;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	@Override
	public int hashCode() {
		int hash = 1;
		for (int i = offset; i < offset + length; i++) {
			hash = 31 * hash + bytes[i];
		}
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FieldName)) {
			return false;
		}
		FieldName other = (FieldName) o;
		if (length != other.length) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (bytes[offset + i] != other.bytes[other.offset + i]) {
				return false;
			}
		}
		return true;
	}
}
