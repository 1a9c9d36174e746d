package com.ellefen.cloud.adapter.mongodb;

/**
 * A pair of regular expressions restricting which databases (schema pattern) and which of their
 * collections (table pattern) are read. An empty schema pattern matches every database.
 */
public class NamespaceFilter {

	private final String schemaPattern;
	private final String tablePattern;

	public NamespaceFilter(String schemaPattern, String tablePattern) {
		this.schemaPattern = schemaPattern;
		this.tablePattern = tablePattern;
	}

	public String getSchemaPattern() {
		return schemaPattern;
	}

	public String getTablePattern() {
		return tablePattern;
	}
}
