/*
 * EXAMPLE, not part of the product: the SQL engine that loads the adapter is not in this tree.
 * This does the engine's part in opening a connection and no more: it creates MongoAdapter, asks
 * it for the session properties (getSession), the connection info (getConnectionInfo), the
 * metadata (createMetaData) and a connection (createConnection), lets it configure the engine's
 * connection settings (configure), opens the connection (openWithAuth: topology discovery, read
 * preference, authentication, the per-database access map) and prints what the connection found.
 *
 * Other examples plug a job in after the connection is open: a class implementing
 * EngineExample.Job, named on the command line with --job by its full class name, or one of the
 * jobs here by its short name: "queries", "writes" or "metadata".
 */
package stubs.engine;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.ellefen.cloud.adapter.AdapterRegistry;
import com.ellefen.cloud.adapter.metadata.MetadataContainer;
import com.ellefen.cloud.adapter.mongodb.DatabaseConnection;
import com.ellefen.cloud.adapter.mongodb.MongoAdapter;
import com.ellefen.cloud.adapter.mongodb.MongoDbProperties;
import com.ellefen.cloud.adapter.mongodb.MongoDbSession;
import com.ellefen.cloud.adapter.mongodb.ServerInfo;
import com.ellefen.cloud.adapter.mongodb.network.NetworkConnection;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.AuthCommand;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.WireProtocolClient;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.cloud.sql.persist.ConnectionSettings;

public class EngineExample
{
	/** A job the engine runs on an open connection. */
	public interface Job
	{
		void run(Connection connection, List<String> args, PrintStream out) throws Exception;
	}

	/** What the engine holds for one open connection. */
	public static final class Connection implements AutoCloseable
	{
		public final MongoAdapter adapter;
		public final MongoDbProperties props;
		public final DatabaseConnection info;
		public final MetadataContainer metaData;
		public final ConnectionSettings settings;
		public final MongoDbSession session;

		Connection(MongoAdapter adapter, MongoDbProperties props, DatabaseConnection info, MetadataContainer metaData,
			ConnectionSettings settings, MongoDbSession session)
		{
			this.adapter = adapter;
			this.props = props;
			this.info = info;
			this.metaData = metaData;
			this.settings = settings;
			this.session = session;
		}

		@Override
		public void close() throws AdapterException
		{
			session.disconnect();
		}
	}

	/**
	 * Opens a connection as the engine does.
	 *
	 * @param connectionString the session properties, e.g.
	 *        "servername=127.0.0.1;portnumber=27017;databasename=shop;userid=bob;password=pw;"
	 * @param options the connection options (columndiscoverysamplesize=..., nativedatabase=...), or ""
	 */
	public static Connection open(String connectionString, String options) throws AdapterException
	{
		MongoAdapter adapter = new MongoAdapter("engine");
		MongoDbProperties props = (MongoDbProperties) adapter.getSession(connectionString);
		DatabaseConnection info = (DatabaseConnection) adapter.getConnectionInfo(options == null ? "" : options);
		MetadataContainer metaData = adapter.createMetaData(null, info);
		ConnectionSettings settings = new ConnectionSettings();
		adapter.configure(settings);
		MongoDbSession session = (MongoDbSession) adapter.createConnection(new AdapterRegistry("engine"), props, null);
		try {
			session.openWithAuth(info, false);
		} catch (AdapterException | RuntimeException e) {
			try {
				session.disconnect();
			} catch (Exception closing) {
				// the open error is the one reported
			}
			throw e;
		}
		return new Connection(adapter, props, info, metaData, settings, session);
	}

