package com.ellefen.cloud.adapter.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.ellefen.cloud.adapter.AdapterRegistry;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.KerberosAuthCommand;
import com.ellefen.cloud.error.AdapterException;

import de.bwaldvogel.mongo.MongoServer;
import stubs.engine.EngineExample;
import stubs.mongodb.MongoStandIn;

/**
 * The SQL engine opens a connection through the adapter (stubs.engine.EngineExample), and the
 * branches that rests on: the authentication mechanism chosen by server version, the access map,
 * a wrong password, the read preference on each topology, the retry over SSL.
 */
class OpenConnectionTest
{
	/**
	 * Holds the keystore the TLS test generates; JUnit deletes it after each test.
	 */
	@TempDir
	Path dir;

	final List<MongoServer> servers = new ArrayList<MongoServer>();
	final List<EngineExample.Connection> connections = new ArrayList<EngineExample.Connection>();

	@AfterEach
	void stop() throws Exception
	{
		for (EngineExample.Connection c : connections)
			c.close();
		for (MongoServer server : servers)
			server.shutdownNow();
	}

	int start(int port, String... options) throws Exception
	{
		MongoServer server = MongoStandIn.start(port, "stubs/sample-data.json", options);
		servers.add(server);
		return server.getLocalAddress().getPort();
	}

	/** A stand-in of the given version with a user of admin (ann) and a user of shop (bob). */
	int startWithUsers(String version) throws Exception
	{
		// Each user option reads name:password@database.
		return start(0, "version=" + version, "ann:secret@admin", "bob:pw@shop");
	}

	EngineExample.Connection open(int port, String settings) throws AdapterException
	{
		EngineExample.Connection c = EngineExample.open("servername=127.0.0.1;portnumber=" + port + ";databasename=shop;" + settings, "");
		connections.add(c);
		return c;
	}

	/**
	 * Boolean arrays compare by identity, so each value becomes a list for map equality. Each pair
	 * holds authenticated, then read access, with null where read access was not probed.
	 */
	static Map<String, List<Boolean>> accessMap(MongoDbSession session)
	{
		Map<String, List<Boolean>> map = new HashMap<String, List<Boolean>>();
		for (Map.Entry<String, Boolean[]> e : session.getDatabaseAccessMap().entrySet())
			map.put(e.getKey(), Arrays.asList(e.getValue()));
		return map;
	}

	@Test
	void engineOpensAConnectionAndPrintsWhatItFound() throws Exception
	{
		int port = startWithUsers("3.0.0");
		EngineExample.Connection c = open(port, "userid=bob;password=pw;");
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		EngineExample.print(c, new PrintStream(printed, true, "UTF-8"));

		// The printed lines are split on any line break, so the check does not depend on the
		// platform's separator; bob is authenticated on shop, while admin is neither authenticated
		// nor readable.
		assertEquals(List.of(
			"server version: 3.0.0 (max wire version 3)",
			"replica set: none",
			"primary: true, secondary: false, mongos: false",
			"connected to: 127.0.0.1:" + port,
			"read preference: primary",
			"ssl: false",
			"authentication enabled: true",
			"authenticator: ScramAuthCommand",
			"database admin: authenticated false, read access false",
			"database shop: authenticated true, read access null",
			"engine settings: sql.pad_space=false, clouddisablefeatures=119"),
			Arrays.asList(printed.toString("UTF-8").split("\\R")));
	}

	@ParameterizedTest
	@CsvSource({ "2.6.0, CrAuthCommand", "3.0.0, ScramAuthCommand" })
	void mechanismFollowsTheServerVersion(String version, String mechanism) throws Exception
	{
		EngineExample.Connection c = open(startWithUsers(version), "userid=bob;password=pw;");
		assertEquals(version, c.session.getTopology().getServerVersion());
		assertEquals(mechanism, EngineExample.authenticator(c.session).getClass().getSimpleName());
		// bob authenticates on shop, so its read access is never probed and stays null.
		assertEquals(Arrays.asList(true, null), accessMap(c.session).get("shop"));
	}

