/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. Part of its query model, which it hands to the adapter to push work down:
 * which columns of the query's table are selected.
 */
package com.ellefen.cloud.adapter.query;

public class Selection
{
	private final boolean[] selected;

	/** One flag per column of the table, by column position. */
	public Selection(boolean[] selected)
	{
		this.selected = selected.clone();
	}

	public boolean[] getSelected()
	{
		return selected.clone();
	}
}
