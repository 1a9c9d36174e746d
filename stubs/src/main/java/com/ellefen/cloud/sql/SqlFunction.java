/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. A node of its parsed SQL:
 * a call of a SQL function, used as a value (kind 798). It evaluates to the result the host gave
 * it; its arguments evaluate to theirs.
 */
package com.ellefen.cloud.sql;

import com.ellefen.cloud.adapter.AdapterSupport;
import com.ellefen.cloud.adapter.query.ValueExpression;
import com.ellefen.cloud.sql.types.SqlTypeInfo;

public class SqlFunction extends ExpressionNode implements ValueExpression
{
	private static final int KIND = 798;

	private final ExpressionNode[] arguments;
	private final SqlTypeInfo resultType;

	public SqlFunction(ExpressionNode[] arguments, SqlTypeInfo resultType, Object result)
	{
		super(0, result);
		this.arguments = arguments.clone();
		this.resultType = resultType;
	}

	public ExpressionNode[] getArguments()
	{
		return arguments.clone();
	}

	@Override
	public SqlTypeInfo getTypeInfo()
	{
		return resultType;
	}

	@Override
	public Object getValue(AdapterSupport session, SqlTypeInfo type)
	{
		return type.convert(evaluate(session));
	}

	@Override
	public boolean isKind(int kind)
	{
		return KIND == kind;
	}
}
