/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. One of its SQL types:
 * a binary type of a given length.
 */
package com.ellefen.cloud.sql.types;

public class BinaryType extends DataType
{
	private final int length;

	public BinaryType(int sqlType, int length, int typeId)
	{
		super(sqlType, typeId);
		this.length = length;
	}
}
