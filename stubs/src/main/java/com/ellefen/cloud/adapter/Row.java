/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. This is its row cursor, as the adapter's readers implement it.
 */
package com.ellefen.cloud.adapter;

import com.ellefen.cloud.adapter.query.FunctionCall;
import com.ellefen.cloud.error.AdapterException;

/**
 * A cursor over the rows of one query node, handed to the host by openCursor. Child cursors are
 * the rows of the node's nested queries. The host reads the current row value by value: a column
 * of the node's table by its position, and an aggregate the adapter computed by its call.
 */
public interface Row
{
	Row getChild(int index) throws AdapterException;

	boolean next() throws AdapterException;

	void reset() throws AdapterException;

	boolean isClosed() throws AdapterException;

	long getPosition() throws AdapterException;

	Object getObject(int column) throws AdapterException;

	Object getObject(FunctionCall aggregate) throws AdapterException;
}
