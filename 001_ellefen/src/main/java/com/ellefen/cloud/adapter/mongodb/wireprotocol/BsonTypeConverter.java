package com.ellefen.cloud.adapter.mongodb.wireprotocol;

/**
 * BSON type bytes, their names and the value buckets of a column. The names of the types a
 * BsonType maps are its native names; the others map to strings.
 */
public class BsonTypeConverter {

	/**
	 * The type byte of each bucket: 1 to 19, then MinKey (-1) and MaxKey (127).
	 */
	public static final int[] bucketTypes = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, -1, 127 };

	private static final String[] labels = { "DOUBLE", "STRING", "OBJECT", "ARRAY", "BINDATA", "UNDEFINED", "OBJECTID",
			"BOOLEAN", "DATE", "NULL", "REGEX", "DBPOINTER", "JAVASCRIPT", "SYMBOL", "JAVASCRIPTWITHSCOPE", "INTEGER",
			"TIMESTAMP", "BIGINT", "DECIMAL128", "MINKEY", "MAXKEY" };

	/**
	 * The bucket of each type byte, indexed by the unsigned byte.
	 */
	public static final int[] bucketIndexes = new int[256];
	static {
		for (int i = 0; i < bucketTypes.length; i++) {
			bucketIndexes[bucketTypes[i] & 0xff] = i;
		}
	}

	public static String labelOf(int type) {
		return labels[bucketIndexes[type & 0xff]];
	}

	public static String getTypeName(byte type) {
		return labelOf(type);
	}

	/**
	 * The type byte for a label; an unknown label gives 2, a string.
	 */
	public static int nativeTypeOf(String label) {
		for (int i = 0; i < labels.length; i++) {
			if (labels[i].equals(label)) {
				return bucketTypes[i];
			}
		}
		return 2;
	}

	/**
	 * True for an embedded document (3) or an array (4).
	 */
	public static boolean isNested(byte type) {
		return 3 == type || 4 == type;
	}
}
