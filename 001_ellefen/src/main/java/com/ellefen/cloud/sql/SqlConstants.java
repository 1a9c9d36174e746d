/*
 * Shared zero-length char array, so callers needing no characters avoid allocating one.
 */
package com.ellefen.cloud.sql;

public class SqlConstants
{
	public static final char[] EMPTY_CHARS = new char[0];
}