	/** Prints what the open connection found. */
	public static void print(Connection c, PrintStream out)
	{
		MongoDbSession s = c.session;
		ServerInfo t = s.getTopology();
		out.println("server version: " + t.getServerVersion() + " (max wire version " + t.getMaxWireVersion() + ")");
		out.println("replica set: " + (t.getReplicaSet() == null ? "none" : t.getReplicaSet()));
		out.println("primary: " + t.isConnectedToPrimary() + ", secondary: " + t.isConnectedToSecondary() + ", mongos: " + t.isSharded()
			+ (t.getPrimaryHost() == null ? "" : ", primary host: " + t.getPrimaryHost()));
		out.println("connected to: " + node(s));
		out.println("read preference: " + c.props.getReadPreference()
			+ (s.readPreference == null ? "" : " (sent with each query as $readPreference)"));
		out.println("ssl: " + (s.getSecurityContext() != null));
		out.println("authentication enabled: " + s.getAuthEnabled());
		AuthCommand auth = authenticator(s);
		out.println("authenticator: " + (auth == null ? "none" : auth.getClass().getSimpleName()));
		Map<String, Boolean[]> access = s.getDatabaseAccessMap();
		if (access != null) {
			for (Map.Entry<String, Boolean[]> e : new TreeMap<String, Boolean[]>(access).entrySet()) {
				out.println("database " + e.getKey() + ": authenticated " + e.getValue()[0] + ", read access " + e.getValue()[1]);
			}
		}
		out.println("engine settings: sql.pad_space=" + c.settings.get("sql.pad_space") + ", clouddisablefeatures="
			+ c.settings.get("clouddisablefeatures"));
	}

	/** The session's authenticator (a private field of MongoDbSession, read here only to print its kind). */
	public static AuthCommand authenticator(MongoDbSession session)
	{
		return (AuthCommand) field(session, MongoDbSession.class, "authenticator");
	}

	/**
	 * The node the session is connected to, host:port, after the read preference may have moved it
	 * (read from the socket of its connection, which the adapter does not expose).
	 */
	public static String node(MongoDbSession session)
	{
		WireProtocolClient client = (WireProtocolClient) field(session, MongoDbSession.class, "connection");
		Socket socket = client == null ? null : (Socket) field(client.connection, NetworkConnection.class, "socket");
		return socket == null ? null : socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
	}

	private static Object field(Object owner, Class<?> type, String name)
	{
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/** Finds a job by its short name ("queries", "writes", "metadata") or its full class name. */
	public static Job job(String name) throws ReflectiveOperationException
	{
		if (name.equals("writes")) return (c, args, out) -> Writes.run(c.session, out);
		if (name.equals("queries")) return (c, args, out) -> Queries.run(c.session, out);
		if (name.equals("metadata")) return (c, args, out) -> Metadata.run(c, args, out);
		return (Job) Class.forName(name).getDeclaredConstructor().newInstance();
	}

	/**
	 * EngineExample CONNECTION_STRING [--options OPTIONS] [--job NAME [JOB ARGUMENTS...]]
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length < 1) {
			System.err.println("usage: EngineExample \"servername=H;portnumber=P;databasename=D;userid=U;password=W;"
				+ "readpreference=primary;authenticationmethod=userIdPassword;protocol=\" [--options OPTIONS] [--job NAME [ARGS...]]");
			System.exit(2);
		}
		String options = "";
		String jobName = null;
		List<String> jobArgs = new ArrayList<String>();
		for (int i = 1; i < args.length; i++) {
			if (jobName == null && args[i].equals("--options") && i + 1 < args.length) {
				options = args[++i];
			} else if (jobName == null && args[i].equals("--job") && i + 1 < args.length) {
				jobName = args[++i];
				jobArgs.addAll(Arrays.asList(args).subList(i + 1, args.length));
				break;
			} else {
				System.err.println("unknown argument: " + args[i]);
				System.exit(2);
			}
		}
		Job job = jobName == null ? null : job(jobName);
		Connection c;
		try {
			c = open(args[0], options);
		} catch (AdapterException e) {
			System.out.println("connection refused: " + e.getMessage());
			System.exit(1);
			return;
		}
		try {
			print(c, System.out);
			if (job != null) {
				job.run(c, jobArgs, System.out);
			}
		} finally {
			c.close();
		}
	}
}
