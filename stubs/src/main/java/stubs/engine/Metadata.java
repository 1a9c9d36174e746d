/*
 * EXAMPLE, not part of the product: the SQL engine that loads the adapter is not in this tree.
 * This does the engine's part in reading the metadata of a connection that is open: the databases,
 * collections and fields the session lists (getSchemas, getTables, getColumns) and the row counts
 * (countRows); the native metadata file it has the adapter build (createNativeMetaData) and write
 * (writeNativeMetadata, to ROOT.MONGODB.native, ROOT being the job's argument or engine in the
 * temporary folder); schema normalization (shouldNormalize, getNormalizedSchemas from a connection
 * opened with the engine's metadata manager, normalizeSchemas); the type information
 * (MongoDbMetaData's type table, column sizes and decimal digits); and the meta commands.
 */
package stubs.engine;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import com.ellefen.cloud.adapter.AdapterRegistry;
import com.ellefen.cloud.adapter.AdapterResultSet;
import com.ellefen.cloud.adapter.ErrorFactory;
import com.ellefen.cloud.adapter.Row;
import com.ellefen.cloud.adapter.metadata.Command;
import com.ellefen.cloud.adapter.metadata.FieldReference;
import com.ellefen.cloud.adapter.metadata.MetadataContainer;
import com.ellefen.cloud.adapter.metadata.MetadataManager;
import com.ellefen.cloud.adapter.metadata.TableInfo;
import com.ellefen.cloud.adapter.mongodb.CollectionInfo;
import com.ellefen.cloud.adapter.mongodb.MongoColumn;
import com.ellefen.cloud.adapter.mongodb.MongoDbSession;
import com.ellefen.cloud.adapter.mongodb.SchemaInfo;
import com.ellefen.cloud.adapter.query.Query;
import com.ellefen.cloud.adapter.query.ReferenceQuery;
import com.ellefen.cloud.adapter.query.SelectQuery;
import com.ellefen.cloud.adapter.query.Selection;
import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.Table;

