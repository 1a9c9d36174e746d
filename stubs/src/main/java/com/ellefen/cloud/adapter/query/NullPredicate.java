/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. Part of its query model, which it hands to the adapter to push work down:
 * an IS NULL test. The adapter never translates one, so it reads nothing from it.
 */
package com.ellefen.cloud.adapter.query;

import com.ellefen.cloud.error.AdapterException;

public class NullPredicate extends Expression
{
	public NullPredicate()
	{
		super(0);
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws AdapterException
	{
		visitor.visitNullPredicate(this);
	}
}
