/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. Part of its query model, which it hands to the adapter to push work down:
 * the disjunction of predicates.
 */
package com.ellefen.cloud.adapter.query;

import com.ellefen.cloud.error.AdapterException;

public class OrExpression extends Expression
{
	private final Expression[] predicates;

	public OrExpression(Expression... predicates)
	{
		super(0);
		this.predicates = predicates.clone();
	}

	public int getPredicateCount()
	{
		return predicates.length;
	}

	public Expression getPredicate(int index)
	{
		return predicates[index];
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws AdapterException
	{
		visitor.visitOr(this);
	}
}
