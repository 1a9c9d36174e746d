package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.error.AdapterException;

/**
 * Values as BOOLEAN: a boolean as it is, a number as true when it is not 0.
 */
public class BooleanHandler extends ValueMapper {

	public static final BooleanHandler INSTANCE = new BooleanHandler();

	@Override
	public Object getObject(byte[] buffer, int[] span, Object context, Object owner, MongoColumn column, String row)
		throws AdapterException {
		switch (type(buffer, span)) {
		case 10:
			return null;
		case 8:
			return Boolean.valueOf(0 != buffer[span[1]]);
		default:
			return Boolean.valueOf(0 != number(buffer, span));
		}
	}
}
