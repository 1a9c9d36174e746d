/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. A node of its parsed SQL:
 * a reference to a column of the statement's table, by its position (node type 2).
 */
package com.ellefen.cloud.sql;

public class ColumnReferenceNode extends ExpressionNode
{
	private final int ordinal;

	public ColumnReferenceNode(int ordinal)
	{
		super(2, null);
		this.ordinal = ordinal;
	}

	public int getOrdinal()
	{
		return ordinal;
	}
}
