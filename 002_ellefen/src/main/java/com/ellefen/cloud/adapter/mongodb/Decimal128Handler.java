/*
 * Converts one BSON value to a DECIMAL. A null stays null, a decimal128 is decoded exactly by
 * natural, and any other number or numeric string goes through number as a double.
 */
package com.ellefen.cloud.adapter.mongodb;

import java.math.BigDecimal;

import com.ellefen.cloud.error.AdapterException;

/**
 * Values as DECIMAL: a decimal128 exactly, other numbers through their double value.
 */
public class Decimal128Handler extends ValueMapper {

	public static final Decimal128Handler INSTANCE = new Decimal128Handler();

	@Override
	public Object getObject(byte[] buffer, int[] span, Object context, Object owner, MongoColumn column, String row)
		throws AdapterException {
		switch (type(buffer, span)) {
		case 10:
			return null;
		case 19:
			return natural(buffer, span);
		default:
			// BigDecimal.valueOf takes the double's shortest text, so an int32 5 gives 5.0. A
			// non-numeric type throws the 22018 conversion error.
			return BigDecimal.valueOf(number(buffer, span));
		}
	}
}
