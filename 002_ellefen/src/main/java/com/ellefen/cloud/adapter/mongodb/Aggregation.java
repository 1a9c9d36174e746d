package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.mongodb.wireprotocol.WireKeyValue;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.WireMessage;

/**
 * The grouping of a query: the content of its group stage ({_id: ..., alias: {$sum: ...}}) and its
 * HAVING filter, applied to the groups after that stage. A query that groups without HAVING has a
 * null filter, and may then return no rows only when the collection is empty.
 */
public class Aggregation {

	private final WireMessage group;
	private final WireKeyValue having;

	public Aggregation(WireMessage group, WireKeyValue having) {
		this.group = group;
		this.having = having;
	}

	public WireMessage getGroup() {
		return group;
	}

	public WireKeyValue getHaving() {
		return having;
	}
}
