/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. Part of its query model, which it hands to the adapter to push work down:
 * an expression of a kind the visitor has no method for.
 */
package com.ellefen.cloud.adapter.query;

import com.ellefen.cloud.error.AdapterException;

public class UnknownExpression extends Expression
{
	public UnknownExpression()
	{
		super(0);
	}

	protected UnknownExpression(int type)
	{
		super(type);
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws AdapterException
	{
		visitor.visitUnknown(this);
	}
}
