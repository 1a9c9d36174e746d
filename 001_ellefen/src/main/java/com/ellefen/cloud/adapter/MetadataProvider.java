package com.ellefen.cloud.adapter;

import com.ellefen.cloud.adapter.metadata.MetadataContainer;
import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.Table;
import com.ellefen.cloud.error.AdapterException;

public abstract class MetadataProvider
{
	
	static String revision = "$Revision: #3 $";
	
	
	/**
	 * Get an instance of the adapter's metadata container for the specified settings.
	 * 
	 * @param settings
	 * @throws AdapterException 
	 */
	public abstract MetadataContainer getMetadata(DatabaseOptions settings) throws AdapterException;

	/**
	 * Returns null by default, so callers must handle null unless a subclass overrides this.
	 */
	public Schema getCatalogSchema(String catalog, boolean remote)
	{
		return null ;
	};
	
	/**
	 * Has the same null default as getCatalogSchema.
	 */
	public Table getTableSchema(String schema, Schema catalogSchema, boolean remote)
	{
		return null ;
	}
	
	/**
	 * Returns null by default and never throws here.
	 */
	public Column getSchemaObject(String catalog, String table, boolean remote) throws AdapterException
	{
	    return null ;
	}
	
}
