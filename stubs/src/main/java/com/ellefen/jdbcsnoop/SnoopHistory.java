/*
 * STAND-IN, not part of the product: the JDBC snoop tool is not in this tree. Its history of
 * calls; the logging library only passes lists of its entries on.
 */
package com.ellefen.jdbcsnoop;

public class SnoopHistory
{
	/** One recorded call. The adapter reads nothing from it. */
	public static class Entry
	{
	}
}
