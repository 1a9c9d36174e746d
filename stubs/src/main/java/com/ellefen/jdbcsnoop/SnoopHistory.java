/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. Its JDBC snoop history; the adapter's logging only passes lists of its entries on.
 */
package com.ellefen.jdbcsnoop;

public class SnoopHistory
{
	/** One recorded call. The adapter reads nothing from it. */
	public static class Entry
	{
	}
}
