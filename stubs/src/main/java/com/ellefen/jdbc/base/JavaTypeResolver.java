/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. Its JDBC layer's lookup of the Java type of a value (see JdbcTypeMapper).
 */
package com.ellefen.jdbc.base;

/**
 * The Java type code of a value: 0 null, 1 String, 2 Integer (also Short and Byte), 3 Long,
 * 4 Double (also Float), 5 BigDecimal, 6 Boolean, 7 a date or time (java.util.Date), 8 byte[],
 * 9 any other object.
 */
public class JavaTypeResolver
{
	static final int NULL = 0;
	static final int STRING = 1;
	static final int INTEGER = 2;
	static final int LONG = 3;
	static final int DOUBLE = 4;
	static final int DECIMAL = 5;
	static final int BOOLEAN = 6;
	static final int DATE = 7;
	static final int BYTES = 8;
	static final int OBJECT = 9;

	public static int resolve(Object value)
	{
		if (null == value)
			return NULL;
		if (value instanceof String)
			return STRING;
		if (value instanceof Integer || value instanceof Short || value instanceof Byte)
			return INTEGER;
		if (value instanceof Long)
			return LONG;
		if (value instanceof Double || value instanceof Float)
			return DOUBLE;
		if (value instanceof java.math.BigDecimal)
			return DECIMAL;
		if (value instanceof Boolean)
			return BOOLEAN;
		if (value instanceof java.util.Date)
			return DATE;
		if (value instanceof byte[])
			return BYTES;
		return OBJECT;
	}
}
