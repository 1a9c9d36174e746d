/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. This is its column of a SQL table, which refers to the column of the data source.
 */
package com.ellefen.cloud.adapter.metadata;

public class FieldReference
{
	private final NativeColumn nativeColumn;

	public FieldReference(NativeColumn nativeColumn)
	{
		this.nativeColumn = nativeColumn;
	}

	public NativeColumn getNativeColumn()
	{
		return nativeColumn;
	}
}
