package com.ellefen.util;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

/**
 * Opens and sets up client sockets from connection properties.
 */
public class SocketUtil
{
	public static Socket createSocket(String host, int port, Properties props) throws UtilException
	{
		try
		{
			return new Socket(host, port);
		}
		catch (IOException e)
		{
			throw new UtilException(1001, host + ":" + port + " " + e.getMessage());
		}
	}

	/**
	 * Sets TCPSOCKETLINGER (seconds; -1 leaves linger off) and the send and receive buffer
	 * sizes (0 keeps the system's).
	 */
	public static void configureSocket(Socket socket, Properties props, int sendBufferSize, int receiveBufferSize)
		throws UtilException
	{
		try
		{
			int linger = Integer.parseInt(props.getProperty("TCPSOCKETLINGER", "-1"));
			socket.setSoLinger(linger >= 0, Math.max(linger, 0));
			socket.setTcpNoDelay(true);
			if (sendBufferSize > 0)
				socket.setSendBufferSize(sendBufferSize);
			if (receiveBufferSize > 0)
				socket.setReceiveBufferSize(receiveBufferSize);
		}
		catch (SocketException e)
		{
			throw new UtilException(1001, e.getMessage());
		}
	}
}
