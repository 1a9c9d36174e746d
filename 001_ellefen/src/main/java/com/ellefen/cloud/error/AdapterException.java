package com.ellefen.cloud.error;

/**
 * The checked exception every adapter layer throws. The message is kept as given, so callers
 * can look for the server's own text in it.
 */
public class AdapterException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String sqlState;
	private final int errorCode;

	public AdapterException(String message, String sqlState, int errorCode)
	{
		super(message);
		this.sqlState = sqlState;
		this.errorCode = errorCode;
	}

	public AdapterException(Throwable cause, String message, int errorCode)
	{
		this(message, "HY000", errorCode);
		initCause(cause);
	}
}
