/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. A node of its parsed SQL:
 * the items of an ORDER BY, in order.
 */
package com.ellefen.cloud.sql.lib;

import com.ellefen.cloud.sql.OrderByItem;

public class OrderByList
{
	private final OrderByItem[] items;

	public OrderByList(OrderByItem... items)
	{
		this.items = items.clone();
	}

	public int size()
	{
		return items.length;
	}

	public OrderByItem get(int index)
	{
		return items[index];
	}
}
