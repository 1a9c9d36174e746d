/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. Part of its query model, which it hands to the adapter to push work down:
 * a call of an aggregate or scalar function (type 35), e.g. function 71 COUNT(*), 72 SUM, 73
 * MIN, 74 MAX, 75 AVG.
 */
package com.ellefen.cloud.adapter.query;

import com.ellefen.cloud.error.AdapterException;
import com.ellefen.cloud.sql.types.SqlTypeInfo;

/** The call's column is its operand's; a call without an operand, such as COUNT(*), has none. */
public class FunctionCall extends Expression
{
	private final int function;
	private final Expression operand;
	private final String alias;
	private final SqlTypeInfo resultType;
	private final boolean distinct;

	public FunctionCall(int function, Expression operand, String alias, SqlTypeInfo resultType, boolean distinct)
	{
		super(35);
		this.function = function;
		this.operand = operand;
		this.alias = alias;
		this.resultType = resultType;
		this.distinct = distinct;
	}

	public int getFunction()
	{
		return function;
	}

	public Expression getOperand()
	{
		return operand;
	}

	public String getAlias()
	{
		return alias;
	}

	public SqlTypeInfo getResultType()
	{
		return resultType;
	}

	public boolean isDistinct()
	{
		return distinct;
	}

	@Override
	public ColumnReference getColumnRef()
	{
		return null == operand ? null : operand.getColumnRef();
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws AdapterException
	{
		visitor.visitFunctionCall(this);
	}
}
