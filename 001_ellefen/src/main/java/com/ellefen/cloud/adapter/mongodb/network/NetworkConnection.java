/*
 * Opens a TCP socket to a MongoDB host, optionally wraps it in TLS, and holds the UTF-8 codec plus
 * the output buffer and socket-backed input buffer used to exchange messages over it. The
 * constructor does all of the setup. Callers then reach the buffers through getInput and
 * getOutput. close() shuts the socket and drops the buffers and codec, so both getters return null
 * afterwards.
 */
package com.ellefen.cloud.adapter.mongodb.network;

import com.ellefen.cloud.adapter.mongodb.ErrorFactory;
import com.ellefen.cloud.adapter.mongodb.MongoDbProperties;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.util.CharacterCodec;
import com.ellefen.util.CharacterEncoder;
import com.ellefen.util.CharsetCodec;
import com.ellefen.util.SecurityContext;
import com.ellefen.util.SocketUtil;

import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

public 
class NetworkConnection
{
	private static String revision ="$Revision: #4 $";
	ConnectionContext context;
	Socket				  socket;
	public 
	CharacterCodec
	codec;

	public 
	CharacterEncoder
	encoder;

	public 
	ErrorFactory
	owner;
	
	public int limit;
	
	InputBuffer   		  input;
	OutputBuffer  		  output;
	
	public int state = 0;
	
	public ProtocolHandler protocolHandler = null;

	/**
	 * Set when the socket speaks TLS, as the "ssl" protocol option asks.
	 */
	public boolean sslEnabled;
	public SecurityContext securityContext;

	public 
	NetworkConnection(ConnectionContext context, String host, int port, int timeoutMillisecs)
	throws AdapterException
	{
		this.context = context;
		MongoDbProperties props			= context.getSettings();

		// Owner is taken before the try so the catch below can still build its error when socket
		// creation fails.
		owner 	= context.getOwner();

		try
		{
			Properties tempProps = new Properties();
			tempProps.setProperty("TCPSOCKETLINGER", "" + props.getTcpSocketLinger());

			socket 	= SocketUtil.createSocket(host, port, tempProps);
			SocketUtil.configureSocket(socket, tempProps, 0, 0);
			// The protocol match ignores case. TLS layering replaces the socket, so every step
			// below sees the secured socket.
			if ("ssl".equalsIgnoreCase(props.getProtocol()))
			{
				securityContext = new SecurityContext();
				socket = securityContext.layer(socket, host, port);
				sslEnabled = true;
			}
			
			// -1 keeps the socket's existing read timeout, and a refused setting is ignored.
			if (-1 != timeoutMillisecs)
			{
				try
				{
					socket.setSoTimeout(timeoutMillisecs);
				}
				catch (SocketException e)
				{
					//	no worries
				}
			}
			codec	= new CharsetCodec("UTF-8");
			encoder = codec.getEncoder();
			limit 	= codec.getLimit();		
			// Buffers are built last because their constructors fetch streams from the socket
			// field, which must already hold the TLS socket. Sizes are in KB, so 64 gives a
			// 65536-byte output array and 24 gives a 24576-byte input array.
			output 	= new OutputBuffer(this, 64);
			input  	= new SocketInputBuffer(this, 24);
		}
		catch (com.ellefen.util.UtilException ddex) 
		{
			// socket may still be null here, but close() swallows any exception from closing it.
			close();
			throw owner.createUtilError(ddex);
		}
	}
	
	public void close()
	{
		try
		{
			socket.close();
		}
		catch (Exception anyException)
		{
			//	no worries - careful with "Interrupt"
		}
		input  = null;
		output = null;
		codec  = null;
	}

	public InputBuffer getInput()
	{
		return input;
	}

	public OutputBuffer getOutput()
	{
		return output;
	}
}
