/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. This is its result set, which the adapter fills to answer a meta command.
 */
package com.ellefen.cloud.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Named columns and the rows added to them. complete() ends the result; no row can be added after
 * it.
 */
public class AdapterResultSet
{
	private final String[] columnNames;
	private final List<Object[]> rows = new ArrayList<Object[]>();
	private boolean completed;

	public AdapterResultSet(String[] columnNames)
	{
		this.columnNames = columnNames.clone();
	}

	public void addRow(Object[] values)
	{
		if (completed)
		{
			throw new IllegalStateException("The result set is complete.");
		}
		if (values.length != columnNames.length)
		{
			throw new IllegalArgumentException(values.length + " values for " + columnNames.length + " columns.");
		}
		rows.add(values.clone());
	}

	public void complete()
	{
		completed = true;
	}

	public String[] getColumnNames()
	{
		return columnNames.clone();
	}

	/** The rows added, each a value per column. */
	public List<Object[]> getRows()
	{
		return rows;
	}
}
