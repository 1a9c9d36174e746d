/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. This is its SQL table: a name, its columns and the data-source table they map.
 */
package com.ellefen.cloud.adapter.metadata;

/**
 * A SQL table. A table derived from another one (a child table of a nested field, a referenced
 * table) names that one as its base table; any other table is its own base table.
 */
public class TableInfo
{
	private final String name;
	private final ColumnSet nativeTable;
	private final FieldReference[] columns;
	private final TableInfo baseTable;

	public TableInfo(String name, ColumnSet nativeTable, FieldReference[] columns, TableInfo baseTable)
	{
		this.name = name;
		this.nativeTable = nativeTable;
		this.columns = columns.clone();
		this.baseTable = baseTable;
	}

	public String getName()
	{
		return name;
	}

	public ColumnSet getNativeTable()
	{
		return nativeTable;
	}

	public int getColumnCount()
	{
		return columns.length;
	}

	public FieldReference getColumn(int index)
	{
		return columns[index];
	}

	public TableInfo getBaseTable()
	{
		return null == baseTable ? this : baseTable;
	}
}
