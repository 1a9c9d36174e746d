/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. One of its SQL types:
 * a numeric type of a given precision and scale, exact unless set otherwise.
 */
package com.ellefen.cloud.sql.types;

public class NumericType extends DataType
{
	private final long precision;
	private final int scale;
	private boolean exact = true;

	public NumericType(int sqlType, long precision, int scale, int typeId)
	{
		super(sqlType, typeId);
		this.precision = precision;
		this.scale = scale;
	}

	public void setExact(boolean exact)
	{
		this.exact = exact;
	}
}
