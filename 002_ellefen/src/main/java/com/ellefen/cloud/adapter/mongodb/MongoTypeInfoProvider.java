package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.metadata.TypeInfoProvider;

/**
 * Supplies the SQL engine with the adapter's type information, which the native metadata
 * (MongoDbMetaData) describes through MongoDbType.
 */
public class MongoTypeInfoProvider implements TypeInfoProvider {
}
