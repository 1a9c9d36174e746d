/*
 * STAND-IN, not part of the product: a MongoDB server for trying and testing the adapter on this
 * machine. It hands on to the in-memory server of de.bwaldvogel:mongo-java-server, bound to
 * 127.0.0.1, and loads the documents of a JSON file into it. Given users, it requires MONGODB-CR
 * (getnonce, authenticate) or SCRAM-SHA-1 (saslStart, saslContinue) authentication before a
 * database is read. The server version it reports can be set, and so can the topology it reports
 * in isMaster (a member of a replica set, or a mongos router). It can speak TLS only.
 */
package stubs.mongodb;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import de.bwaldvogel.mongo.MongoServer;
import io.netty.channel.Channel;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.backend.QueryResult;
import de.bwaldvogel.mongo.bson.ObjectId;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.wire.message.MongoQuery;

/**
 * Usage: MongoStandIn port [data.json] [option ...]. The JSON file (MongoDB Extended JSON, so $oid,
 * $date and $binary values keep their BSON types) holds { "database": { "collection": [ documents ] } };
 * { "view": { "viewOn": "collection", "pipeline": [ ... ] } } among them declares a view, which
 * listCollections lists.
 * Options:
 * <ul>
 * <li>user:password@database - a user; with users, a database is read only after authentication.
 * A user of the admin database may read every database; another user reads only their own.</li>
 * <li>version=X.Y.Z - the server version buildinfo reports (and the wire version isMaster reports).</li>
 * <li>replset=NAME/HOST:PORT,HOST:PORT,... - a member of replica set NAME whose members are those
 * listed, the first being the primary: isMaster reports setName, hosts and primary, and
 * ismaster/secondary by whether this server (127.0.0.1:port) is the first.</li>
 * <li>mongos - isMaster reports msg "isdbgrid", as a mongos router does.</li>
 * <li>tls=KEYSTORE.p12:PASSWORD - speaks TLS only, with the first key and certificate chain of
 * the PKCS12 keystore (made with the JDK's keytool, see the README).</li>
 * </ul>
 */
