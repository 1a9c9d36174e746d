package com.ellefen.util;

/**
 * Bytes that are not valid in the character set they are decoded from.
 */
public class DecodeException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DecodeException(String message)
	{
		super(message);
	}
}
