package com.ellefen.cloud.adapter.mongodb.network;

import com.ellefen.cloud.error.AdapterException;

/**
 * The reader of replies on a connection. When another reader sends a request, the current one
 * moves the unread rest of its reply aside so it can still read it.
 */
public interface ProtocolHandler
{
	public void releaseBuffer() throws AdapterException;
}
