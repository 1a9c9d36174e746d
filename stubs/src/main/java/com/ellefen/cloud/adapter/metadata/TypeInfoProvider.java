/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. This is the type-info provider the adapter hands to it (createTypeInfoProvider).
 */
package com.ellefen.cloud.adapter.metadata;

/** Implemented by the adapter; the host calls no member of it here. */
public interface TypeInfoProvider
{
}
