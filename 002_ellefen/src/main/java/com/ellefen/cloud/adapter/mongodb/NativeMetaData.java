package com.ellefen.cloud.adapter.mongodb;

import java.util.ArrayList;
import java.util.List;

/**
 * The namespaces of a session, from its native database option: a comma-separated list of
 * "database.collection" regular expressions. Only the first dot splits an item, so "sales.or.*"
 * gives the database pattern "sales" and the collection pattern "or.*"; an item without a dot
 * takes every collection. An empty option gives no filter, so everything is read.
 */
public class NativeMetaData {

	private final MongoDbSession session;
	private final ArrayList<NamespaceFilter> filters = new ArrayList<NamespaceFilter>();

	public NativeMetaData(MongoDbSession session, String nativeDatabase) {
		this.session = session;
		if (null == nativeDatabase) {
			return;
		}
		for (String item : nativeDatabase.split(",")) {
			item = item.trim();
			if (item.length() == 0) {
				continue;
			}
			int dot = item.indexOf('.');
			if (dot < 0) {
				filters.add(new NamespaceFilter(item, ".*"));
			} else {
				filters.add(new NamespaceFilter(item.substring(0, dot), item.substring(dot + 1)));
			}
		}
	}

	public List<NamespaceFilter> getFilters() {
		return filters;
	}

	public MongoDbSession getSession() {
		return session;
	}
}
