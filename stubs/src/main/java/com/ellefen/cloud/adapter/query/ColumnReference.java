/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. Part of its query model, which it hands to the adapter to push work down:
 * a reference to a column: the expression it names and the column of the data source.
 */
package com.ellefen.cloud.adapter.query;

import com.ellefen.cloud.adapter.metadata.NativeColumn;
import com.ellefen.cloud.error.AdapterException;

public class ColumnReference extends Expression
{
	private final Expression operand;
	private final NativeColumn column;

	public ColumnReference(Expression operand, NativeColumn column)
	{
		super(0);
		this.operand = operand;
		this.column = column;
	}

	public Expression getOperand()
	{
		return operand;
	}

	public NativeColumn getColumn()
	{
		return column;
	}

	@Override
	public ColumnReference getColumnRef()
	{
		return this;
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws AdapterException
	{
		visitor.visitColumnReference(this);
	}
}
