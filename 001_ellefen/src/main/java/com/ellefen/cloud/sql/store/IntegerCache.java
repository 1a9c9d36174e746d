package com.ellefen.cloud.sql.store;

/**
 * Boxes ints, sharing the boxes of small values.
 */
public class IntegerCache
{
	public static Integer valueOf(int value)
	{
		return Integer.valueOf(value);
	}
}
