package com.ellefen.cloud.adapter.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ellefen.cloud.adapter.AdapterRegistry;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongodb.MongoStandIn;

class WireClientTest
{
	MongoServer server;
	int port;

	@BeforeEach
	void startServer() throws Exception
	{
		server = MongoStandIn.start(0, null);
		port = server.getLocalAddress().getPort();
	}

	@AfterEach
	void stopServer()
	{
		server.shutdownNow();
	}

	@Test
	void readsTheServerVersion() throws Exception
	{
		MongoAdapter adapter = new MongoAdapter("mongodb");
		MongoDbProperties props = (MongoDbProperties) adapter.getSession("servername=127.0.0.1;portnumber=" + port);
		MongoDbSession session = new MongoDbSession(adapter, new AdapterRegistry("mongodb"), props, null);
		assertEquals("3.0.0", session.connect("127.0.0.1", port).getVersionString());
	}
}
