/*
 * Collects an outgoing message in a byte array, in little-endian order, and sends it to the
 * socket's output stream in one write. A message starts with writeMessageLength, which can grow
 * the array and restarts at offset zero. The write methods then append at position, and flush
 * sends bytes 0..position and rewinds. The write methods index the array directly, so the length
 * given to writeMessageLength must cover the whole message.
 */
package com.ellefen.cloud.adapter.mongodb.network;

import com.ellefen.cloud.error.AdapterException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public 
class OutputBuffer
{
	private static String revision = "$Revision: #3 $";
	/**
	 * The connection that owns this buffer
	 */
	 
	public NetworkConnection connection;

	/**
	 * The stream we expect to use to send data off to the wire
	 */

	private OutputStream stream;

	/**
	 * This is where data awaiting transmission is stored
	 */

	protected byte[] buffer;
	
	/**
	 * Index of the next byte to write, which is also the number of bytes waiting for flush.
	 */
	protected int position;

	public OutputBuffer(NetworkConnection connection, int bufferSize)
	{
		this.connection = connection;
		// Size is in KB, so 64 gives 65536 bytes.
		buffer = new byte[bufferSize << 10];
		try
		{
			stream = connection.socket.getOutputStream();
		}
		catch (Exception anyException)
		{
			//	no worries
		}
	}

	public
	void
	writeByte(byte buffered)
	{
		buffer[position++] = buffered;
	}

	/**
	 * Copies the first length bytes of buffered, so buffered must hold at least that many.
	 */
	public
	void
	writeBytes(byte[] buffered, int length)
	{
		int op = position;
		for (int i = 0; i < length; i++)
		{
			buffer[op++] = buffered[i];
		}
		position += length;
	}

	/**
	 * Least significant byte first: 0x01020304 is stored as 04 03 02 01. Only the low 8 bits of
	 * each shifted value are kept, so sign extension never changes a stored byte.
	 */
	public void writeInt(int outData)
	{
		int op = position;
		buffer[op  ] = (byte)outData;
		outData = outData >> 8;
		buffer[op+1] = (byte)outData;
		outData = outData >> 8;
		buffer[op+2] = (byte)outData;
		outData = outData >> 8;
		buffer[op+3] = (byte)outData;
		position += 4;
	}
	
	/**
	 * Same little-endian layout, spread over eight bytes.
	 */
	public void writeLong(long outData)
	{
		int op = position;
		buffer[op++] = (byte)outData;
		outData = outData >> 8;
		buffer[op++] = (byte)outData;
		outData = outData >> 8;
		buffer[op++] = (byte)outData;
		outData = outData >> 8;
		buffer[op++] = (byte)outData;
		outData = outData >> 8;
		buffer[op++] = (byte)outData;
		outData = outData >> 8;
		buffer[op++] = (byte)outData;
		outData = outData >> 8;
		buffer[op++] = (byte)outData;
		outData = outData >> 8;
		buffer[op++] = (byte)outData;
		position += 8;
	}
	
	/**
	 * Sends the IEEE 754 bit pattern, so 1.0 goes out as 0x3FF0000000000000, low byte first.
	 */
	public void writeDouble(double outData)
	{
		writeLong(Double.doubleToLongBits(outData));
	}

	/**
	 * Writes the given range of the buffer to the wire and resets
	 * the write position.
	 */

	protected 
	void 
	flushRange(int offset, int length)
	throws AdapterException
	{
		// An empty range returns before any I/O and leaves position untouched.
		if (0 == length)
			return;

		try
		{
			stream.write(buffer, offset, length);
			stream.flush();
		}
		catch (InterruptedIOException e)
		{
			String s = com.ellefen.util.UtilException.getMessageText(1033, (String) null);
			com.ellefen.util.UtilException ddex = new com.ellefen.util.UtilException(1018, s);
			throw connection.owner.createUtilError(ddex);
		}
		catch (IOException e)
		{
			com.ellefen.util.UtilException ddex = new com.ellefen.util.UtilException(1018, e.getMessage());
			throw connection.owner.createUtilError(ddex);
		}
		// Reached only after a successful write, so a failed send keeps position and the pending
		// bytes.
		position = 0;
	}

	public
	void
	writeMessageLength(int length)
	{
		// The new size is a multiple of 4096 strictly above length: 70000 gives 74096 & 0x7ffff000
		// = 73728. Dropping the old contents does no harm because position restarts at zero.
		if (buffer.length < length)
		{
			buffer = new byte[(length + 4096) & 0x7ffff000];
		}
		position = 0;
		// The length fills the first four bytes of the message.
		writeInt(length);
	}


	public void flush()
	throws AdapterException
	{
		flushRange(0, position);
	}
}
