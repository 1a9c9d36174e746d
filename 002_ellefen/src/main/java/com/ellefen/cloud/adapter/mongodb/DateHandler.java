package com.ellefen.cloud.adapter.mongodb;

import java.sql.Timestamp;

import com.ellefen.cloud.error.AdapterException;

/**
 * Values as TIMESTAMP: a UTC datetime, or a number of milliseconds since 1970.
 */
public class DateHandler extends ValueMapper {

	public static final DateHandler INSTANCE = new DateHandler();

	@Override
	public Object getObject(byte[] buffer, int[] span, Object context, Object owner, MongoColumn column, String row)
		throws AdapterException {
		switch (type(buffer, span)) {
		case 10:
			return null;
		case 9:
			return new Timestamp(int64(buffer, span));
		default:
			return new Timestamp((long) number(buffer, span));
		}
	}
}
