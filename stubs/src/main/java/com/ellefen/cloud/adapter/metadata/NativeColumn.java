/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. This is its view of a column of the data source, which the adapter's columns give.
 */
package com.ellefen.cloud.adapter.metadata;

/**
 * A column as the data source describes it. The type index is the adapter's own 1-based type id;
 * the SQL type is the host type code.
 */
public interface NativeColumn
{
	int getTypeIndex();

	int getNativeSize();

	int getActualSize();

	int getSqlType();

	int getScale();
}
