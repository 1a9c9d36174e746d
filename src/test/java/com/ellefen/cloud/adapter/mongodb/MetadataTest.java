package com.ellefen.cloud.adapter.mongodb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ellefen.cloud.adapter.AdapterRegistry;
import com.ellefen.cloud.adapter.ErrorFactory;
import com.ellefen.cloud.adapter.Row;
import com.ellefen.cloud.adapter.metadata.Command;
import com.ellefen.cloud.adapter.metadata.FieldReference;
import com.ellefen.cloud.adapter.metadata.MetadataManager;
import com.ellefen.cloud.adapter.metadata.TableInfo;
import com.ellefen.cloud.adapter.query.Query;
import com.ellefen.cloud.adapter.query.ReferenceQuery;
import com.ellefen.cloud.adapter.query.SelectQuery;
import com.ellefen.cloud.adapter.query.Selection;
import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.Table;

import de.bwaldvogel.mongo.MongoServer;
import stubs.engine.EngineExample;
import stubs.mongodb.MongoStandIn;

/** The adapter's metadata jobs as the SQL engine drives them, on stubs/metadata-data.json. */
class MetadataTest
{
	MongoServer server;
	EngineExample.Connection c;

	@BeforeEach
	void open() throws Exception
	{
		server = MongoStandIn.start(0, "stubs/metadata-data.json");
		// The first string holds the connection settings; the second holds the adapter settings,
		// here the databases to read and the normalization mode.
		c = EngineExample.open("servername=127.0.0.1;portnumber=" + server.getLocalAddress().getPort() + ";databasename=shop;",
			"nativedatabase=shop,hr;normalizemode=normalizeAll");
	}

	@AfterEach
	void close() throws Exception
	{
		c.close();
		server.shutdownNow();
	}

	/** Builds the native metadata and gives the engine's table of shop.orders. */
	TableInfo orders() throws Exception
	{
		MetadataManager.build(c.metaData, c.session);
		// getTable(0) is orders, the first collection the listing test expects under shop.
		CollectionInfo table = ((SchemaInfo) c.metaData.findSchema("shop")).getTable(0);
		FieldReference[] columns = new FieldReference[table.getColumnCount()];
		for (int i = 0; i < columns.length; i++)
			columns[i] = new FieldReference(table.getColumn(i));
		// Every column is referenced, in the collection's order, so a row of this table holds one
		// value per column.
		return new TableInfo(table.getName(), table, columns, null);
	}

	@Test
	void listsDatabasesCollectionsFieldsAndCounts() throws Exception
	{
		ArrayList<Schema> schemas = c.session.getSchemas();
		// hr comes before shop, so index 1 below is shop.
		assertEquals("[hr, shop]", schemas.stream().map(Schema::getName).collect(Collectors.toList()).toString());
		List<String> tables = new ArrayList<String>();
		for (Table table : schemas.get(1).getTables())
			tables.add(table.getName());
		assertEquals("[orders, customers, archive]", tables.toString());
		for (Column column : schemas.get(1).getTables().get(0).getColumns())
		{
			if (column.getNativeName().equals("_id"))
				assertTrue(column.isPrimaryKey());
			// items is an array field; the expected "2..3" joins its array size and its element
			// total.
			if (column.getNativeName().equals("items"))
				assertEquals("2..3", column.getArraySize() + ".." + column.getElementTotal());
		}
		// countRows asks the server and counts the three orders documents.
		assertEquals(3, c.session.countRows(orders()));
	}