public class MongoStandIn
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("usage: MongoStandIn port [data.json] [version=X.Y.Z] [replset=NAME/HOST:PORT,...] [mongos]"
				+ " [tls=KEYSTORE.p12:PASSWORD] [user:password@database ...]");
			System.exit(2);
		}
		String[] options = args.length > 2 ? Arrays.copyOfRange(args, 2, args.length) : new String[0];
		MongoServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null, options);
		System.out.println("MongoDB stand-in listening on " + server.getLocalAddress());
	}

	/**
	 * options: "version=X.Y.Z", "replset=NAME/HOST:PORT,...", "mongos", "tls=KEYSTORE.p12:PASSWORD"
	 * and users as "user:password@database".
	 */
	public static MongoServer start(int port, String dataFile, String... options) throws Exception
	{
		Backend backend = new Backend();
		String tls = null;
		for (String user : options)
			if (user.startsWith("version="))
				backend.version = user.substring(8);
			else if (user.startsWith("replset="))
			{
				backend.setName = user.substring(8, user.indexOf('/'));
				backend.members = Arrays.asList(user.substring(user.indexOf('/') + 1).split(","));
			}
			else if (user.equals("mongos"))
				backend.mongos = true;
			else if (user.startsWith("tls="))
				tls = user.substring(4);
			else
				backend.users.put(user.substring(user.indexOf('@') + 1) + "." + user.substring(0, user.indexOf(':')),
					user.substring(user.indexOf(':') + 1, user.indexOf('@')));
		if (dataFile != null)
			load(backend, new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		MongoServer server = new MongoServer(backend);
		if (tls != null)
			enableTls(server, tls.substring(0, tls.lastIndexOf(':')), tls.substring(tls.lastIndexOf(':') + 1));
		server.bind("127.0.0.1", port);
		backend.self = "127.0.0.1:" + server.getLocalAddress().getPort();
		return server;
	}

	/** TLS with the first key entry of a PKCS12 keystore: its private key and certificate chain. */
	static void enableTls(MongoServer server, String keystore, String password) throws Exception
	{
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(keystore)))
		{
			store.load(in, password.toCharArray());
		}
		for (String alias : Collections.list(store.aliases()))
			if (store.isKeyEntry(alias))
			{
				PrivateKey key = (PrivateKey) store.getKey(alias, password.toCharArray());
				Certificate[] chain = store.getCertificateChain(alias);
				server.enableSsl(key, null, Arrays.copyOf(chain, chain.length, X509Certificate[].class));
				return;
			}
		throw new IllegalArgumentException("no key entry in " + keystore);
	}

	static void load(Backend backend, String json)
	{
		org.bson.Document data = org.bson.Document.parse(json);
		for (Map.Entry<String, Object> db : data.entrySet())
			for (Map.Entry<String, Object> coll : ((org.bson.Document) db.getValue()).entrySet())
			{
				// A document, { "viewOn": ..., "pipeline": [...] }, instead of a list declares a view.
				// mongo-java-server lists neither views nor system collections, which MongoDB does.
				boolean view = coll.getValue() instanceof org.bson.Document;
				if (view || coll.getKey().startsWith("system."))
					backend.listed.computeIfAbsent(db.getKey(), d -> new ArrayList<Document>()).add(new Document("name", coll.getKey())
						.append("type", view ? "view" : "collection").append("options", view ? convert(coll.getValue()) : new Document()));
				if (view)
					continue;
				List<Document> documents = new ArrayList<Document>();
				for (Object document : (List<?>) coll.getValue())
					documents.add((Document) convert(document));
				backend.resolveDatabase(db.getKey()).createCollectionOrThrowIfExists(coll.getKey(), CollectionOptions.withDefaults())
					.insertDocuments(documents);
			}
	}

	private static Object convert(Object value)
	{
		if (value instanceof org.bson.Document)
		{
			Document document = new Document();
			for (Map.Entry<String, Object> e : ((org.bson.Document) value).entrySet())
				document.put(e.getKey(), convert(e.getValue()));
			return document;
		}
		if (value instanceof List)
		{
			List<Object> list = new ArrayList<Object>();
			for (Object o : (List<?>) value)
				list.add(convert(o));
			return list;
		}
		if (value instanceof org.bson.types.ObjectId)
			return new ObjectId(((org.bson.types.ObjectId) value).toByteArray());
		if (value instanceof Date)
			return ((Date) value).toInstant();
		if (value instanceof org.bson.types.Binary)
			return ((org.bson.types.Binary) value).getData();
		return value;
	}

	static byte[] hmac(byte[] key, String text) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	static String md5Hex(String text) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	/**
	 * Answers a negative numberToReturn as MongoDB does: one batch of at most that many
	 * documents, with the cursor closed; and an aggregate without a cursor, as servers before 2.6
	 * take it, with its documents in result. With users, reads and commands need authentication.
	 */
	static class Backend extends MemoryBackend
	{
		/** "database.user" to password */
		final Map<String, String> users = new HashMap<String, String>();
		final Map<Channel, String> nonces = new ConcurrentHashMap<Channel, String>();
		final Map<Channel, Set<String>> authenticated = new ConcurrentHashMap<Channel, Set<String>>();
		/** The SCRAM conversation of a channel: user, client-first-bare, server-first, salted password. */
		final Map<Channel, String[]> conversations = new ConcurrentHashMap<Channel, String[]>();
		/** The reported server version; null keeps mongo-java-server's own. */
		String version;
		/** Per database, the listCollections entries of the views and system collections of the data file. */
		final Map<String, List<Document>> listed = new HashMap<String, List<Document>>();
		/** The replica set this server reports itself a member of, and its members, the primary first; or null. */
		String setName;
		List<String> members;
		/** Whether this server reports itself a mongos router. */
		boolean mongos;
		/** This server's address, 127.0.0.1:port. */
		String self;

		Document versionAnswer(String command, Document answer)
		{
			if (command.equalsIgnoreCase("ismaster"))
				topologyAnswer(answer);
			if (version == null)
				return answer;
			String[] parts = version.split("\\.");
			int major = Integer.parseInt(parts[0]), minor = Integer.parseInt(parts[1]);
			if (command.equalsIgnoreCase("buildinfo"))
				answer.put("version", version);
			else if (command.equalsIgnoreCase("ismaster"))
				// The wire version of each release: 2.6 is 2, 3.0 is 3, up to 3.6 and later, 6.
				answer.put("maxWireVersion", major < 3 ? 2 : Math.min(6, 3 + minor / 2));
			return answer;
		}

		/** The topology isMaster reports: a replica set member or a mongos, else a standalone server. */
		void topologyAnswer(Document answer)
		{
			if (setName != null)
			{
				boolean primary = members.get(0).equals(self);
				answer.put("ismaster", primary);
				answer.put("secondary", !primary);
				answer.put("setName", setName);
				answer.put("hosts", new ArrayList<String>(members));
				answer.put("primary", members.get(0));
				answer.put("me", self);
			}
			if (mongos)
				answer.put("msg", "isdbgrid");
		}

		Document sasl(Channel channel, String database, String command, Document query) throws Exception
		{
			String payload = new String((byte[]) query.get("payload"), StandardCharsets.UTF_8);
			Map<String, String> attributes = new HashMap<String, String>();
			for (String pair : payload.split(","))
				if (pair.length() > 1 && pair.charAt(1) == '=')
					attributes.put(pair.substring(0, 1), pair.substring(2));
			Document failed = new Document("ok", 0.0).append("errmsg", "Authentication failed.").append("code", 18);
			String[] conversation = conversations.get(channel);
			if (command.equals("saslStart"))
			{
				String user = attributes.get("n").replace("=2C", ",").replace("=3D", "=");
				String password = users.get(database + "." + user);
				if (!"SCRAM-SHA-1".equals(query.get("mechanism")) || password == null)
					return failed;
				byte[] salt = new byte[16];
				new SecureRandom().nextBytes(salt);
				String serverFirst = "r=" + attributes.get("r") + Long.toHexString(new SecureRandom().nextLong()) + ",s="
					+ Base64.getEncoder().encodeToString(salt) + ",i=4096";
				byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(md5Hex(user + ":mongo:" + password).toCharArray(), salt, 4096, 160)).getEncoded();
				conversations.put(channel, new String[] { user, payload.substring(payload.indexOf("n=")), serverFirst,
					Base64.getEncoder().encodeToString(salted) });
				return new Document("conversationId", 1).append("done", false).append("payload", serverFirst.getBytes(StandardCharsets.UTF_8)).append("ok", 1.0);
			}
			if (conversation == null)
				return failed;
			if (payload.isEmpty())
			{
				conversations.remove(channel);
				authenticated.computeIfAbsent(channel, c -> ConcurrentHashMap.newKeySet()).add(database);
				return new Document("conversationId", 1).append("done", true).append("payload", new byte[0]).append("ok", 1.0);
			}
			String authMessage = conversation[1] + "," + conversation[2] + "," + payload.substring(0, payload.indexOf(",p="));
			byte[] salted = Base64.getDecoder().decode(conversation[3]);
			byte[] clientKey = hmac(salted, "Client Key");
			byte[] signature = hmac(MessageDigest.getInstance("SHA-1").digest(clientKey), authMessage);
			byte[] proof = Base64.getDecoder().decode(attributes.get("p"));
			for (int i = 0; i < proof.length && i < clientKey.length; i++)
				proof[i] ^= signature[i];
			if (!MessageDigest.isEqual(proof, clientKey))
			{
				conversations.remove(channel);
				return failed;
			}
			String serverSignature = Base64.getEncoder().encodeToString(hmac(hmac(salted, "Server Key"), authMessage));
			return new Document("conversationId", 1).append("done", false).append("payload", ("v=" + serverSignature).getBytes(StandardCharsets.UTF_8))
				.append("ok", 1.0);
		}

		boolean mayRead(Channel channel, String database)
		{
			Set<String> databases = authenticated.getOrDefault(channel, Collections.<String>emptySet());
			return users.isEmpty() || databases.contains(database) || databases.contains("admin");
		}

		Document authCommand(Channel channel, String database, String command, Document query) throws Exception
		{
			if (command.equalsIgnoreCase("ismaster") || command.equalsIgnoreCase("buildinfo"))
				return null;
			if (command.equals("saslStart") || command.equals("saslContinue"))
				return sasl(channel, database, command, query);
			if (command.equals("getnonce"))
			{
				nonces.put(channel, Long.toHexString(new SecureRandom().nextLong()));
				return new Document("nonce", nonces.get(channel)).append("ok", 1.0);
			}
			if (command.equals("authenticate"))
			{
				String user = String.valueOf(query.get("user"));
				String password = users.get(database + "." + user);
				if (password == null || !md5Hex(nonces.get(channel) + user + md5Hex(user + ":mongo:" + password)).equals(query.get("key")))
					return new Document("ok", 0.0).append("errmsg", "auth failed").append("code", 18);
				authenticated.computeIfAbsent(channel, c -> ConcurrentHashMap.newKeySet()).add(database);
				return new Document("dbname", database).append("user", user).append("ok", 1.0);
			}
			if (!mayRead(channel, database))
				return new Document("ok", 0.0).append("errmsg", "not authorized on " + database + " to execute command { " + command + " }")
					.append("code", 13);
			return null;
		}

		@Override
		public CompletionStage<Document> handleCommandAsync(Channel channel, String database, String command, Document query)
		{
			try
			{
				Document answer = authCommand(channel, database, command, query);
				if (answer == null && command.equals("listCollections"))
					return listCollections(channel, database, command, query);
				if (answer == null && command.equals("aggregate") && !query.containsKey("cursor"))
					return super.handleCommandAsync(channel, database, command, query.append("cursor", new Document()))
						.thenApply(reply -> new Document("result", ((Document) reply.get("cursor")).get("firstBatch")).append("ok", 1.0));
				return answer != null ? CompletableFuture.completedFuture(answer)
					: super.handleCommandAsync(channel, database, command, query).thenApply(reply -> versionAnswer(command, reply));
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}

		/** listCollections as MongoDB answers it: on admin too (no collections), with views and system collections. */
		@SuppressWarnings("unchecked")
		CompletionStage<Document> listCollections(Channel channel, String database, String command, Document query)
		{
			CompletionStage<Document> reply = database.equals("admin")
				? CompletableFuture.completedFuture(new Document("cursor", new Document("id", 0L).append("ns", "admin.$cmd.listCollections")
					.append("firstBatch", new ArrayList<Document>())).append("ok", 1.0))
				: super.handleCommandAsync(channel, database, command, query);
			return reply.thenApply(answer -> {
				Document cursor = (Document) answer.get("cursor");
				List<Document> batch = new ArrayList<Document>((List<Document>) cursor.get("firstBatch"));
				batch.addAll(listed.getOrDefault(database, Collections.<Document>emptyList()));
				cursor.put("firstBatch", batch);
				return answer;
			});
		}

		@Override
		public CompletionStage<QueryResult> handleQueryAsync(MongoQuery query)
		{
			if (!mayRead(query.getChannel(), query.getDatabaseName()))
			{
				CompletableFuture<QueryResult> refused = new CompletableFuture<QueryResult>();
				refused.completeExceptionally(new MongoServerError(13, "not authorized for query on " + query.getFullCollectionName()));
				return refused;
			}
			// system.namespaces, read before 3.0, names the system collections too
			if (query.getCollectionName().equals("system.namespaces") && query.getNumberToReturn() == 0)
				return super.handleQueryAsync(query).thenApply(result -> {
					List<Document> documents = new ArrayList<Document>(result.collectDocuments());
					for (Document entry : listed.getOrDefault(query.getDatabaseName(), Collections.<Document>emptyList()))
						if (entry.get("type").equals("collection"))
							documents.add(new Document("name", query.getDatabaseName() + "." + entry.get("name")));
					return new QueryResult(documents, result.getCursorId());
				});
			int limit = -query.getNumberToReturn();
			if (limit <= 0)
				return super.handleQueryAsync(query);
			return super.handleQueryAsync(query).thenApply(result -> {
				getCursorRegistry().remove(result.getCursorId());
				List<Document> documents = result.collectDocuments();
				return new QueryResult(documents.subList(0, Math.min(limit, documents.size())), 0);
			});
		}
	}
}
