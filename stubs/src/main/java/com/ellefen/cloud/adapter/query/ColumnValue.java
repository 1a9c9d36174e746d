/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. Part of its query model, which it hands to the adapter to push work down:
 * the value of a column in an expression. Its column reference names this value.
 */
package com.ellefen.cloud.adapter.query;

import com.ellefen.cloud.adapter.metadata.NativeColumn;
import com.ellefen.cloud.error.AdapterException;

public class ColumnValue extends Expression
{
	private final ColumnReference columnRef;

	public ColumnValue(NativeColumn column)
	{
		super(0);
		this.columnRef = new ColumnReference(this, column);
	}

	@Override
	public ColumnReference getColumnRef()
	{
		return columnRef;
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws AdapterException
	{
		visitor.visitColumnValue(this);
	}
}
