/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. This is its INSERT, UPDATE or DELETE as handed to the adapter's executeUpdate.
 */
package com.ellefen.cloud.adapter;

import com.ellefen.cloud.adapter.metadata.FieldReference;
import com.ellefen.cloud.adapter.metadata.TableInfo;

/**
 * One write on one table: the operation (1 insert, 2 delete, 3 update), the columns written and
 * one array of values per row, in the order of the columns.
 */
public class UpdateStatement
{
	public final int operation;
	public final TableInfo table;
	public final FieldReference[] columns;
	public final Object[][] rows;

	public UpdateStatement(int operation, TableInfo table, FieldReference[] columns, Object[][] rows)
	{
		this.operation = operation;
		this.table = table;
		this.columns = columns;
		this.rows = rows;
	}
}
