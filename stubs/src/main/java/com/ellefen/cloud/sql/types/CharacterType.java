/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. One of its SQL types:
 * a character type of a given length.
 */
package com.ellefen.cloud.sql.types;

public class CharacterType extends DataType
{
	private final StringTypeOptions options;
	private final int length;

	public CharacterType(StringTypeOptions options, int sqlType, int length, int typeId)
	{
		super(sqlType, typeId);
		this.options = options;
		this.length = length;
	}
}
