/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. One of its SQL types:
 * the boolean type (java.sql.Types.BOOLEAN).
 */
package com.ellefen.cloud.sql.types;

import java.sql.Types;

public class BooleanType extends DataType
{
	public BooleanType(int typeId)
	{
		super(Types.BOOLEAN, typeId);
	}
}
