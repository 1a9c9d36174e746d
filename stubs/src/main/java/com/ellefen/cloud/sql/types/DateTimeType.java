/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. One of its SQL types:
 * a date or time type, with the kind of date-time value it holds and its fractional digits.
 */
package com.ellefen.cloud.sql.types;

public class DateTimeType extends DataType
{
	private final int dateTimeKind;
	private final int fractionalDigits;

	public DateTimeType(int sqlType, int dateTimeKind, int fractionalDigits, int typeId)
	{
		super(sqlType, typeId);
		this.dateTimeKind = dateTimeKind;
		this.fractionalDigits = fractionalDigits;
	}
}
