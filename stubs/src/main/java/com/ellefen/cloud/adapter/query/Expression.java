/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. Part of its query model, which it hands to the adapter to push work down:
 * the base of an expression node.
 */
package com.ellefen.cloud.adapter.query;

import com.ellefen.cloud.error.AdapterException;

/**
 * A node of an expression tree. The type code tells the node kinds apart where the adapter tests
 * it: 21 to 26 a comparison (its operator), 35 a function call, 36 a literal; other nodes have 0.
 */
public abstract class Expression
{
	private final int type;

	protected Expression(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	/** The column this expression is about, or null. */
	public ColumnReference getColumnRef()
	{
		return null;
	}

	public abstract void accept(ExpressionVisitor visitor) throws AdapterException;
}
