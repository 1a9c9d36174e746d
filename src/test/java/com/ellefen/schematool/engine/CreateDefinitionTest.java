/*
 * Tests that building a schema definition from a MongoDB server gives the expected tables, column
 * types, row counts and saved config. Each test starts a fresh in-memory server loaded from a
 * sample data file, and uses a temporary directory where SchemaSession writes the definition files
 * under the base name "def". The create helper connects a session with the given option text and
 * builds the tree, and the table and column helpers look objects up by mapped name. The last test
 * checks the XML factory helpers of AdapterSupport against the thread's context class loader.
 */
package com.ellefen.schematool.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ellefen.cloud.adapter.AdapterSupport;
import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.Table;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongodb.MongoStandIn;

class CreateDefinitionTest
{
	@TempDir
	Path dir;
	MongoServer server;
	int port;

	@BeforeEach
	void startServer() throws Exception
	{
		// Port 0 lets the server pick a free port; the real port is read back on the next line so
		// that sessions can connect to it.
		server = MongoStandIn.start(0, "stubs/sample-data.json");
		port = server.getLocalAddress().getPort();
	}

	@AfterEach
	void stopServer()
	{
		server.shutdownNow();
	}

	List<Schema> create(String options) throws Exception
	{
		// The options string is passed through as the session's option text, for example
		// columndiscoverysamplesize=50.
		SchemaSession session = new SchemaSession(dir.resolve("def").toString(), "127.0.0.1", port, "", "USER", "", options);
		session.connect();
		return session.buildSchemaTree(new JProgressBar());
	}

	/**
	 * Returns null when no schema has that mapped name, so a wrong name fails later at the
	 * caller's first use of the result.
	 */
	static Table table(List<Schema> schemas, String schema, String table) throws Exception
	{
		for (Schema s : schemas)
			if (s.getMappedName().equals(schema))
				return s.findTable(table, false);
		return null;
	}

	static Column column(Table table, String name) throws Exception
	{
		return table.findColumn(name, false);
	}

	@Test
	void createsTheDefinitionFromTheServer() throws Exception
	{
		// Sample size 0 reads whole collections, past the first reply batch of 101 documents.
		List<Schema> schemas = create("columndiscoverysamplesize=0");

		Table loans = table(schemas, "LIBRARY", "LOANS");
		// 150 documents is more than the first batch of 101, so this count shows that the later
		// batches were read.
		assertEquals(150, loans.getRowCount());
		assertTrue(column(loans, "_ID").isPrimaryKey());
		assertEquals("INTEGER", column(loans, "_ID").getSqlType());
		assertEquals("VARCHAR", column(loans, "DAYS").getSqlType());
		assertEquals("BOOLEAN", column(loans, "RETURNED").getSqlType());

		Table customers = table(schemas, "SHOP", "CUSTOMERS");
		assertEquals(3, customers.getRowCount());
		assertEquals("TIMESTAMP", column(customers, "SINCE").getSqlType());
		assertEquals("VARCHAR", column(customers, "ADDRESS_ZIP").getSqlType());
		assertEquals("DOUBLE", column(customers, "ORDERS_0_PRICE").getSqlType());
		assertEquals(2, column(customers, "ORDERS").getChildren().size());

		Table products = table(schemas, "SHOP", "PRODUCTS");
		assertEquals("VARCHAR", column(products, "_ID").getSqlType());
		assertEquals(24, column(products, "_ID").getMappedLength().intValue());
		assertEquals("VARBINARY", column(products, "BLOB").getSqlType());

		// The config file is written beside the definition base path as def.config, and its
		// SessionOptions element must record the host and the actual port.
		String config = new String(Files.readAllBytes(dir.resolve("def.config")), "UTF-8");
		assertTrue(config.contains("<SessionOptions>servername=127.0.0.1;portnumber=" + port + ";</SessionOptions>"));
	}

	@Test
	void samplesNoMoreDocumentsThanTheSampleSize() throws Exception
	{
		// With a sample size of 50, only 50 of the 150 LOANS documents are counted.
		assertEquals(50, table(create("columndiscoverysamplesize=50"), "LIBRARY", "LOANS").getRowCount());
	}

	/** A table asked for its row count before its columns are read reads them first. */
	@Test
	void aTableCountsItsRowsBeforeItsColumnsAreRead() throws Exception
	{
		// Unlike create, this test never calls buildSchemaTree; the schemas come straight from the
		// adapter's schema tool, so getRowCount is the first call made on LOANS.
		SchemaSession session = new SchemaSession(dir.resolve("def").toString(), "127.0.0.1", port, "", "USER", "", "columndiscoverysamplesize=50");
		session.connect();
		assertEquals(50, table(session.getAdapter().getSchemaTool().getSchemas(), "LIBRARY", "LOANS").getRowCount());
	}

	/** The XML factories wrap a thread's own context loader, never a wrapper it already holds. */
	@Test
	void xmlFactoriesWrapAThreadsLoaderOnce() throws Exception
	{
		Thread thread = Thread.currentThread();
		ClassLoader saved = thread.getContextClassLoader();
		try
		{
			// A URLClassLoader with no URLs and a null parent gives the thread a fresh loader,
			// which the factory call replaces with a wrapper that is read back next.
			thread.setContextClassLoader(new URLClassLoader(new URL[0], null));
			AdapterSupport.newXmlInputFactory();
			ClassLoader wrapper = thread.getContextClassLoader();
			// Another thread's loader is wrapped in between.
			thread.setContextClassLoader(new URLClassLoader(new URL[0], null));
			AdapterSupport.newXmlOutputFactory();
			// Putting the first wrapper back and calling the input factory again must leave that
			// wrapper in place, which assertSame checks.
			thread.setContextClassLoader(wrapper);
			AdapterSupport.newXmlInputFactory();
			assertSame(wrapper, thread.getContextClassLoader());
		}
		finally
		{
			// Restores the saved loader so that later code on this thread is not affected.
			thread.setContextClassLoader(saved);
		}
	}
}
