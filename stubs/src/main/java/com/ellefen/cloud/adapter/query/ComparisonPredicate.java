/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. Part of its query model, which it hands to the adapter to push work down:
 * a comparison of an operand with a value. Its type is the operator: 21 =, 22 >=, 23 >, 24 <,
 * 25 <=, 26 <>.
 */
package com.ellefen.cloud.adapter.query;

import com.ellefen.cloud.adapter.AdapterSupport;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.cloud.sql.types.SqlTypeInfo;

public class ComparisonPredicate extends Expression
{
	private final Expression operand;
	private final ValueExpression value;

	public ComparisonPredicate(int operator, Expression operand, ValueExpression value)
	{
		super(operator);
		this.operand = operand;
		this.value = value;
	}

	public Expression getOperand()
	{
		return operand;
	}

	public ValueExpression getValueExpression()
	{
		return value;
	}

	/** The right-hand value, converted to the given type. */
	public Object getValue(AdapterSupport session, SqlTypeInfo type)
	{
		return value.getValue(session, type);
	}

	@Override
	public ColumnReference getColumnRef()
	{
		return operand.getColumnRef();
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws AdapterException
	{
		visitor.visitComparison(this);
	}
}
