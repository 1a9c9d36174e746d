package com.ellefen.util;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The TLS layer of a connection: it wraps a connected socket in a TLS socket of the default
 * SSL context and completes the handshake.
 */
public class SecurityContext
{
	private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

	public Socket layer(Socket socket, String host, int port) throws UtilException
	{
		try
		{
			SSLSocket secured = (SSLSocket) factory.createSocket(socket, host, port, true);
			secured.startHandshake();
			return secured;
		}
		catch (IOException e)
		{
			throw new UtilException(1032, e.getMessage(), true);
		}
	}
}
