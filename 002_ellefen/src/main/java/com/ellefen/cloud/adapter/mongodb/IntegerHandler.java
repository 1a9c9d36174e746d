package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.error.AdapterException;

/**
 * Values as INTEGER: int32 as it is, other numbers truncated. A BSON null reads as 0 through
 * read, and as null through getObject.
 */
public class IntegerHandler extends ValueMapper {

	public static final IntegerHandler INSTANCE = new IntegerHandler();

	public int read(byte[] buffer, int[] span, Object context, Object owner, MongoColumn column, String row)
		throws AdapterException {
		if (10 == type(buffer, span)) {
			return 0;
		}
		return (int) number(buffer, span);
	}

	@Override
	public Object getObject(byte[] buffer, int[] span, Object context, Object owner, MongoColumn column, String row)
		throws AdapterException {
		return (10 == type(buffer, span)) ? null : Integer.valueOf(read(buffer, span, context, owner, column, row));
	}

	@Override
	public int getInt(byte[] buffer, int[] span, Object context, Object owner, MongoColumn column, String row)
		throws AdapterException {
		return read(buffer, span, context, owner, column, row);
	}
}
