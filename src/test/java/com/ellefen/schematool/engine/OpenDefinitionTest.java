/*
 * Tests reopening a saved schema definition after the server has gained new collections and
 * fields. Before each test a definition is built from DATA, edited and exported. The edits hide a
 * schema, rename a table and a column, change a type and hide another column. The server is then
 * restarted on the same port with MORE. The open helper builds a session from the saved definition
 * path, so the tests see how the saved edits and the new server objects are merged. The last two
 * tests drive the command-line entry point, first in this JVM and then in a child JVM.
 */
package com.ellefen.schematool.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.JTree;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.Table;
import com.ellefen.schematool.SwingLookup;
import com.ellefen.schematool.ui.SchemaToolFrame;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongodb.MongoStandIn;

class OpenDefinitionTest
{
	/**
	 * DATA and MORE map each database to its collections and their documents. MORE keeps all of
	 * DATA and adds products.color, products.dims.h, staff.home.street, staff.home.zip and the
	 * suppliers collection.
	 */
	static final String DATA = "{ shop: { products: [ { _id: 1, sku: 'pen', stock: 5, size: { w: 1 } } ],"
		+ " staff: [ { _id: 1, name: 'Al', home: { city: 'Oslo' } } ] }, hr: { people: [ { _id: 1, name: 'Bo' } ] } }";
	static final String MORE = "{ shop: { products: [ { _id: 1, sku: 'pen', stock: 5, size: { w: 1 }, color: 'red', dims: { h: 2 } } ],"
		+ " staff: [ { _id: 1, name: 'Al', home: { city: 'Oslo', street: 'Kai', zip: '0150' } } ], suppliers: [ { _id: 1, name: 'Acme' } ] },"
		+ " hr: { people: [ { _id: 1, name: 'Bo' } ] } }";

	@TempDir
	Path dir;
	MongoServer server;
	int port;
	String path;

	MongoServer serve(String json) throws Exception
	{
		Path data = dir.resolve("data.json");
		Files.write(data, json.getBytes(StandardCharsets.UTF_8));
		// On the first call port is still 0, so the server picks a free port. The second call
		// reuses the port read back after the first, so the port saved in the definition still
		// reaches the server.
		return MongoStandIn.start(port, data.toString());
	}

	/** Creates a definition, edits it and saves it, then puts new objects on the server. */
	@BeforeEach
	void saveDefinitionThenAddObjects() throws Exception
	{
		server = serve(DATA);
		port = server.getLocalAddress().getPort();
		path = dir.resolve("def").toString();
		SchemaSession session = new SchemaSession(path, "127.0.0.1", port, "", "USER", "", "");
		session.connect();
		for (Schema schema : session.buildSchemaTree(new JProgressBar()))
		{
			if (schema.getNativeName().equals("hr"))
				schema.setVisible(false);
			if (schema.getNativeName().equals("shop"))
			{
				Table products = schema.findTable("products", true);
				products.setMappedName("GOODS");
				products.findColumn("sku", true).setMappedName("CODE");
				products.findColumn("stock", true).setSqlType("VARCHAR");
				schema.findTable("staff", true).findColumn("name", true).setVisible(false);
			}
		}
		// exportSchema writes the definition files under path; the server is then restarted with
		// MORE, so open sees the new objects.
		session.exportSchema();
		server.shutdownNow();
		server = serve(MORE);
	}

	@AfterEach
	void stopServer()
	{
		// commandLineMode is static, so it is reset here to keep one test's mode from leaking into
		// the next.
		SchemaSession.commandLineMode = false;
		server.shutdownNow();
	}

	List<Schema> open() throws Exception
	{
		// Only an empty host, port 0 and the definition path are given; the test relies on the
		// saved definition to reach the restarted server.
		SchemaSession session = new SchemaSession("", 0, path);
		session.connect();
		return session.buildSchemaTree(new JProgressBar());
	}

	static Schema schema(List<Schema> schemas, String nativeName)
	{
		for (Schema schema : schemas)
			if (schema.getNativeName().equals(nativeName))
				return schema;
		return null;
	}

