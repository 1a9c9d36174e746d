package com.ellefen.util;

/**
 * Converts between the bytes on the wire and Java strings.
 */
public abstract class CharacterCodec
{
	public abstract String decode(byte[] bytes, int offset, int length) throws DecodeException;

	public abstract CharacterEncoder getEncoder();

	/**
	 * The largest number of bytes one character can take.
	 */
	public abstract int getLimit();
}
