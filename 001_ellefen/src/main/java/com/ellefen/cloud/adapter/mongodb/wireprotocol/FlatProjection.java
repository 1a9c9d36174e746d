package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.MongoColumn;
import com.ellefen.cloud.adapter.mongodb.network.InputBuffer;
import com.ellefen.cloud.error.AdapterException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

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
	 * Set for the reader of an array, whose element names are the indexes "0", "1", ...
	 */
	private final boolean array;

	/**
	 * Sub-paths already located below the element setNameHash named, with their ranges.
	 */
	private FieldName hashedName;
	private int hashedBase = -1;
	private final HashMap<String, int[]> located = new HashMap<String, int[]>();

	public FlatProjection() {
		this(false);
	}

	public FlatProjection(boolean array) {
		this.array = array;
	}

	public boolean isArray() {
		return array;
	}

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
	 * Takes the buffer that later ranges point into, without an element to walk.
	 */
	public void setBuffer(byte[] buffer) {
		data = buffer;
		start = position = end = 0;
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
	 * Looks up a dotted path, such as "address.city", from the top of the document, descending
	 * into embedded documents and arrays (whose element names are their indexes). Returns null when
	 * a part is absent or the value on the way is neither a document nor an array. The column the
	 * path belongs to is not needed to find it.
	 */
	public int[] locate(FieldName path, MongoColumn column) {
		if (null == data) {
			return null;
		}
		return locateIn(data, start, end, pathText(path));
	}

	/**
	 * Looks up a dotted sub-path inside the embedded document or array at base. name is the path
	 * of that element, as last given to setNameHash; while the name and the base stay the same,
	 * sub-paths already found are not searched again.
	 */
	public int[] locate(int[] base, FieldName name, String fullName, String subPath) {
		if (null == base || null == data) {
			return null;
		}
		boolean cached = null != name && name.equals(hashedName) && base[1] == hashedBase;
		if (cached && located.containsKey(subPath)) {
			return located.get(subPath);
		}
		int[] range = locateIn(data, base[1] + 4, base[1] + readInt(data, base[1]) - 1, subPath);
		if (cached) {
			located.put(subPath, range);
		}
		return range;
	}

	/**
	 * Names the element at positions for later sub-path lookups, which forgets those found below
	 * the element named before.
	 */
	public void setNameHash(FieldName name, int[] positions) {
		hashedName = new FieldName();
		byte[] copy = new byte[name.getLength()];
		System.arraycopy(name.getBytes(), name.getOffset(), copy, 0, copy.length);
		hashedName.set(copy, 0, copy.length);
		hashedBase = positions[1];
		located.clear();
	}

	private static String pathText(FieldName path) {
		return new String(path.getBytes(), path.getOffset(), path.getLength(), StandardCharsets.UTF_8);
	}

	private static int[] locateIn(byte[] buffer, int from, int to, String path) {
		String[] parts = path.split("\\.");
		int[] range = new int[3];
		for (int p = 0; p < parts.length; p++) {
			byte[] name = parts[p].getBytes(StandardCharsets.UTF_8);
			boolean found = false;
			for (int pos = from; pos < to; pos = range[1] + range[2]) {
				range[0] = pos;
				int i = pos + 1;
				while (0 != buffer[i]) {
					i++;
				}
				range[1] = i + 1;
				range[2] = valueSize(buffer[pos], buffer, range[1]);
				if (i - pos - 1 == name.length && regionMatches(buffer, pos + 1, name)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return null;
			}
			if (p < parts.length - 1) {
				if (3 != buffer[range[0]] && 4 != buffer[range[0]]) {
					return null;
				}
				from = range[1] + 4;
				to = range[1] + readInt(buffer, range[1]) - 1;
			}
		}
		return range;
	}

	private static boolean regionMatches(byte[] buffer, int pos, byte[] name) {
		for (int i = 0; i < name.length; i++) {
			if (buffer[pos + i] != name[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The size of the value of the given BSON type starting at pos.
	 */
	public static int valueSize(byte type, byte[] buffer, int pos) {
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
	 * Little-endian int64.
	 */
	public static long readInt64(byte[] buffer, int pos) {
		return (readInt(buffer, pos) & 0xffffffffL) | ((long) readInt(buffer, pos + 4) << 32);
	}

	/**
	 * Little-endian int32.
	 */
	public static int readInt(byte[] buffer, int pos) {
		return (buffer[pos] & 0xff) | ((buffer[pos + 1] & 0xff) << 8) | ((buffer[pos + 2] & 0xff) << 16) | (buffer[pos + 3] << 24);
	}
}
