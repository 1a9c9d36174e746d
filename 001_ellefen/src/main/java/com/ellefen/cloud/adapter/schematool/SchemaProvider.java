/*
 * Supplies the schemas, tables and columns that Schema and Table load lazily on first access.
 */
package com.ellefen.cloud.adapter.schematool;

import java.util.ArrayList;

import com.ellefen.cloud.error.AdapterException;

public interface SchemaProvider {
	public ArrayList<Schema> getSchemas()           throws AdapterException;
	public ArrayList<Table>  getTables(Schema s)  throws AdapterException;
	public ArrayList<Column> getColumns(Table t)  throws AdapterException;
}
