package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.error.AdapterException;

/**
 * Values as DOUBLE: any number, or a string holding one.
 */
public class DoubleHandler extends ValueMapper {

	public static final DoubleHandler INSTANCE = new DoubleHandler();

	@Override
	public Object getObject(byte[] buffer, int[] span, Object context, Object owner, MongoColumn column, String row)
		throws AdapterException {
		return (10 == type(buffer, span)) ? null : Double.valueOf(number(buffer, span));
	}
}
