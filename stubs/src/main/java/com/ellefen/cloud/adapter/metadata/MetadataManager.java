/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. This is its metadata manager of a connection without a schema definition: it holds
 * the native metadata file, which the sessions opened with it reach as their native info, and
 * has the adapter build that file from a session when there is none yet.
 */
package com.ellefen.cloud.adapter.metadata;

import com.ellefen.cloud.adapter.AdapterSupport;
import com.ellefen.cloud.error.AdapterException;

public class MetadataManager extends SchemaMetadata
{
	private final DatabaseInfo nativeInfo;

	public MetadataManager(final MetadataContainer nativeFile)
	{
		nativeInfo = new DatabaseInfo()
		{
			@Override
			public MetadataContainer getCatalog()
			{
				return nativeFile;
			}
		};
	}

	@Override
	public DatabaseInfo getCatalog()
	{
		return nativeInfo;
	}

	/** Builds the native metadata file from what the session discovers on its data source. */
	public static void build(MetadataContainer nativeFile, AdapterSupport session) throws AdapterException
	{
		nativeFile.createNativeMetaData(session);
	}
}