	@Test
	void kerberosIsChosenWhenAskedForAndGoesToTheJdksGssApi() throws Exception
	{
		int port = startWithUsers("3.0.0");
		// The session is built without the engine stub, so it can still be inspected and
		// disconnected after openWithAuth throws.
		MongoAdapter adapter = new MongoAdapter("kerberos");
		MongoDbProperties props = (MongoDbProperties) adapter.getSession(
			"servername=127.0.0.1;portnumber=" + port + ";databasename=shop;userid=bob@EXAMPLE.COM;authenticationmethod=kerberos;");
		MongoDbSession session = (MongoDbSession) adapter.createConnection(new AdapterRegistry("kerberos"), props, null);
		try
		{
			AdapterException refused = assertThrows(AdapterException.class,
				() -> session.openWithAuth(adapter.getConnectionInfo(""), false));
			// No key distribution center is reachable here: the JDK's GSS-API refuses to start the
			// security context, and the adapter reports its error.
			assertInstanceOf(KerberosAuthCommand.class, EngineExample.authenticator(session));
			assertInstanceOf(GSSException.class, refused.getCause());
		}
		finally
		{
			session.disconnect();
		}
	}

	@Test
	void userOfAdminIsAuthenticatedOnAdminAndReadsTheOthers() throws Exception
	{
		EngineExample.Connection c = open(startWithUsers("2.6.0"), "userid=ann;password=secret;");
		// ann authenticates on admin; shop gets the (false, true) pair an authenticator stores for
		// a database readable without login.
		assertEquals(Map.of("admin", Arrays.asList(true, null), "shop", Arrays.asList(false, true)), accessMap(c.session));
	}

	@Test
	void serverWithoutUsersHasNoAccessMap() throws Exception
	{
		EngineExample.Connection c = open(start(0, "version=3.0.0"), "");
		assertFalse(c.session.getAuthEnabled());
		assertNull(c.session.getDatabaseAccessMap());
	}

	@ParameterizedTest
	@CsvSource({ "2.6.0, 'Authentication FAILED for database name: shop, with error: auth failed.'",
		"3.0.0, 'Authentication FAILED for database name: shop, with error: Authentication failed..'" })
	void wrongPasswordIsRefused(String version, String message) throws Exception
	{
		int port = startWithUsers(version);
		AdapterException refused = assertThrows(AdapterException.class, () -> open(port, "userid=bob;password=wrong;"));
		// With SCRAM the message comes from SaslAuthCommand, which appends '.' to the server's
		// errmsg; the server's text already ends with one, hence "failed..".
		assertEquals(message, refused.getMessage());
		// the admin user's password is checked as well
		refused = assertThrows(AdapterException.class, () -> open(port, "userid=ann;password=wrong;"));
		assertEquals(message, refused.getMessage());
	}

	@ParameterizedTest
	@CsvSource({ "none", "primary" })
	void standaloneServerKeepsItsNodeForEachReadPreference(String preference) throws Exception
	{
		int port = start(0, "version=3.0.0");
		EngineExample.Connection c = open(port, "readpreference=" + preference + ";");
		assertEquals("127.0.0.1:" + port, EngineExample.node(c.session));
		// A standalone node keeps no read preference wrapper, whatever preference is asked.
		assertNull(c.session.readPreference);
	}

	/** A session connected to a node before it opens goes on with that node, not the settings' one. */
	@Test
	void openGoesOnWithTheNodeConnectedToBeforeIt() throws Exception
	{
		int port = start(0, "version=3.0.0");
		MongoAdapter adapter = new MongoAdapter("explicit");
		// The settings name a free port where nothing listens, so the open can only succeed by
		// going on with the node connected to below.
		MongoDbProperties props = (MongoDbProperties) adapter.getSession(
			"servername=127.0.0.1;portnumber=" + freePort() + ";databasename=shop;");
		MongoDbSession session = (MongoDbSession) adapter.createConnection(new AdapterRegistry("explicit"), props, null);
		session.connect("127.0.0.1", port);
		try
		{
			session.openWithAuth(adapter.getConnectionInfo(""), false);
			assertEquals("127.0.0.1:" + port, EngineExample.node(session));
		}
		finally
		{
			session.disconnect();
		}
	}

