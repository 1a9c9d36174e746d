package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.mongodb.wireprotocol.FlatProjection;
import com.ellefen.cloud.error.AdapterException;

/**
 * Values as BIGINT: int64 and int32 as they are, other numbers truncated. A BSON null reads as
 * 0 through read, and as null through getObject.
 */
public class LongHandler extends ValueMapper {

	public static final LongHandler INSTANCE = new LongHandler();

	public long read(byte[] buffer, int[] span, Object context, Object owner, MongoColumn column, String row)
		throws AdapterException {
		switch (type(buffer, span)) {
		case 10:
			return 0;
		case 16:
			return FlatProjection.readInt(buffer, span[1]);
		case 18:
			return int64(buffer, span);
		default:
			return (long) number(buffer, span);
		}
	}

	@Override
	public Object getObject(byte[] buffer, int[] span, Object context, Object owner, MongoColumn column, String row)
		throws AdapterException {
		return (10 == type(buffer, span)) ? null : Long.valueOf(read(buffer, span, context, owner, column, row));
	}
}
