/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. One of its SQL types:
 * the base of the types of the data source's columns, each with the adapter's own type id.
 */
package com.ellefen.cloud.sql.types;

public abstract class DataType extends SqlTypeInfo
{
	private final int typeId;

	protected DataType(int sqlType, int typeId)
	{
		super(sqlType, false);
		this.typeId = typeId;
	}
}
