/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. A node of its parsed SQL:
 * one item of an ORDER BY: the parts of its expression and the direction.
 */
package com.ellefen.cloud.sql;

public class OrderByItem
{
	private final ExpressionNode[] parts;
	private final boolean descending;

	public OrderByItem(ExpressionNode[] parts, boolean descending)
	{
		this.parts = parts.clone();
		this.descending = descending;
	}

	public ExpressionNode[] getParts()
	{
		return parts.clone();
	}

	public boolean isDescending()
	{
		return descending;
	}
}