	@Test
	void standaloneServerRefusesReadPreferenceSecondary() throws Exception
	{
		int port = start(0, "version=3.0.0");
		AdapterException refused = assertThrows(AdapterException.class, () -> open(port, "readpreference=secondary;"));
		assertEquals("No server node is available to satisfy the requested 'readPreference' connect option value of 'secondary'",
			refused.getMessage());
	}

	static int freePort() throws Exception
	{
		// Binding port 0 lets the system choose a free port; the socket closes on return, leaving
		// the port unbound for the caller.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	@Test
	void refusedConnectionNamesTheAddressAndTheReason() throws Exception
	{
		int port = freePort();
		AdapterException refused = assertThrows(AdapterException.class, () -> open(port, ""));
		// The message joins the closed-connection text, host:port and the socket's reason.
		assertEquals("The connection to the server was closed. 127.0.0.1:" + port + " Connection refused", refused.getMessage());
	}

	/**
	 * Each row gives the node first connected to, the read preference, and the node expected at
	 * the end; with none, the connection stays where it started.
	 */
	@ParameterizedTest
	@CsvSource({ "secondary, none, secondary", "secondary, primary, primary", "secondary, primaryPreferred, primary",
		"primary, secondary, secondary", "primary, secondaryPreferred, secondary" })
	void replicaSetMovesToTheNodeTheReadPreferenceAsks(String first, String preference, String node) throws Exception
	{
		int primary = freePort(), secondary = freePort();
		String replset = "replset=rs0/127.0.0.1:" + primary + ",127.0.0.1:" + secondary;
		start(primary, "version=3.0.0", replset);
		start(secondary, "version=3.0.0", replset);
		EngineExample.Connection c = open(first.equals("primary") ? primary : secondary, "userid=;readpreference=" + preference + ";");
		assertEquals("rs0", c.session.getTopology().getReplicaSet());
		// Whichever node is opened first, the topology reports the primary's address.
		assertEquals("127.0.0.1:" + primary, c.session.getTopology().getPrimaryHost());
		assertEquals("127.0.0.1:" + (node.equals("primary") ? primary : secondary), EngineExample.node(c.session));
	}

	@Test
	void mongosKeepsItsNodeAndSendsTheReadPreferenceWithEachQuery() throws Exception
	{
		int port = start(0, "version=3.0.0", "mongos");
		EngineExample.Connection c = open(port, "readpreference=secondaryPreferred;");
		assertTrue(c.session.getTopology().isSharded());
		assertEquals("127.0.0.1:" + port, EngineExample.node(c.session));
		// the wrapper went with the commands after discovery: buildinfo still answered
		assertEquals("3.0.0", c.session.getTopology().getServerVersion());
		// On mongos the read preference is sent as a $readPreference document whose first field is
		// mode.
		assertEquals("$readPreference", c.session.readPreference.getName());
		assertEquals("mode", c.session.readPreference.getFields().get(0).getName());
	}

	@Test
	void plainConnectionToATlsServerIsRetriedOverSsl() throws Exception
	{
		Path keystore = dir.resolve("standin.p12");
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
			"-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext",
			"san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "changeit").inheritIO().start();
		assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0);
		int port = start(0, "version=3.0.0", "tls=" + keystore + ":changeit", "bob:pw@shop");

		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore))
		{
			trusted.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		SSLContext previous = SSLContext.getDefault();
		SSLContext.setDefault(tls);
		try
		{
			// no protocol given: the first, plain, attempt fails and the adapter retries over SSL
			EngineExample.Connection c = open(port, "userid=bob;password=pw;");
			// A security context exists although no protocol was set: the plain attempt failed and
			// the retry went over SSL, yet the protocol setting stays "", as checked next.
			assertTrue(c.session.getSecurityContext() != null);
			assertEquals("", c.props.getProtocol());
			assertEquals(Arrays.asList(true, null), accessMap(c.session).get("shop"));

			// protocol=ssl asks for SSL directly, and again a security context results.
			EngineExample.Connection direct = open(port, "userid=bob;password=pw;protocol=ssl;");
			assertTrue(direct.session.getSecurityContext() != null);
		}
		finally
		{
			// The previous default is restored, so later tests in the same JVM keep the usual
			// trust settings.
			SSLContext.setDefault(previous);
		}
	}
}
