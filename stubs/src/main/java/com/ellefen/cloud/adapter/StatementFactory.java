/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. This is the statement factory the adapter hands to it (createStatementFactory).
 */
package com.ellefen.cloud.adapter;

/** Implemented by the adapter; the host calls no member of it here. */
public interface StatementFactory
{
}
