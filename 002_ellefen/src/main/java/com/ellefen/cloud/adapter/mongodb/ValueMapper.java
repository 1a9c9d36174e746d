package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.mongodb.wireprotocol.FlatProjection;
import com.ellefen.cloud.error.AdapterException;

import java.nio.charset.StandardCharsets;

/**
 * Reads a BSON value in place and turns it into the SQL value of one type. The value is given as
 * a range {type offset, value offset, value length} in the buffer. context and owner say what it
 * is read for (a session, a query or a reader) and row is the id text of the row; neither changes
 * the value. A value of another BSON type is converted where that is meaningful, e.g. an int32
 * read as a string, and a BSON null gives null.
 */
public abstract class ValueMapper {

	/**
	 * The value as the Java object of the handler's SQL type.
	 */
	public abstract Object getObject(byte[] buffer, int[] span, Object context, Object owner, MongoColumn column, String row)
		throws AdapterException;

	public String getString(byte[] buffer, int[] span, Object context, Object owner, MongoColumn column, String row)
		throws AdapterException {
		return StringHandler.INSTANCE.read(buffer, span, context, owner, column, row);
	}

	public int getInt(byte[] buffer, int[] span, Object context, Object owner, MongoColumn column, String row)
		throws AdapterException {
		return IntegerHandler.INSTANCE.read(buffer, span, context, owner, column, row);
	}

	static byte type(byte[] buffer, int[] span) {
		return buffer[span[0]];
	}

	static String text(byte[] buffer, int[] span) {
		return new String(buffer, span[1] + 4, span[2] - 5, StandardCharsets.UTF_8);
	}

	static long int64(byte[] buffer, int[] span) {
		return FlatProjection.readInt64(buffer, span[1]);
	}

	static double float64(byte[] buffer, int[] span) {
		return Double.longBitsToDouble(int64(buffer, span));
	}

	/**
	 * A numeric value (double, int32, int64, or a string holding a number) as a double.
	 */
	static double number(byte[] buffer, int[] span) throws AdapterException {
		switch (type(buffer, span)) {
		case 1:
			return float64(buffer, span);
		case 16:
			return FlatProjection.readInt(buffer, span[1]);
		case 18:
			return int64(buffer, span);
		case 8:
			return buffer[span[1]];
		case 2:
			try {
				return Double.parseDouble(text(buffer, span).trim());
			} catch (NumberFormatException e) {
				throw conversionError("Not a number: " + text(buffer, span));
			}
		default:
			throw conversionError("BSON type " + type(buffer, span) + " is not a number.");
		}
	}

	/**
	 * A value that cannot be converted to the SQL type asked for (SQL state 22018).
	 */
	static AdapterException conversionError(String message) {
		return new AdapterException(message, "22018", 0);
	}

	/**
	 * A scalar value as its natural Java object: Double, String, Boolean, Timestamp, Integer,
	 * Long, BigDecimal for decimal128, byte[] for binary data; null for BSON null and for
	 * documents and arrays.
	 */
	static Object natural(byte[] buffer, int[] span) {
		switch (type(buffer, span)) {
		case 1:
			return float64(buffer, span);
		case 2:
		case 13:
		case 14:
			return text(buffer, span);
		case 5:
			byte[] data = new byte[FlatProjection.readInt(buffer, span[1])];
			System.arraycopy(buffer, span[1] + 5, data, 0, data.length);
			return data;
		case 8:
			return Boolean.valueOf(0 != buffer[span[1]]);
		case 9:
			return new java.sql.Timestamp(int64(buffer, span));
		case 16:
			return Integer.valueOf(FlatProjection.readInt(buffer, span[1]));
		case 17:
		case 18:
			return Long.valueOf(int64(buffer, span));
		case 19:
			return org.bson.types.Decimal128.fromIEEE754BIDEncoding(FlatProjection.readInt64(buffer, span[1] + 8), int64(buffer, span)).bigDecimalValue();
		default:
			return null;
		}
	}
}
