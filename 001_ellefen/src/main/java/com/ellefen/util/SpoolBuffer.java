package com.ellefen.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Holds data loaded from a stream so that it can be read back later at any position.
 */
public class SpoolBuffer
{
	private byte[] data;
	private long size;
	private final int growKB;

	/**
	 * initialKB is the memory taken at first; it grows by growKB steps.
	 */
	public SpoolBuffer(int initialKB, int growKB)
	{
		data = new byte[initialKB << 10];
		this.growKB = growKB;
	}

	/**
	 * Reads length bytes from the stream into the spool at position; returns the number read.
	 */
	public int load(long position, InputStream in, int length) throws UtilException
	{
		int end = (int) position + length;
		if (end > data.length)
			data = Arrays.copyOf(data, Math.max(end, data.length + (growKB << 10)));
		int done = 0;
		try
		{
			while (done < length)
			{
				int read = in.read(data, (int) position + done, length - done);
				if (read < 0)
					throw new UtilException(1001, true);
				done += read;
			}
		}
		catch (IOException e)
		{
			throw new UtilException(1032, e.getMessage(), true);
		}
		size = Math.max(size, end);
		return done;
	}

	/**
	 * Copies up to length bytes from position; returns the number copied, -1 past the end.
	 */
	public int read(long position, byte[] b, int offset, int length) throws UtilException
	{
		if (position >= size)
			return -1;
		int count = (int) Math.min(length, size - position);
		System.arraycopy(data, (int) position, b, offset, count);
		return count;
	}

	public void clear(boolean release) throws UtilException
	{
		size = 0;
		if (release)
			data = new byte[growKB << 10];
	}
}