	@Test
	void openingKeepsTheSavedEdits() throws Exception
	{
		List<Schema> schemas = open();
		assertFalse(schema(schemas, "hr").isVisible());
		Table goods = schema(schemas, "shop").findTable("products", true);
		assertEquals("GOODS", goods.getMappedName());
		assertEquals("CODE", goods.findColumn("sku", true).getMappedName());
		assertEquals("VARCHAR", goods.findColumn("stock", true).getSqlType());
		assertFalse(schema(schemas, "shop").findTable("staff", true).findColumn("name", true).isVisible());
		// size.w was in the saved definition and was not hidden, so it stays visible, unlike the
		// new fields checked in the next test.
		assertTrue(goods.findColumn("size.w", true).isVisible());
	}

	@Test
	void newServerObjectsAreListedAndHidden() throws Exception
	{
		List<Schema> schemas = open();
		Table goods = schema(schemas, "shop").findTable("products", true);
		assertFalse(goods.findColumn("color", true).isVisible());
		assertFalse(goods.findColumn("dims.h", true).isVisible());
		assertFalse(schema(schemas, "shop").findTable("suppliers", true).isVisible());

		// Opening with new objects shows a tree frame listing them; its JTree text is read and the
		// frame is disposed so it does not stay open.
		assertTrue(SchemaSession.isTreeShown());
		String listed = SwingLookup.treeText(SwingLookup.find(SchemaSession.treeFrame.getContentPane(), JTree.class).get(0));
		SchemaSession.treeFrame.dispose();
		// New objects are marked (*name*), a new parent too, and each is listed once.
		assertTrue(listed.contains("(**color**)"), listed);
		assertTrue(listed.contains("(**suppliers**"), listed);
		assertTrue(listed.contains("(**dims**(**dims.h**))"), listed);
		assertFalse(listed.contains("(dims"), listed);
		// size gained no new fields, so it is not listed at all.
		assertFalse(listed.contains("size"), listed);
		// Two new fields of a parent that was there before are both listed under it.
		assertTrue(listed.contains("(home(**home.zip**)(**home.street**))"), listed);
	}

	@Test
	void commandLineModeOpensTheDefinition() throws Exception
	{
		// The flags give host, port, database, user, config options and definition path, and main
		// opens the definition in the tool's frame.
		SchemaSession.main(new String[] { "-h", "127.0.0.1", "-p", "" + port, "-d", "shop", "-u", "USER", "-c", "", "-s", path });
		// Polls up to 100 times at 100 ms, about ten seconds, until the object tree is showing and
		// its root has at least one child.
		for (int i = 0; i < 100 && !(SchemaToolFrame.objectTree.isShowing()
			&& SchemaToolFrame.objectTree.getModel().getChildCount(SchemaToolFrame.objectTree.getModel().getRoot()) > 0); i++)
			Thread.sleep(100);
		// An empty task on the event queue lets pending tree updates finish before the text is
		// read.
		EventQueue.invokeAndWait(() -> { });
		String shown = SwingLookup.treeText(SchemaToolFrame.objectTree);
		assertTrue(shown.contains("(GOODS"), shown);
		// The tree shows mapped names, so the renamed table appears as GOODS and the hidden hr
		// schema is absent.
		assertFalse(shown.contains("(HR"), shown);
	}

	@Test
	void commandLineModeWithWrongArgumentsPrintsTheUsage() throws Exception
	{
		// A separate JVM is started from this JVM's java.home and class path with only the -h
		// flag, so the usage path and any exit it takes cannot end the test JVM.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"-cp", System.getProperty("java.class.path"), SchemaSession.class.getName(), "-h", "127.0.0.1")
			.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Exit code 0 is expected even with incomplete arguments, and the usage text is read from
		// the merged output.
		assertEquals(0, p.waitFor());
		assertTrue(out.contains("Example: -h hostname -p portnumber -d database -u username -c configOptions -s schemaDefinition"), out);
	}
}
