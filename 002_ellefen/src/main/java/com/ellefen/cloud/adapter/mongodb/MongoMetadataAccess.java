package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.MetadataAccess;
import com.ellefen.cloud.adapter.metadata.MetadataStructure;

/**
 * The SQL engine's access to the adapter's metadata, over the structure the engine built.
 */
public class MongoMetadataAccess implements MetadataAccess {

	public MongoMetadataAccess(MetadataStructure structure) {
	}
}
