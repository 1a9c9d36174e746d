package com.ellefen.cloud.sql.lib;

/**
 * Builds a log line of name=value; pairs.
 */
public class LogMessage
{
	private final StringBuilder text = new StringBuilder();

	public void clear()
	{
		text.setLength(0);
	}

	public void add(String name, String value)
	{
		text.append(name).append('=').append(value).append(';');
	}

	@Override
	public String toString()
	{
		return text.toString();
	}
}
