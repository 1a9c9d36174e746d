/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. This is its meta command (a statement outside standard SQL, such as GET_STATS),
 * handed to the session's invokeMetaCommand.
 */
package com.ellefen.cloud.adapter.metadata;

public class Command
{
	private final String name;

	public Command(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