public class Metadata
{
	public static void run(EngineExample.Connection c, List<String> args, PrintStream out) throws Exception
	{
		MongoDbSession session = c.session;

		out.println("-- listing");
		for (Schema schema : session.getSchemas()) {
			out.println("schema " + schema.getName() + (schema.isVisible() ? "" : " (hidden)"));
			for (Table table : schema.getTables()) {
				out.println("  table " + table.getName());
				if (schema.getName().equals(session.getLoginDatabase())) {
					for (Column column : table.getColumns()) {
						printColumn(column, "    ", out);
					}
				}
			}
		}

		out.println("-- native metadata");
		MetadataContainer nativeFile = c.metaData;
		MetadataManager.build(nativeFile, session);
		List<SchemaInfo> databases = new ArrayList<SchemaInfo>();
		for (int i = 0; i < nativeFile.getCount(); i++) {
			databases.add((SchemaInfo) nativeFile.getItem(i));
		}
		for (SchemaInfo db : databases) {
			for (int i = 0; i < db.getTableCount(); i++) {
				out.println(db.getName() + "." + db.getTable(i).getName() + ": countRows " + session.countRows(table(db.getTable(i))));
			}
		}
		String root = args.isEmpty() ? new File(System.getProperty("java.io.tmpdir"), "engine").getPath() : args.get(0);
		ArrayList<Schema> filter = new ArrayList<Schema>();
		for (SchemaInfo db : databases) {
			if (db.getName().equals(session.getLoginDatabase())) {
				filter.add(db.getSchemaDef());
			}
		}
		session.writeNativeMetadata(nativeFile, root, filter);
		out.println("writeNativeMetadata(" + root + ", [" + session.getLoginDatabase() + "]):");
		out.println(new String(Files.readAllBytes(new File(root + ".MONGODB.native").toPath()), StandardCharsets.UTF_8));

		out.println("-- normalization");
		out.println("shouldNormalize(1): " + MongoDbSession.shouldNormalize(1, c.info) + ", shouldNormalize(2): "
			+ MongoDbSession.shouldNormalize(2, c.info));
		out.println("getNormalizedSchemas: " + names(session.getNormalizedSchemas()) + " (no native metadata joined)");
		MongoDbSession joined = (MongoDbSession) c.adapter.createConnection(new AdapterRegistry("engine"), c.props,
			new MetadataManager(nativeFile));
		joined.openWithAuth(c.info, false);
		try {
			out.println("getNormalizedSchemas, with the native metadata: " + names(joined.getNormalizedSchemas()));
		} finally {
			joined.disconnect();
		}
		// A schema whose tables are already read counts as having native metadata and is skipped.
		ArrayList<Schema> schemas = session.getSchemas();
		schemas.get(0).getTables();
		session.normalizeSchemas(c.adapter, schemas, schemas, null, null, null);
		for (Schema schema : schemas) {
			out.print("normalizeSchemas: " + schema.getName() + (schema == schemas.get(0) ? " (tables read before)" : "") + ":");
			for (Table table : schema.getTables()) {
				out.print(" " + table.getMappedName());
			}
			out.println();
		}

		out.println("-- types");
		for (int id = 1; id <= nativeFile.getTypeCount(); id++) {
			out.println("type " + nativeFile.getTypeId(id - 1) + " " + nativeFile.getTypeName(id) + ": sqlType "
				+ nativeFile.getSqlType(id) + ", precision " + nativeFile.getPrecision(id) + ", scale "
				+ nativeFile.getMinimumScale(id) + ".." + nativeFile.getMaximumScale(id) + ", case sensitive "
				+ nativeFile.getCaseSensitive(id));
		}
		for (SchemaInfo db : databases) {
			for (int i = 0; db.getName().equals(session.getLoginDatabase()) && i < db.getTableCount(); i++) {
				CollectionInfo table = db.getTable(i);
				for (int j = 0; j < table.getColumnCount(); j++) {
					MongoColumn column = table.getColumn(j);
					out.println(table.getName() + "." + column.getFullName() + ": type " + column.getTypeIndex() + " "
						+ nativeFile.getTypeName(column.getTypeIndex()) + ", column size " + nativeFile.getColumnSize(column)
						+ ", decimal digits " + nativeFile.getDecimalDigits(column));
				}
			}
		}

		out.println("-- meta commands");
		print("GET_STATS", session.invokeMetaCommand(new Command("GET_STATS"), null, null), out);
		print("ENABLE_STATS true", session.invokeMetaCommand(new Command("ENABLE_STATS"), null, new Object[] { true }), out);
		CollectionInfo collection = databases.get(databases.size() - 1).getTable(0);
		TableInfo info = table(collection);
		boolean[] selected = new boolean[info.getColumnCount()];
		selected[0] = true;
		Row row = session.openCursor(new SelectQuery(info, new Selection(selected), null, Collections.<Query>emptyList(),
			Collections.<ReferenceQuery>emptyList(), Collections.<FieldReference>emptyList(), new ErrorFactory(Logger.getLogger("engine"))),
			0, false);
		int rows = 0;
		while (row.next()) {
			rows++;
		}
		row.reset();
		out.println("SELECT " + collection.getColumn(0).getName() + " FROM " + collection.getQualifiedName() + ": " + rows + " rows");
		print("GET_STATS", session.invokeMetaCommand(new Command("GET_STATS"), null, null), out);
		print("FLUSH_CACHE", session.invokeMetaCommand(new Command("FLUSH_CACHE"), null, null), out);
	}

	static void printColumn(Column column, String indent, PrintStream out)
	{
		out.println(indent + column.getNativeName() + ": " + column.getSqlType() + "(" + column.getPrecision() + ")"
			+ (column.isPrimaryKey() ? " key" : "") + (null == column.getArraySize() ? ""
				: ", array of " + column.getArraySize() + " to " + column.getElementTotal() + " elements"));
		for (Column child : column.getChildren()) {
			printColumn(child, indent + "  ", out);
		}
	}

	/** The engine's table of a table of the native metadata. */
	static TableInfo table(CollectionInfo table)
	{
		FieldReference[] columns = new FieldReference[table.getColumnCount()];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = new FieldReference(table.getColumn(i));
		}
		return new TableInfo(table.getName(), table, columns, null);
	}

	static String names(List<Schema> schemas)
	{
		if (null == schemas) {
			return "null";
		}
		List<String> names = new ArrayList<String>();
		for (Schema schema : schemas) {
			names.add(schema.getName());
		}
		return names.toString();
	}

	static void print(String command, AdapterResultSet result, PrintStream out)
	{
		StringBuilder line = new StringBuilder(command + ":");
		String[] columns = result.getColumnNames();
		for (Object[] values : result.getRows()) {
			for (int i = 0; i < columns.length; i++) {
				line.append(' ').append(columns[i]).append('=').append(values[i]);
			}
		}
		out.println(line);
	}
}
