package com.ellefen.cloud.adapter.mongodb;

import java.nio.charset.StandardCharsets;

import com.ellefen.cloud.error.AdapterException;

/**
 * Values as VARBINARY: the bytes of binary data, or the UTF-8 bytes of a string.
 */
public class BinaryHandler extends ValueMapper {

	public static final BinaryHandler INSTANCE = new BinaryHandler();

	@Override
	public Object getObject(byte[] buffer, int[] span, Object context, Object owner, MongoColumn column, String row)
		throws AdapterException {
		switch (type(buffer, span)) {
		case 10:
			return null;
		case 5:
			return natural(buffer, span);
		case 2:
			return text(buffer, span).getBytes(StandardCharsets.UTF_8);
		default:
			throw conversionError("BSON type " + type(buffer, span) + " is not binary data.");
		}
	}
}
