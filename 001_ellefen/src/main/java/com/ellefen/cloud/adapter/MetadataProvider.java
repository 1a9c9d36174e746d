package com.ellefen.cloud.adapter;

import com.ellefen.cloud.adapter.metadata.MetadataContainer;
import com.ellefen.cloud.adapter.metadata.MetadataStructure;
import com.ellefen.cloud.adapter.metadata.SchemaMetadata;
import com.ellefen.cloud.adapter.metadata.TypeInfoProvider;
import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.Table;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.cloud.sql.persist.ConnectionSettings;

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
	public Schema getCatalogSchema(String schemaName, boolean upperCase)
	{
		return null ;
	};
	
	/**
	 * Has the same null default as getCatalogSchema.
	 */
	public Table getTableSchema(String tableName, Schema schema, boolean upperCase)
	{
		return null ;
	}
	
	/**
	 * Returns null by default and never throws here.
	 */
	public Column getSchemaObject(String nativeName, String simpleName, boolean upperCase) throws AdapterException
	{
	    return null ;
	}

	/**
	 * The connection string options of a session, shared per identifier. Null by default.
	 */
	public RefreshOptions getSession(String identifier) throws AdapterException
	{
		return null;
	}

	/**
	 * The data source options for an identifier. Null by default.
	 */
	public DatabaseOptions getConnectionInfo(String identifier) throws AdapterException
	{
		return null;
	}

	/**
	 * A session on the data source. Null by default.
	 */
	public AdapterSupport createConnection(AdapterRegistry params, RefreshOptions session, SchemaMetadata context)
		throws AdapterException
	{
		return null;
	}

	/**
	 * The native metadata of the data source for a schema definition, which may be null. By
	 * default the same as getMetadata.
	 */
	public MetadataContainer createMetaData(SchemaMetadata context, DatabaseOptions settings) throws AdapterException
	{
		return getMetadata(settings);
	}

	public MetadataAccess createMetadataAccess(MetadataStructure structure) throws AdapterException
	{
		return null;
	}

	public StatementFactory createStatementFactory() throws AdapterException
	{
		return null;
	}

	public TypeInfoProvider createTypeInfoProvider()
	{
		return null;
	}

	/**
	 * True when the SQL engine loads the adapter in its own process.
	 */
	public boolean isIntegrated()
	{
		return false;
	}

	/**
	 * Sets the engine settings the adapter needs. Nothing by default.
	 */
	public void configure(ConnectionSettings settings)
	{
	}
	
}
