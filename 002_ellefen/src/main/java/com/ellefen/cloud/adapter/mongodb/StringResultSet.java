package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.AdapterResultSet;

/**
 * A result set of string columns, as meta commands answer.
 */
public class StringResultSet extends AdapterResultSet {

	public StringResultSet(String[] columnNames) {
		super(columnNames);
	}
}
