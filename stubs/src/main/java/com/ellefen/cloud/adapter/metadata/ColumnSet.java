/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. This is its view of a table of the data source (a collection, or the fields below a
 * nested field), which the adapter's tables give.
 */
package com.ellefen.cloud.adapter.metadata;

/** The native columns of a table, by position from 0. */
public interface ColumnSet
{
	int getColumnCount();

	NativeColumn getColumn(int index);
}
