/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. This is its key that refers from one table to another (the reference a reference
 * query follows, and the key passed to the session's getKeyMap).
 */
package com.ellefen.cloud.adapter.metadata;

public class KeyDefinition
{
	private final TableInfo targetTable;

	public KeyDefinition(TableInfo targetTable)
	{
		this.targetTable = targetTable;
	}

	public TableInfo getTargetTable()
	{
		return targetTable;
	}
}