	@Test
	void writesTheNativeMetadataOfTheFilteredDatabases(@TempDir Path dir) throws Exception
	{
		MetadataManager.build(c.metaData, c.session);
		// Two schemas are built, shop and hr.
		assertEquals(2, c.metaData.getCount());
		// Only shop's definition is passed, and the file name is the given path with
		// ".MONGODB.native" appended.
		c.session.writeNativeMetadata(c.metaData, dir.resolve("engine").toString(),
			new ArrayList<Schema>(Collections.singletonList(((SchemaInfo) c.metaData.findSchema("shop")).getSchemaDef())));
		String file = new String(Files.readAllBytes(dir.resolve("engine.MONGODB.native")), StandardCharsets.UTF_8);
		assertTrue(file.contains("<Object name=\"shop.customers\" mappedName=\"SHOP.CUSTOMERS\" mongodb:database=\"shop\">"), file);
		assertTrue(file.contains("<Field name=\"address.city\" mappedName=\"ADDRESS_CITY\" nativeType=\"STRING\" sqlType=\"VARCHAR\" parentField=\"address\""), file);
		// Neither the hr collection nor archive, which the listing shows under shop, appears in
		// the written file.
		assertTrue(!file.contains("hr.staff") && !file.contains("archive"), file);
	}

	@Test
	void normalizesTheSchemasOfTheNativeMetadata() throws Exception
	{
		// No normalized schemas exist before the metadata is built.
		assertNull(c.session.getNormalizedSchemas());
		MetadataManager.build(c.metaData, c.session);
		// A second connection, made over a MetadataManager of the built metadata, gets the
		// normalized schemas of both databases.
		MongoDbSession joined = (MongoDbSession) c.adapter.createConnection(new AdapterRegistry("engine"), c.props,
			new MetadataManager(c.metaData));
		joined.openWithAuth(c.info, false);
		List<Schema> schemas = joined.getNormalizedSchemas();
		joined.disconnect();
		assertEquals("[hr, shop]", schemas.stream().map(Schema::getName).collect(Collectors.toList()).toString());
		ArrayList<Schema> listed = c.session.getSchemas();
		c.session.normalizeSchemas(c.adapter, listed, listed, null, null, null);
		List<String> tables = new ArrayList<String>();
		for (Table table : listed.get(1).getTables())
			tables.add(table.getMappedName());
		// Normalization gives the nested items and address of orders their own child tables.
		assertTrue(tables.contains("ORDERS_ITEMS") && tables.contains("ORDERS_ADDRESS"), tables.toString());
	}

	@Test
	void givesTheTypeOfEachColumn() throws Exception
	{
		CollectionInfo orders = (CollectionInfo) orders().getNativeTable();
		MongoColumn ref = orders.findColumn("ref");
		// The expected string joins the type name, the column size and the decimal digits; the
		// binary receipt has no decimal digits, hence null.
		assertEquals("BIGINT 19 0", c.metaData.getTypeName(ref.getTypeIndex()) + " " + c.metaData.getColumnSize(ref) + " "
			+ c.metaData.getDecimalDigits(ref));
		MongoColumn receipt = orders.findColumn("receipt");
		assertEquals("BINDATA 8000 null", c.metaData.getTypeName(receipt.getTypeIndex()) + " " + c.metaData.getColumnSize(receipt)
			+ " " + c.metaData.getDecimalDigits(receipt));
	}

	@Test
	void answersMetaCommands() throws Exception
	{
		TableInfo orders = orders();
		c.session.invokeMetaCommand(new Command("ENABLE_STATS"), null, new Object[] { true });
		// An all-false Selection asks for no column, so the cursor only walks the rows.
		Row row = c.session.openCursor(new SelectQuery(orders, new Selection(new boolean[orders.getColumnCount()]), null,
			Collections.<Query>emptyList(), Collections.<ReferenceQuery>emptyList(), Collections.<FieldReference>emptyList(),
			new ErrorFactory(Logger.getLogger("engine"))), 0, false);
		// The cursor is read to its end, so the statistics enabled above cover all three rows
		// before GET_STATS reads them.
		while (row.next())
			;
		row.reset();
		assertArrayEquals(new Object[] { 3, 3 }, c.session.invokeMetaCommand(new Command("GET_STATS"), null, null).getRows().get(0));
		assertArrayEquals(new Object[] { "ok" }, c.session.invokeMetaCommand(new Command("FLUSH_CACHE"), null, null).getRows().get(0));
	}
}
