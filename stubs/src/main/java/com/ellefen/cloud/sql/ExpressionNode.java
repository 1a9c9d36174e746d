/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. A node of its parsed SQL:
 * the base of the nodes, which evaluates to the value the host gave it.
 */
package com.ellefen.cloud.sql;

import com.ellefen.cloud.adapter.AdapterSupport;

/** Node type 2 is a column reference (ColumnReferenceNode); other nodes have 0 unless given one. */
public class ExpressionNode
{
	private final int type;
	private final Object value;

	public ExpressionNode(int type, Object value)
	{
		this.type = type;
		this.value = value;
	}

	public int getType()
	{
		return type;
	}

	public Object evaluate(AdapterSupport session)
	{
		return value;
	}
}
