/*
 * Reads message bytes straight from the socket's input stream for InputBuffer and turns stream
 * failures into adapter errors. Every byte received is counted in bytesRead, so finishMessage
 * knows how much of the current message remains.
 */
package com.ellefen.cloud.adapter.mongodb.network;

import com.ellefen.cloud.error.AdapterException;

import java.io.IOException;
import java.io.InterruptedIOException;

public
class SocketInputBuffer
	extends InputBuffer
{
	public static String revision = "$Revision: #3 $";
	
	public
	SocketInputBuffer(NetworkConnection connection, int intialSizeKB)
	{
		super (connection, intialSizeKB);
	}

	/**
	 * Pulls fresh data off the wire.
	 */

	@Override
	protected 
	int 
	readRaw(byte[] b, int offset, int length)
	throws AdapterException
	{
		int read = -1;
		
		try
		{
			// Returns up to length bytes, blocking until at least one arrives or the socket
			// timeout ends the wait.
			read = stream.read(b, offset, length);
		}
		catch (InterruptedIOException iioex)
		{
			// Records the timeout so it can be told apart from other failures, then raises code
			// 1029.
			timedOut = true;

			com.ellefen.util.UtilException ddex =
				new com.ellefen.util.UtilException(
					1029);

			throw connection.owner.createUtilError(ddex);
		}
		catch (IOException e)
		{
			// Same mapping as the spool loader: receive failures and resets become 1032 with their
			// message, and anything else becomes 1001.
			if (null == e.getMessage() || (e.getMessage().indexOf("recv failed") == -1 &&
				e.getMessage().indexOf("Connection reset") == -1))
			{
				com.ellefen.util.UtilException ddex = new com.ellefen.util.UtilException(1001, true);

				throw connection.owner.createUtilError(ddex);
			}
			else
			{
				com.ellefen.util.UtilException ddex = new com.ellefen.util.UtilException(1032, e.getMessage(), true);

				throw connection.owner.createUtilError(ddex);
			}
		}

		// -1 means the peer closed the stream. It has to fail here, because ensure would otherwise
		// keep adding -1 to writePos and loop forever.
		if (read == -1)
		{
			com.ellefen.util.UtilException ddex = new com.ellefen.util.UtilException(1001, true);

			throw connection.owner.createUtilError(ddex);
		}
		bytesRead += read;
		return read;
	}

	@Override
	protected
	void
	skipRaw(int count)
	throws AdapterException
	{
		try
		{
			stream.skip(count);
			bytesRead += count;
		}
		catch (Exception e)
		{
			com.ellefen.util.UtilException ddex = new com.ellefen.util.UtilException(1001, e.getMessage(), true);

			throw connection.owner.createUtilError(ddex);
		}
	}
}
