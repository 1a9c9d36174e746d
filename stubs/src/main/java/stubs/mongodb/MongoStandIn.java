/*
 * STAND-IN, not part of the product: a MongoDB server for trying and testing the adapter on this
 * machine. It hands on to the in-memory server of de.bwaldvogel:mongo-java-server, bound to
 * 127.0.0.1, and loads the documents of a JSON file into it.
 */
package stubs.mongodb;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.backend.QueryResult;
import de.bwaldvogel.mongo.bson.ObjectId;
import de.bwaldvogel.mongo.wire.message.MongoQuery;

/**
 * Usage: MongoStandIn port [data.json]. The JSON file (MongoDB Extended JSON, so $oid, $date and
 * $binary values keep their BSON types) holds { "database": { "collection": [ documents ] } }.
 */
public class MongoStandIn
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("usage: MongoStandIn port [data.json]");
			System.exit(2);
		}
		MongoServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
		System.out.println("MongoDB stand-in listening on " + server.getLocalAddress());
	}

	public static MongoServer start(int port, String dataFile) throws Exception
	{
		Backend backend = new Backend();
		if (dataFile != null)
			load(backend, new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		MongoServer server = new MongoServer(backend);
		server.bind("127.0.0.1", port);
		return server;
	}

	static void load(Backend backend, String json)
	{
		org.bson.Document data = org.bson.Document.parse(json);
		for (Map.Entry<String, Object> db : data.entrySet())
			for (Map.Entry<String, Object> coll : ((org.bson.Document) db.getValue()).entrySet())
			{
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

	/**
	 * Answers a negative numberToReturn as MongoDB does: one batch of at most that many
	 * documents, with the cursor closed.
	 */
	static class Backend extends MemoryBackend
	{
		@Override
		public CompletionStage<QueryResult> handleQueryAsync(MongoQuery query)
		{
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
