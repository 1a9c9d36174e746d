/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. One of its SQL types:
 * the type of a value or column, by its host type code.
 */
package com.ellefen.cloud.sql.types;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * A SQL type. The host type codes are the java.sql.Types codes, except BIGINT, which is 25, and
 * binary data, which is 61 (the codes the adapter's type table uses). An array type holds several
 * values of its type.
 */
public class SqlTypeInfo
{
	private static final int BIGINT = 25;
	private static final int BINARY = 61;

	public static final SqlTypeInfo VARCHAR = new SqlTypeInfo(Types.VARCHAR, false);
	public static final SqlTypeInfo DOUBLE = new SqlTypeInfo(Types.DOUBLE, false);
	public static final SqlTypeInfo FLOAT = new SqlTypeInfo(Types.FLOAT, false);

	public final int sqlType;
	private final boolean array;

	public SqlTypeInfo(int sqlType, boolean array)
	{
		this.sqlType = sqlType;
		this.array = array;
	}

	public boolean isArray()
	{
		return array;
	}

	/** The host type code of a java.sql.Types code. */
	public static int fromJdbcType(int jdbcType)
	{
		switch (jdbcType)
		{
		case Types.BIGINT:
			return BIGINT;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return BINARY;
		default:
			return jdbcType;
		}
	}

	/**
	 * The value as a value of this type: text for the character types, Double, Integer, Long,
	 * BigDecimal, Boolean or Timestamp for the others the host converts; any other type keeps the
	 * value as it is. Text that is not a number fails with NumberFormatException.
	 */
	public Object convert(Object value)
	{
		if (null == value)
		{
			return null;
		}
		switch (sqlType)
		{
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
			return value.toString();
		case Types.DOUBLE:
		case Types.FLOAT:
			return Double.valueOf(toNumber(value).doubleValue());
		case Types.INTEGER:
			return Integer.valueOf(toNumber(value).intValue());
		case BIGINT:
			return Long.valueOf(toNumber(value).longValue());
		case Types.DECIMAL:
			return new BigDecimal(value.toString().trim());
		case Types.BOOLEAN:
			if (value instanceof Number)
			{
				return Boolean.valueOf(0 != ((Number) value).intValue());
			}
			return Boolean.valueOf(value.toString().trim());
		case Types.TIMESTAMP:
			if (value instanceof java.util.Date)
			{
				return new Timestamp(((java.util.Date) value).getTime());
			}
			return Timestamp.valueOf(value.toString().trim());
		default:
			return value;
		}
	}

	private static Number toNumber(Object value)
	{
		if (value instanceof Number)
		{
			return (Number) value;
		}
		if (value instanceof Boolean)
		{
			return Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
		}
		return new BigDecimal(value.toString().trim());
	}
}
