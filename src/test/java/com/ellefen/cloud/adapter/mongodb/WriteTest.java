package com.ellefen.cloud.adapter.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import com.ellefen.cloud.adapter.UpdateStatement;
import com.ellefen.cloud.adapter.metadata.TableInfo;
import com.ellefen.cloud.error.AdapterException;

import de.bwaldvogel.mongo.MongoServer;
import stubs.engine.EngineExample;
import stubs.engine.Queries;
import stubs.engine.Writes;
import stubs.mongodb.MongoStandIn;

/**
 * The SQL engine inserts, updates and deletes through executeUpdate (stubs.engine.Writes): write
 * commands from server 2.6, legacy messages with getLastError before it; and a write the server
 * refuses.
 */
class WriteTest
{
	MongoServer server;
	EngineExample.Connection connection;

	@AfterEach
	void stop() throws Exception
	{
		// connection is still null if the engine never connected, so only an opened connection is
		// closed.
		if (connection != null)
			connection.close();
		server.shutdownNow();
	}

	MongoDbSession open(String version) throws Exception
	{
		server = MongoStandIn.start(0, "stubs/write-data.json", "version=" + version);
		connection = EngineExample.open("servername=127.0.0.1;portnumber=" + server.getLocalAddress().getPort()
			+ ";databasename=store;", "");
		return connection.session;
	}

	@ParameterizedTest
	@ValueSource(strings = { "2.4.14", "3.0.0" })
	void engineWritesAndCountsWhatTheServerChanged(String version) throws Exception
	{
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		Writes.run(open(version), new PrintStream(printed, true, "UTF-8"));

		// Worked counts: the UPDATE matches _ID 1, 3 and 5, whose QTY of 10, 7 and 9 each exceed
		// 5. The DELETE then finds only 4 and 6 still 'new', so it counts 2. The two refused
		// statements change nothing, as the final SELECT shows.
		assertEquals(List.of(
			"INSERT INTO ORDERS (_ID, ITEM, QTY, STATUS) VALUES (4, 'cap', 2, 'new'), (5, 'nib', 9, 'new'), (6, 'pad', 1, 'new')",
			"  executeUpdate: 3",
			"UPDATE ORDERS SET STATUS = 'shipped' WHERE QTY > 5",
			"  bindUpdates: true",
			"  bindOne: true",
			"  executeUpdate: 3",
			"DELETE FROM ORDERS WHERE STATUS = 'new'",
			"  executeUpdate: 2",
			"INSERT INTO ORDERS (_ID, SHIP_CITY) VALUES (7, 'Bergen')",
			"  refused: INSERT is not supported on excluded or nested columns.",
			"DELETE FROM ORDERS_TAGS WHERE TAGS = 'gift'",
			"  refused: DELETE is not supported on a table whose rows are array elements.",
			"SELECT _ID, ITEM, QTY, STATUS FROM ORDERS",
			"  1 pen 10 shipped",
			"  2 ink 3 open",
			"  3 pad 7 shipped",
			"  5 nib 9 shipped"),
			Arrays.asList(printed.toString("UTF-8").split("\\R")));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		"2.4.14 | E11000 duplicate key error collection: store.orders index: _id_ dup key: { _id: 2 }- ConnectionId=0, WaitTime=0, NumberDocumentsUpdated=0.",
		"3.0.0 | 11000 : E11000 duplicate key error collection: store.orders index: _id_ dup key: { _id: 2 }" })
	void duplicateIdIsRaisedWithTheServersMessage(String version, String message) throws Exception
	{
		TableInfo orders = Queries.table(Queries.database(open(version), "store"), "ORDERS");
		// _ID 2 is already in the loaded data, so this insert must fail. The message is compared
		// whole, so the older server's text must also carry its trailing connection details.
		AdapterException e = assertThrows(AdapterException.class, () -> connection.session.executeUpdate(
			new UpdateStatement(1, orders, Writes.columns(orders, "_ID", "ITEM"), new Object[][] { { 2, "cup" } })));
		assertEquals(message, e.getMessage());
	}
}
