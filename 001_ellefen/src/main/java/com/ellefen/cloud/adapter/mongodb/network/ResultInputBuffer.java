/*
 * Serves InputBuffer reads from a spool filled by readFromStream, keeping its own long read offset
 * into that spool. readFromStream must run before any read, because readRaw uses the spool it
 * creates. clear empties the spool and rewinds both the spool offset and the buffer window for
 * reuse.
 */
package com.ellefen.cloud.adapter.mongodb.network;

import com.ellefen.cloud.error.AdapterException;
import com.ellefen.util.SpoolBuffer;

import java.io.InputStream;

/**
 * Input buffer that first loads a query result from a stream into a
 * spool buffer and then serves reads from that spool.
 */

public 
class ResultInputBuffer
extends InputBuffer
{
	public static String revision = "$Revision: #3 $";

	public SpoolBuffer spool; 
	/**
	 * Spool offset of the next byte that readRaw will return.
	 */
	public long position;
	
	public 
	ResultInputBuffer(NetworkConnection connection, int bufferSize)
	{
		super (connection, bufferSize);
	}
	
	public  
	void 
	readFromStream(InputStream inputstream, int amountToRead) 
	throws AdapterException
	{
		int amountRead = -1;
		// Created lazily and kept across clear() calls.
		if (spool == null)
			spool = new SpoolBuffer(64,24);
		try
			{
				// Loads starting at spool offset 0.
				amountRead = spool.load(0L, inputstream, amountToRead);
			}
		catch (Exception e) 
			{
				// A failure whose message names a receive failure or a connection reset becomes
				// code 1032 carrying that message. Any other failure, including one with no
				// message, becomes 1001.
				if (null == e.getMessage() || (e.getMessage().indexOf("recv failed") == -1 &&
				 e.getMessage().indexOf("Connection reset") == -1))
				{
					com.ellefen.util.UtilException ddex =
					 new com.ellefen.util.UtilException(
					 1001,
					 true );

					throw connection.owner.createUtilError(ddex);
				}
				else
				{
					com.ellefen.util.UtilException ddex =
					 new com.ellefen.util.UtilException(
					 1032,
					 e.getMessage(),
					 true );

					throw connection.owner.createUtilError(ddex);
				}
			}
		// bytesRead counts bytes loaded into the spool rather than bytes handed out by readRaw,
		// and finishMessage compares it with messageLength.
		bytesRead += amountRead;
	}
	
	@Override
	protected 
	int 
	readRaw(byte[] b, int offset, int length) 
	throws AdapterException
	{
		int amountRead = -1;
		try
		{
			amountRead = spool.read(position, b, offset, length);
			position += amountRead;
		}
		catch (com.ellefen.util.UtilException ddex) 
		{
			throw connection.owner.createUtilError(ddex);
		}	
		return amountRead;
	}
	
	@Override
	protected 
	void 
	skipRaw(int amountToSkip) throws AdapterException
	{
		// Skipping only moves the spool offset; nothing is read.
		position += amountToSkip;
	}
	
	public
	void
	clear() throws AdapterException
	{
		if (spool != null)
		{
			try
			{
				spool.clear(true);
				position = 0L;
			}
			catch (com.ellefen.util.UtilException ddex) 
			{
				throw connection.owner.createUtilError(ddex);
			}	
		}
		// bytesRead and messageLength are left unchanged.
		readPos = 0;
		writePos = 0;
	}
	
	
}
