package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.metadata.ColumnSet;
import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.adapter.schematool.Table;
import com.ellefen.cloud.error.AdapterException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One table of a native schema: a collection, or a child table whose rows are the elements of an
 * array field of a collection. Its columns are the fields of the table definition, flattened, so
 * the fields of embedded documents follow the field that holds them; a collection's array field
 * is one column, whose elements its child table reads.
 */
public class CollectionInfo implements ColumnSet {

	private final SchemaInfo schema;
	private final Table definition;
	private final ArrayList<MongoColumn> columns = new ArrayList<MongoColumn>();
	private final LinkedHashMap<String, CollectionInfo> children = new LinkedHashMap<String, CollectionInfo>();
	private String normalizedPath = "";

	CollectionInfo(SchemaInfo schema, Table definition) throws AdapterException {
		this.schema = schema;
		this.definition = definition;
		for (Column column : definition.getColumns()) {
			addColumn(null, column);
		}
	}

	/**
	 * Adds the column and the fields below it. In a collection, the fields below an array are
	 * left to the child table of that array.
	 */
	private final void addColumn(MongoColumn parent, Column definition) {
		MongoColumn column = new MongoColumn(this, parent, definition);
		columns.add(column);
		if (column.isArray() && !isChildTable()) {
			return;
		}
		for (Column child : definition.getChildren()) {
			addColumn(column, child);
		}
	}

	/**
	 * Links a child table to the array field it unwinds. The child table's normalized path is the
	 * path of that field, and the child table holds that field as an array column whose elements
	 * are its rows (in place of a column of the same path, which the schema tool may have given the
	 * type of an element). The field stays a plain column of this table, whose rows are documents.
	 */
	void addChild(MongoColumn arrayField, CollectionInfo child) throws AdapterException {
		child.normalizedPath = arrayField.getFullName();
		MongoColumn unwound = new MongoColumn(child, null, definition.findColumn(arrayField.getFullName()));
		unwound.setChildColumns(child);
		MongoColumn replaced = child.findColumn(arrayField.getFullName());
		if (null == replaced) {
			child.columns.add(unwound);
		} else {
			child.columns.set(child.columns.indexOf(replaced), unwound);
		}
		children.put(child.getName(), child);
	}

	/** The name of the collection in its database. */
	public String getName() {
		return definition.getNativeName();
	}

	/** The database and the collection, e.g. "shop.orders". */
	public String getQualifiedName() {
		return schema.getName() + "." + getName();
	}

	public SchemaInfo getSchema() {
		return schema;
	}

	@Override
	public int getColumnCount() {
		return columns.size();
	}

	@Override
	public MongoColumn getColumn(int index) {
		return columns.get(index);
	}

	/** The column with the given dotted field path, or null. */
	public MongoColumn findColumn(String path) {
		for (MongoColumn column : columns) {
			if (column.getFullName().equals(path)) {
				return column;
			}
		}
		return null;
	}

	/** True for a table the schema tool derived from an array field rather than a collection. */
	public boolean isChildTable() {
		return !definition.isNativeType();
	}

	/** True when rows are array elements, so they do not map one to one to documents. */
	public boolean isUnwound() {
		return isChildTable();
	}

	public boolean isNested() {
		return isChildTable();
	}

	/**
	 * A virtual table would be counted by reading its rows. The schema definitions hold none:
	 * every table is a collection or unwinds an array.
	 */
	public boolean isVirtual() {
		return false;
	}

	/** The path of the array field a child table unwinds; empty for a collection. */
	public String getNormalizedPath() {
		return normalizedPath;
	}

	/** The number of array fields the table's rows lie in. */
	public int getArrayDepth() {
		if (normalizedPath.length() == 0) {
			return 0;
		}
		return normalizedPath.split("\\.").length;
	}

	/** The index-th child table, keyed by its name. */
	public Map.Entry<String, CollectionInfo> getChild(int index) {
		Iterator<Map.Entry<String, CollectionInfo>> entries = children.entrySet().iterator();
		for (int i = 0; i < index; i++) {
			entries.next();
		}
		return entries.next();
	}

	public Table getDefinition() {
		return definition;
	}
}
