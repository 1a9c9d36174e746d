package com.ellefen.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs a message under the logger's own name as the source class, if the level is enabled.
 */
public class LogUtil
{
	public static void log(Level level, Logger logger, String method, String message)
	{
		if (logger.isLoggable(level))
		{
			logger.logp(level, logger.getName(), method, message);
		}
	}

	public static void log(Level level, Logger logger, String method, String message, Throwable thrown)
	{
		if (logger.isLoggable(level))
		{
			logger.logp(level, logger.getName(), method, message, thrown);
		}
	}

	/**
	 * Logs the message with the exception's stack trace.
	 */
	public static void logException(Level level, Logger logger, String method, String message, Throwable thrown)
	{
		log(level, logger, method, message, thrown);
	}
}
