package com.ellefen.cloud.adapter.mongodb.network;

import com.ellefen.cloud.error.AdapterException;
import com.ellefen.cloud.error.ErrorCatalog;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.FlatProjection;

import java.io.InputStream;

/**
 * Low level code to deal with reading data off the wire.
 */

public abstract
class InputBuffer
{
	private static String revision = "$Revision: #3 $";
	
	public NetworkConnection connection;
	
	/**
	 * The internal buffer
	 */
	 
	public byte[] buffer;
	
	/**
	 * Where we read to next in our internal buffer
	 */
	 
	public int readPos;
	
	/**
	 * Where we will write to next in our internal buffer
	 */
	 
	public int writePos;

	/**
	 * Set true when a read is ended by a timeout.
	 */
	 
	boolean timedOut;

	/**
	 * The input stream of the connection's socket.
	 */
	
	public InputStream stream;

	/**
	 * The number of bytes read so far from the current network connection.  This
	 * is reset to 0 by reset() and compared with messageLength by finishMessage().
	 */
	 
	public int bytesRead;
	
	/**
	 * The message length expressed in bytes as indicated in the message header for
	 * the message we are currently reading.  This will be compared with bytesRead
	 * and used by the finishMessage() routine to eat unread message data from the
	 * buffer.
	 */
	 
	public int messageLength;

	protected
	InputBuffer(NetworkConnection connection, int intialSizeKB)
	{
		int size = intialSizeKB << 10;
		this.buffer = new byte[(size < 4096) ? 4096 : size];
		this.connection = connection;
		try
		{
			stream = connection.socket.getInputStream();
		}
		catch (Exception anyException)
		{
			//	no worries if it does.
		}
	}

	/**
	 *	Used to set the buffer up to read another message
	 */

	public 
	void 
	reset()
	{
		writePos = 0;
		readPos = 0;
		bytesRead = 0;
	} 

	protected
	abstract
	int readRaw(byte[] b, int offset, int length) throws AdapterException;

	/**
	 * Moves any data left unconsumed in the buffer to the 
	 * front of the buffer (using arraycopy), then reads what
	 * is needed to honour the outstanding read request.
	 */

	public 
	void 
	ensure(int amount)
	throws AdapterException
	{
		int needed = amount;
		int left = writePos - readPos;
		if (left > 0)
		{
			if (0 !=readPos)
			{
				System.arraycopy(buffer, readPos, buffer, 0, left);
				readPos  = 0;
				writePos = left;
			}
			needed -= left;
		}
		else
		{
			writePos = 0;
			readPos = 0;
		}

		int got = 0;
		while (got < needed)
		{
			int read = readRaw(buffer, writePos, buffer.length - writePos);
			writePos += read;
			got += read;
		}
	}

	protected
	abstract
	void skipRaw(int count) throws AdapterException;

	public 
	void 
	skip(int count)
	throws AdapterException
	{
		if (count <= writePos - readPos)
		{
			readPos += count;
		}
		else
		{
			int left = (writePos - readPos);
			count -= left;
			writePos = 0;
			readPos = 0;
			skipRaw(count);
		}
	}

	public 
	int 
	read(byte[] b, int offset, int length)
	throws AdapterException
	{
		int left = length;

		while (left > 0)
		{
			int bytesAvailable = writePos - readPos;
			if (left > bytesAvailable)
			{
				System.arraycopy(buffer, readPos, b, offset, bytesAvailable);
				offset += bytesAvailable;
				left   -= bytesAvailable;
				readPos += bytesAvailable;
				ensure((left < buffer.length) ? left : buffer.length);
			}
			else
			{
				System.arraycopy(buffer, readPos, b, offset, left);
				readPos += left;
				left = 0;
			}
		}
		return length;
	}
	
	public 
	int 
	readInt()
	throws AdapterException
	{
		
		int op = this.readPos;
		int available = writePos-op;
		byte[] cb = this.buffer;
		if (available < 4) 
		{
			ensure(4);
			op = this.readPos;
		}
		this.readPos = op+4;
		
		return ((cb[op+3] << 24)
			| (((int)cb[op+2] & 0xff)  << 16)
			| (((int)cb[op + 1] & 0xff) << 8)
			| ((int)cb[op] & 0xff));
	}
	
	
	public 
	long 
	readLong()
	throws AdapterException
	{
		
		int op = this.readPos;
		int available = writePos-op;
		byte[] cb = this.buffer;
		if (available < 8) 
		{
			ensure(8);
			op = this.readPos;
		}
		this.readPos = op+8;
		
		return 
		(((long)cb[op+7]) << 56)
		| (((long)cb[op+6] & 0xff) << 48)
		| (((long)cb[op+5] & 0xff) << 40)
		| (((long)cb[op+4] & 0xff) << 32)
		| (((long)cb[op+3] & 0xff) << 24)
		| (((long)cb[op+2] & 0xff) << 16)
		| (((long)cb[op+1] & 0xff) <<  8)
		| (((long)cb[op] & 0xff));
	}
	

	public
	void
	readHeader(int expectedOpCode, int requestId)
	throws AdapterException
	{
		messageLength = readInt();
		readInt();
		int responseTo = readInt();
		int operationCode = readInt(); 
		if (requestId != responseTo)
		{
			fail(8004);
		}
		if (operationCode != expectedOpCode)
		{
			fail(8003);
		}
	}

	public
	void
	accept(FlatProjection projection)
	throws AdapterException
	{
		projection.readFrom(this);
	}


	final
	void
	fail(int errorCode)
	throws AdapterException
	{
		finishMessage();
		throw ErrorCatalog.createError(errorCode);
	}


	/**
	 * Consume any unread data in the current message.  Also called
	 * on error before the error is thrown.
	 */

	public 
	void 
	finishMessage()
	throws AdapterException
	{
		this.readPos = writePos;
		if (messageLength != bytesRead)
		{
			skip(messageLength - bytesRead);
		}
		this.readPos = writePos;
	}
}
