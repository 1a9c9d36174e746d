/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. A node of its parsed SQL:
 * a field named by an identifier rather than a column of the table.
 */
package com.ellefen.cloud.sql;

public class IdentifierNode extends ExpressionNode
{
	private final String fieldName;

	public IdentifierNode(String fieldName)
	{
		super(0, null);
		this.fieldName = fieldName;
	}

	public String getFieldName()
	{
		return fieldName;
	}
}
