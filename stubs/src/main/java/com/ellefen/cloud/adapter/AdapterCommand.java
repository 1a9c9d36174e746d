/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. This is the command a session creates on the host's request (createCommand).
 */
package com.ellefen.cloud.adapter;

/**
 * A command created by the adapter session. The adapter creates none, so neither it nor its
 * kinds have members here.
 */
public interface AdapterCommand
{
	/** The kind of command the host asks for. */
	enum Type
	{
	}
}
