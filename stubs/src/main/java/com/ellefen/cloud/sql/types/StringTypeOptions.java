/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. One of its SQL types:
 * the options of a character type (fixed or varying length).
 */
package com.ellefen.cloud.sql.types;

public class StringTypeOptions
{
	private boolean fixedLength;

	private StringTypeOptions()
	{
	}

	public static StringTypeOptions create()
	{
		return new StringTypeOptions();
	}

	public void setFixedLength(boolean fixedLength)
	{
		this.fixedLength = fixedLength;
	}
}
