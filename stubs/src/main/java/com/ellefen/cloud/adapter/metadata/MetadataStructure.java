/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. This is the metadata structure it passes to createMetadataAccess; the adapter reads
 * nothing from it.
 */
package com.ellefen.cloud.adapter.metadata;

public class MetadataStructure
{
}
