package com.ellefen.util;

/**
 * Turns Java strings into the bytes of a character set.
 */
public abstract class CharacterEncoder
{
	public abstract byte[] encode(String text);
}
