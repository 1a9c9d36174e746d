/*
 * Decodes and encodes text with one java.nio character set named at construction; decoding rejects
 * bad bytes, while encoding substitutes characters it cannot map.
 */
package com.ellefen.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * A CharacterCodec for a named java.nio character set; malformed input is an error.
 */
public class CharsetCodec extends CharacterCodec
{
	private final Charset charset;

	public CharsetCodec(String charsetName)
	{
		charset = Charset.forName(charsetName);
	}

	@Override
	public String decode(byte[] bytes, int offset, int length) throws DecodeException
	{
		try
		{
			// A fresh decoder is made per call because decoders keep state; REPORT makes bad bytes
			// throw rather than become replacement characters.
			return charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(bytes, offset, length)).toString();
		}
		catch (CharacterCodingException e)
		{
			throw new DecodeException(e.toString());
		}
	}

	@Override
	public CharacterEncoder getEncoder()
	{
		return new CharacterEncoder()
		{
			@Override
			public byte[] encode(String text)
			{
				return text.getBytes(charset);
			}
		};
	}

	@Override
	public int getLimit()
	{
		// Rounded up from a float; UTF-8 gives 3.
		return (int) Math.ceil(charset.newEncoder().maxBytesPerChar());
	}
}
