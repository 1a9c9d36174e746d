/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. Part of its query model, which it hands to the adapter to push work down:
 * an IN test of an operand against a list of values.
 */
package com.ellefen.cloud.adapter.query;

import com.ellefen.cloud.adapter.AdapterSupport;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.cloud.sql.types.SqlTypeInfo;

public class InPredicate extends Expression
{
	private final Expression operand;
	private final ValueExpression[] values;

	public InPredicate(Expression operand, ValueExpression... values)
	{
		super(0);
		this.operand = operand;
		this.values = values.clone();
	}

	public Expression getOperand()
	{
		return operand;
	}

	/** The values, each in its own type. */
	public Object[] getValues(AdapterSupport session)
	{
		Object[] result = new Object[values.length];
		for (int i = 0; i < values.length; i++)
		{
			result[i] = values[i].getValue(session, values[i].getTypeInfo());
		}
		return result;
	}

	/** The values, each converted to the given type. */
	public Object[] getValuesAs(AdapterSupport session, SqlTypeInfo type)
	{
		Object[] result = new Object[values.length];
		for (int i = 0; i < values.length; i++)
		{
			result[i] = values[i].getValue(session, type);
		}
		return result;
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws AdapterException
	{
		visitor.visitInClause(this);
	}
}
