package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.metadata.NamedMetadata;
import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.Table;
import com.ellefen.cloud.error.AdapterException;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One database of the native metadata file: its schema definition and the tables built from it.
 */
public class SchemaInfo extends NamedMetadata {

	private Schema schemaDef;
	private final ArrayList<CollectionInfo> tables = new ArrayList<CollectionInfo>();

	public SchemaInfo(MongoDbMetaData nativeFile) {
	}

	/**
	 * Takes the database's name and tables from its definition. A child table (one that is not
	 * native) is linked to the array field of the collection with the same native name whose
	 * elements it holds, found through the child's foreign key column.
	 */
	public void setSchemaDef(Schema schemaDef) throws AdapterException {
		this.schemaDef = schemaDef;
		this.name = schemaDef.getNativeName();
		tables.clear();
		for (Table table : schemaDef.getTables()) {
			tables.add(new CollectionInfo(this, table));
		}
		for (CollectionInfo child : tables) {
			if (!child.isChildTable()) {
				continue;
			}
			CollectionInfo collection = findCollection(child.getName());
			MongoColumn arrayField = (null == collection) ? null : findArrayField(collection, child);
			if (null != arrayField) {
				collection.addChild(arrayField, child);
			}
		}
	}

	private final CollectionInfo findCollection(String nativeName) {
		for (CollectionInfo table : tables) {
			if (!table.isChildTable() && table.getName().equals(nativeName)) {
				return table;
			}
		}
		return null;
	}

	/**
	 * The array field of the collection whose path a column of the child table lies below, the
	 * longest one when arrays are nested.
	 */
	private static MongoColumn findArrayField(CollectionInfo collection, CollectionInfo child) {
		MongoColumn found = null;
		for (int i = 0; i < collection.getColumnCount(); i++) {
			MongoColumn column = collection.getColumn(i);
			if (!column.isArray()) {
				continue;
			}
			for (int j = 0; j < child.getColumnCount(); j++) {
				if (child.getColumn(j).getFullName().startsWith(column.getFullName() + ".")
						&& (null == found || column.getFullName().length() > found.getFullName().length())) {
					found = column;
				}
			}
		}
		return found;
	}

	public Schema getSchemaDef() {
		return schemaDef;
	}

	public int getTableCount() {
		return tables.size();
	}

	public CollectionInfo getTable(int index) {
		return tables.get(index);
	}

	/**
	 * Applies a schema definition of the configuration to this database: tables and columns it
	 * names take its mapped names and visibility. Tables and columns it does not name are kept as
	 * they are.
	 */
	public void applyRules(Schema rules, Logger logger) throws AdapterException {
		if (null == schemaDef) {
			return;
		}
		for (Table ruleTable : rules.getTables()) {
			Table table = schemaDef.findTable(ruleTable.getNativeName());
			if (null == table) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, logger.getName(), "SchemaInfo.applyRules", "SCHEMADEF: no table " + ruleTable.getNativeName() + " in " + getName());
				}
				continue;
			}
			table.copyFrom(ruleTable);
			for (Column ruleColumn : ruleTable.getFlatColumns()) {
				Column column = table.findColumn(ruleColumn.getNativeName());
				if (null != column) {
					column.copyProperties(ruleColumn, false);
				}
			}
		}
	}
}
