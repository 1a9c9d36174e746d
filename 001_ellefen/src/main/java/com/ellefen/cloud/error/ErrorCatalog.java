/*
 * Keeps a table from numeric error codes to message patterns and builds AdapterException objects
 * from them, with SQL state HY000 and the code as error code. createError and createException fill
 * the pattern's placeholders from arguments, create fills {0} from a cause's message, and the
 * Base64 helpers carry fixed text with code -1.
 */
package com.ellefen.cloud.error;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Turns the adapter's numeric error codes into exceptions with their message text.
 */
public class ErrorCatalog
{
	public static Logger logger = Logger.getLogger("vendor.cloud.adapter");

	private static final HashMap<Integer, String> messages = new HashMap<Integer, String>();
	static
	{
		// Each pattern follows MessageFormat, where {n} takes the argument at index n.
		messages.put(98, "The file could not be read or written: {0}");
		messages.put(256, "The adapter could not be created: {0}");
		messages.put(501, "Syntax error in the connection string at position {0}.");
		messages.put(502, "Unknown connection option: {0}.");
		messages.put(503, "Invalid value for a connection option: {0}.");
		messages.put(517, "Error in the XML configuration: {0}");
		messages.put(525, "The value of {0} is out of range; it must be between {1} and {2}.");
		messages.put(542, "An unexpected error occurred.");
		messages.put(543, "Internal error: {0}.");
		messages.put(8003, "The server sent a reply of an unexpected type.");
		messages.put(8004, "The server's reply does not answer the request that was sent.");
		messages.put(9548, "The server could not run the query as an aggregation; it must be run another way. {0}");
	}

	public static String messageFor(int code)
	{
		String text = messages.get(code);
		// A code with no entry falls back to a generic text, e.g. 700 gives "Error 700".
		return null == text ? "Error " + code : text;
	}

	public static AdapterException createException(int code, Object[] args)
	{
		// With null args, as createError passes, MessageFormat leaves each placeholder as written,
		// so code 98 ends in ": {0}".
		return new AdapterException(MessageFormat.format(messageFor(code), args), "HY000", code);
	}

	public static AdapterException createError(int code)
	{
		return createException(code, null);
	}

	public static AdapterException invalidBase64Length()
	{
		return new AdapterException("The length of Base64 text must be a multiple of 4.", "HY000", -1);
	}

	public static AdapterException invalidBase64Character()
	{
		return new AdapterException("The text holds a character that is not Base64.", "HY000", -1);
	}

	public static AdapterException create(int code, Throwable cause)
	{
		// Only {0} is filled here, so code 525 keeps {1} and {2} as written.
		return new AdapterException(cause, MessageFormat.format(messageFor(code), cause.getMessage()), code);
	}
}
