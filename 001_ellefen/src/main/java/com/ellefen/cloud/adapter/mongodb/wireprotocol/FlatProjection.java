package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.network.InputBuffer;
import com.ellefen.cloud.error.AdapterException;

/**
 * Reads the elements of a BSON document in place. A range is {type offset, value offset, value
 * length} in getBuffer(); the name lies between the type byte and the zero byte before the value.
 */
public class FlatProjection {

	/**
	 * The document bytes, null until a document is read.
	 */
	byte[] data;

	/**
	 * The first element, the next element, and the zero byte that ends the document.
	 */
	private int start;
	private int position;
	private int end;

	/**
	 * Reads the next document of the reply into a new array of its own.
	 */
	public void readFrom(InputBuffer stream) throws AdapterException {
		int length = stream.readInt();
		data = new byte[length];
		data[0] = (byte) length;
		data[1] = (byte) (length >> 8);
		data[2] = (byte) (length >> 16);
		data[3] = (byte) (length >> 24);
		stream.read(data, 4, length - 4);
		start = position = 4;
		end = length - 1;
	}

	public byte[] getBuffer() {
		return data;
	}

	/**
	 * Walks the embedded document or array whose range is given. A null range gives nothing to
	 * walk.
	 */
	public void wrap(byte[] buffer, int[] range) {
		data = buffer;
		if (null == range) {
			start = position = end = 0;
			return;
		}
		start = position = range[1] + 4;
		end = range[1] + readInt(buffer, range[1]) - 1;
	}

	public boolean hasNext() {
		return position < end;
	}

	public boolean next(int[] range) {
		if (position >= end) {
			return false;
		}
		readElement(position, range);
		position = range[1] + range[2];
		return true;
	}

	/**
	 * Looks the name up among all elements, whatever next() has reached. Returns null when absent.
	 */
	public int[] find(byte[] name) {
		int[] range = new int[3];
		for (int pos = start; pos < end; pos = range[1] + range[2]) {
			readElement(pos, range);
			if (range[1] - range[0] - 2 == name.length) {
				int i = 0;
				while (i < name.length && name[i] == data[range[0] + 1 + i]) {
					i++;
				}
				if (i == name.length) {
					return range;
				}
			}
		}
		return null;
	}

	private final void readElement(int pos, int[] range) {
		range[0] = pos;
		while (0 != data[++pos]) ;
		range[1] = pos + 1;
		range[2] = valueSize(data[range[0]], data, range[1]);
	}

	/**
	 * The size of the value of the given BSON type starting at pos.
	 */
	private static int valueSize(byte type, byte[] buffer, int pos) {
		switch (type) {
		case 1: // double
		case 9: // UTC datetime
		case 17: // timestamp
		case 18: // int64
			return 8;
		case 2: // string
		case 13: // JavaScript code
		case 14: // symbol
			return 4 + readInt(buffer, pos);
		case 3: // document
		case 4: // array
		case 15: // code with scope, its int32 counts itself
			return readInt(buffer, pos);
		case 5: // binary: int32 length, subtype, bytes
			return 5 + readInt(buffer, pos);
		case 7: // ObjectId
			return 12;
		case 8: // boolean
			return 1;
		case 11: // regex: two cstrings
			int p = pos;
			while (0 != buffer[p++]) ;
			while (0 != buffer[p++]) ;
			return p - pos;
		case 12: // DBPointer: string, then ObjectId
			return 16 + readInt(buffer, pos);
		case 16: // int32
			return 4;
		case 19: // decimal128
			return 16;
		default: // 6 undefined, 10 null, -1 MinKey, 127 MaxKey
			return 0;
		}
	}

	/**
	 * Little-endian int32.
	 */
	public static int readInt(byte[] buffer, int pos) {
		return (buffer[pos] & 0xff) | ((buffer[pos + 1] & 0xff) << 8) | ((buffer[pos + 2] & 0xff) << 16) | (buffer[pos + 3] << 24);
	}
}
