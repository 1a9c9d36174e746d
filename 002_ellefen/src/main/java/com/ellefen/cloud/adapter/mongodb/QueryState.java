package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.mongodb.wireprotocol.WireKeyValue;

/**
 * What the session pushed down to the server for one query: the filter (one document, or one per
 * conjunct), the values of an update, the group stage of an aggregation, the sort fields and the
 * row range. A query without a state reads the whole collection.
 */
public class QueryState {

	private WireKeyValue where;
	private WireKeyValue[] whereList;
	private WireKeyValue[] updates;
	private WireKeyValue transform;
	private WireKeyValue[] sortFields;
	/** 1-based first row and row count; -1 for no bound. */
	private int rowStart = -1;
	private int rowCount = -1;

	public void setWhere(WireKeyValue where) {
		this.where = where;
	}

	public WireKeyValue getWhere() {
		return where;
	}

	public void setWhereList(WireKeyValue[] whereList) {
		this.whereList = whereList;
	}

	public WireKeyValue[] getWhereList() {
		return whereList;
	}

	public void setUpdates(WireKeyValue[] updates) {
		this.updates = updates;
	}

	public void setTransform(WireKeyValue transform) {
		this.transform = transform;
	}

	public WireKeyValue getTransform() {
		return transform;
	}

	public void setSortFields(WireKeyValue[] sortFields) {
		this.sortFields = sortFields;
	}

	public WireKeyValue[] getSortFields() {
		return sortFields;
	}

	public void setRowRange(int start, int count) {
		this.rowStart = start;
		this.rowCount = count;
	}

	public int getRowStart() {
		return rowStart;
	}

	public int getRowCount() {
		return rowCount;
	}
}
