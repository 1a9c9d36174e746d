package com.ellefen.cloud.sql.lib;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the text of a trace message as name=value pairs, and logs timed requests at FINE.
 */
public class LogMessage
{
	private final StringBuilder text = new StringBuilder();

	/** The logger timed requests are logged to; null when the message is only built. */
	public final Logger logger;

	public LogMessage()
	{
		this(null);
	}

	public LogMessage(Logger logger)
	{
		this.logger = logger;
	}

	/**
	 * True when timed requests are logged, so callers take the start time only then.
	 */
	public boolean isEnabled()
	{
		return null != logger && logger.isLoggable(Level.FINE);
	}

	public void clear()
	{
		text.setLength(0);
	}

	public LogMessage add(String name, String value)
	{
		text.append(name).append('=').append(value).append(';');
		return this;
	}

	public LogMessage add(String name, long value)
	{
		return add(name, Long.toString(value));
	}

	public void append(String value)
	{
		text.append(value);
	}

	/**
	 * Starts the message of a timed request with its outcome and the milliseconds since startTime.
	 */
	public LogMessage start(boolean success, long startTime)
	{
		clear();
		add("success", Boolean.toString(success));
		return add("elapsed", System.currentTimeMillis() - startTime);
	}

	/**
	 * Logs the message at FINE, naming the method that made the request.
	 */
	public void log(String method)
	{
		if (null != logger)
		{
			logger.logp(Level.FINE, logger.getName(), method, text.toString());
		}
	}

	@Override
	public String toString()
	{
		return text.toString();
	}
}
