/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. This is its row of a referenced table, as the adapter's ReferenceReader implements it.
 */
package com.ellefen.cloud.adapter;

import com.ellefen.cloud.error.AdapterException;

/**
 * The row of a referenced table. It follows the row of the table that owns the reference, so it
 * is not advanced on its own.
 */
public interface ReferenceRow
{
	Row getChild(int index) throws AdapterException;
}
