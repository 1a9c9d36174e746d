package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.metadata.NamedMetadata;

/**
 * Declares no members beyond the revision tag; every behaviour comes from NamedMetadata.
 */
public class MongoDbMetaData extends NamedMetadata
{
  private static String revision= "$Revision: #4 $";
}
