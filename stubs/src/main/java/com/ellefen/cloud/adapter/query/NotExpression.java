/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. Part of its query model, which it hands to the adapter to push work down:
 * the negation of an expression.
 */
package com.ellefen.cloud.adapter.query;

import com.ellefen.cloud.error.AdapterException;

public class NotExpression extends Expression
{
	private final Expression operand;

	public NotExpression(Expression operand)
	{
		super(0);
		this.operand = operand;
	}

	public Expression getOperand()
	{
		return operand;
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws AdapterException
	{
		visitor.visitNot(this);
	}
}
