/*
 * Exception whose message comes from a numeric id: every constructor funnels into getMessageText,
 * which looks the id up in a fixed table and places an optional detail in the text.
 */
package com.ellefen.util;

import java.text.MessageFormat;
import java.util.HashMap;

/**
 * A failure of the utility layer (sockets, spooling, resources), identified by a message id.
 */
public class UtilException extends Exception
{
	private static final long serialVersionUID = 1L;

	private static final HashMap<Integer, String> texts = new HashMap<Integer, String>();
	static
	{
		texts.put(1001, "The connection to the server was closed.");
		texts.put(1002, "The resource {0} could not be read.");
		texts.put(1018, "Error writing to the server: {0}");
		texts.put(1029, "Timed out reading from the server.");
		texts.put(1032, "The connection to the server was reset: {0}");
		texts.put(1033, "Timed out writing to the server.");
	}

	public UtilException(int id)
	{
		this(id, (String) null);
	}

	public UtilException(int id, boolean connectionLost)
	{
		this(id, (String) null);
	}

	public UtilException(int id, String detail)
	{
		super(getMessageText(id, detail));
	}

	public UtilException(int id, String detail, boolean connectionLost)
	{
		this(id, detail);
	}

	public static String getMessageText(int id, String detail)
	{
		String text = texts.get(id);
		// An unknown id still gives a message, e.g. id 9 with detail x gives "Error 9: x".
		if (null == text)
			return "Error " + id + (null == detail ? "" : ": " + detail);
		// A detail that the text has no place for follows it.
		if (null != detail && !text.contains("{0}"))
			return text + " " + detail;
		// MessageFormat fills {0}; with no detail it becomes blank, so 1002 then reads "The
		// resource  could not be read."
		return MessageFormat.format(text, null == detail ? "" : detail);
	}
}
