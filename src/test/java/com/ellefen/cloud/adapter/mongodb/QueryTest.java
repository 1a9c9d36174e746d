package com.ellefen.cloud.adapter.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.engine.Queries.column;
import static stubs.engine.Queries.compare;
import static stubs.engine.Queries.select;
import static stubs.engine.Queries.text;
import static stubs.engine.Queries.value;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ellefen.cloud.adapter.Row;
import com.ellefen.cloud.adapter.metadata.TableInfo;
import com.ellefen.cloud.adapter.query.AndExpression;
import com.ellefen.cloud.adapter.query.ComparisonPredicate;
import com.ellefen.cloud.adapter.query.Expression;
import com.ellefen.cloud.adapter.query.FunctionCall;
import com.ellefen.cloud.adapter.query.InPredicate;
import com.ellefen.cloud.adapter.query.LiteralExpression;
import com.ellefen.cloud.adapter.query.NotExpression;
import com.ellefen.cloud.adapter.query.NullPredicate;
import com.ellefen.cloud.adapter.query.OrExpression;
import com.ellefen.cloud.adapter.query.Query;
import com.ellefen.cloud.adapter.query.SelectQuery;
import com.ellefen.cloud.sql.types.SqlTypeInfo;

import de.bwaldvogel.mongo.MongoServer;
import stubs.engine.EngineExample;
import stubs.engine.Queries;
import stubs.mongodb.MongoStandIn;

/**
 * The SQL engine's SELECTs with filter, sort, row range and grouping pushed down, read row by row
 * (stubs.engine.Queries on stubs/query-data.json: seven customers, their orders an array).
 */
class QueryTest
{
	MongoServer server;
	EngineExample.Connection connection;
	TableInfo customers;
	TableInfo orders;

	@AfterEach
	void stop() throws Exception
	{
		if (connection != null)
			connection.close();
		server.shutdownNow();
	}

	MongoDbSession open(String... options) throws Exception
	{
		server = MongoStandIn.start(0, "stubs/query-data.json", options);
		connection = EngineExample.open("servername=127.0.0.1;portnumber=" + server.getLocalAddress().getPort()
			+ ";databasename=crm;nativefetchsize=2;", "");
		SchemaInfo db = Queries.database(connection.session, "crm");
		customers = Queries.table(db, "CUSTOMERS");
		orders = Queries.table(db, "CUSTOMERS_ORDERS");
		return connection.session;
	}

	/** The values of the columns in each row the cursor reads, as text. */
	static List<String> rows(Row row, int... columns) throws Exception
	{
		List<String> rows = new ArrayList<String>();
		while (row.next())
		{
			StringBuilder line = new StringBuilder();
			for (int column : columns)
				line.append(line.length() == 0 ? "" : " ").append(row.getObject(column));
			rows.add(line.toString());
		}
		return rows;
	}

	/** The ids of the customers the filter selects, or null when bindOne refuses it. */
	List<String> ids(MongoDbSession session, Expression filter) throws Exception
	{
		SelectQuery q = select(customers, "_ID");
		if (!session.bindOne(q, filter))
			return null;
		return rows(session.openCursor(q, 0, false), column(customers, "_ID"));
	}

	@Test
	void engineRunsItsQueriesAndReadsEveryRow() throws Exception
	{
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		Queries.run(open(), new PrintStream(printed, true, "UTF-8"));

		assertEquals(List.of(
			"SELECT _ID, NAME, CITY, AGE FROM CUSTOMERS WHERE (CITY = 'Oslo' OR AGE > 40) AND NAME IN ('Ada', 'Bo', 'Cy', 'Ed') AND AGE <> 29",
			"  bindOne: true",
			"  isQuerySupported: true, isNativeCompatible: true",
			"  CITY=Oslo _ID=1 NAME=Ada AGE=36",
			"  CITY=Bergen _ID=2 NAME=Bo AGE=41",
			"... AND VIP IS NULL",
			"  bindOne: false (not pushed down: the engine filters the rows itself)",
			"SELECT NAME, AGE FROM CUSTOMERS ORDER BY AGE DESC OFFSET 1 ROWS FETCH NEXT 3 ROWS ONLY",
			"  buildSortOrder: true",
			"  isQuerySupported: true, isNativeCompatible: true",
			"  NAME=Flo AGE=47",
			"  NAME=Bo AGE=41",
			"  NAME=Ada AGE=36",
			"SELECT CITY, COUNT(*) N, SUM(AGE) TOTAL, MIN(AGE) YOUNGEST, MAX(AGE) OLDEST, AVG(AGE) MEAN FROM CUSTOMERS GROUP BY CITY HAVING SUM(AGE) > 60 ORDER BY CITY",
			"  bindWithFilter: true",
			"  buildSortOrder: true",
			"  isQuerySupported: true, isNativeCompatible: true",
			"  CITY=Bergen N=2 TOTAL=64.0 YOUNGEST=23.0 OLDEST=41.0 MEAN=32.0",
			"  CITY=Oslo N=3 TOTAL=112.0 YOUNGEST=29.0 OLDEST=47.0 MEAN=37.333333333333336",
			"SELECT CUSTOMERS_ID, ORDERS_GENERATED_ID, ITEM, QTY, PRICE FROM CUSTOMERS_ORDERS",
			"  isQuerySupported: true, isNativeCompatible: true",
			"  CUSTOMERS_ID=1 ORDERS_GENERATED_ID={id:{type:\"INTEGER\",value:\"1\"},elements:[0]} QTY=2 ITEM=pen PRICE=1.5",
			"  CUSTOMERS_ID=1 ORDERS_GENERATED_ID={id:{type:\"INTEGER\",value:\"1\"},elements:[1]} QTY=1 ITEM=ink PRICE=7.25",
			"  CUSTOMERS_ID=2 ORDERS_GENERATED_ID={id:{type:\"INTEGER\",value:\"2\"},elements:[0]} QTY=10 ITEM=pad PRICE=0.9",
			"  CUSTOMERS_ID=4 ORDERS_GENERATED_ID={id:{type:\"INTEGER\",value:\"4\"},elements:[0]} QTY=5 ITEM=pen PRICE=1.5",
			"  CUSTOMERS_ID=5 ORDERS_GENERATED_ID={id:{type:\"INTEGER\",value:\"5\"},elements:[0]} QTY=2 ITEM=ink PRICE=7.25",
			"  CUSTOMERS_ID=5 ORDERS_GENERATED_ID={id:{type:\"INTEGER\",value:\"5\"},elements:[1]} QTY=1 ITEM=pad PRICE=0.9",
			"  CUSTOMERS_ID=5 ORDERS_GENERATED_ID={id:{type:\"INTEGER\",value:\"5\"},elements:[2]} QTY=1 ITEM=pen PRICE=1.5",
			"  CUSTOMERS_ID=7 ORDERS_GENERATED_ID={id:{type:\"INTEGER\",value:\"7\"},elements:[0]} QTY=4 ITEM=pad PRICE=0.9",
			"SELECT NAME, ITEM, QTY FROM CUSTOMERS, with CUSTOMERS_ORDERS nested: each customer's orders",
			"  isQuerySupported: true",
			"  Ada: [pen x2, ink x1]",
			"  Bo: [pad x10]",
			"  Cy: []",
			"  Di: [pen x5]",
			"  Ed: [ink x2, pad x1, pen x1]",
			"  Flo: []",
			"  Gus: [pad x4]",
			"SELECT ORDERS FROM CUSTOMERS_ORDERS",
			"  isQuerySupported: false (the array a child table unwinds is not one of its values)"),
			Arrays.asList(printed.toString("UTF-8").split("\\R")));
	}

	/**
	 * A missing and a null CITY are one NULL group, whose sum of 70 the HAVING admits; a server
	 * before 2.6 answers the aggregate with a result array instead of a cursor.
	 */
	@Test
	void groupByHasOneNullGroup(@TempDir Path dir) throws Exception
	{
		Path data = Files.writeString(dir.resolve("crm.json"), "{\"crm\": {\"customers\": [{\"_id\": 1, \"city\": null,"
			+ " \"age\": 30}, {\"_id\": 2, \"age\": 40}, {\"_id\": 3, \"city\": \"Oslo\", \"age\": 70}]}}");
		server = MongoStandIn.start(0, data.toString(), "version=2.4.14");
		connection = EngineExample.open("servername=127.0.0.1;portnumber=" + server.getLocalAddress().getPort()
			+ ";databasename=crm;", "");
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		Queries.groupBy(connection.session, Queries.table(Queries.database(connection.session, "crm"), "CUSTOMERS"),
			new PrintStream(printed, true, "UTF-8"));
		assertEquals(List.of("  CITY=null N=2 TOTAL=70.0 YOUNGEST=30.0 OLDEST=40.0 MEAN=35.0",
			"  CITY=Oslo N=1 TOTAL=70.0 YOUNGEST=70.0 OLDEST=70.0 MEAN=70.0"),
			Arrays.asList(printed.toString("UTF-8").split("\\R")).subList(4, 6));
	}

	/** Each operator's filter selects the documents SQL would; the fetch size of 2 pages the reads. */
	@Test
	void eachOperatorSelectsWhatSqlSelects() throws Exception
	{
		MongoDbSession session = open();
		SqlTypeInfo integer = new SqlTypeInfo(java.sql.Types.INTEGER, false);
		assertEquals(List.of("1", "3", "6"), ids(session, compare(21, customers, "CITY", "Oslo")));
		assertEquals(List.of("2", "4", "5", "7"), ids(session, compare(26, customers, "CITY", "Oslo")));
		assertEquals(List.of("4", "6"), ids(session, compare(23, customers, "AGE", 41)));
		assertEquals(List.of("2", "4", "6"), ids(session, compare(22, customers, "AGE", 41)));
		assertEquals(List.of("5"), ids(session, compare(24, customers, "AGE", 29)));
		assertEquals(List.of("3", "5"), ids(session, compare(25, customers, "AGE", 29)));
		// IN names the field by its path, as comparisons do, not by the column's mapped name NAME.
		assertEquals(List.of("2", "7"), ids(session, new InPredicate(value(customers, "NAME"), text("Bo"), text("Gus"), text("Zed"))));
		assertEquals(List.of("2", "5"), ids(session,
			new OrExpression(compare(21, customers, "CITY", "Bergen"), compare(24, customers, "AGE", 25))));
		assertEquals(List.of("1", "6"), ids(session,
			new AndExpression(compare(21, customers, "CITY", "Oslo"), compare(23, customers, "AGE", 30))));
		// NOT of a column is the column being set; NOT of anything else is not pushed down.
		assertEquals(List.of("1", "3", "4", "6", "7"), ids(session, new NotExpression(value(customers, "VIP"))));
		assertEquals(null, ids(session, new NotExpression(compare(21, customers, "CITY", "Oslo"))));
		// A literal converts to the column's type: '41' compares as a number.
		assertEquals(List.of("4", "6"), ids(session, new ComparisonPredicate(23, value(customers, "AGE"),
			new LiteralExpression("41", SqlTypeInfo.VARCHAR))));
		assertEquals(List.of("2"), ids(session, new ComparisonPredicate(21, value(customers, "AGE"), new LiteralExpression(41, integer))));
	}

	/**
	 * ORDER BY sorts on the field's path; the row range skips and limits; the reads page through
	 * every batch, the last one included, and a cursor left half read is killed.
	 */
	@Test
	void sortAndRowRangeArePushedDown() throws Exception
	{
		MongoDbSession session = open();
		int name = column(customers, "NAME");
		assertEquals(List.of("Ada", "Bo", "Cy", "Di", "Ed", "Flo", "Gus"), rows(session.openCursor(select(customers, "NAME"), 0, false), name));

		SelectQuery q = select(customers, "NAME");
		assertTrue(session.buildSortOrder(q, Queries.orderBy(customers, "NAME", true)));
		assertEquals(List.of("Gus", "Flo", "Ed", "Di", "Cy", "Bo", "Ada"), rows(session.openCursor(q, 0, false), name));
		session.setRowRange(q, 3, 2);
		assertEquals(List.of("Ed", "Di"), rows(session.openCursor(q, 0, false), name));
		session.setRowRange(q, 6, Integer.MAX_VALUE);
		assertEquals(List.of("Bo", "Ada"), rows(session.openCursor(q, 0, false), name));

		Row row = session.openCursor(select(customers, "NAME"), 0, false);
		assertTrue(row.next() && row.next() && row.next());
		row.reset();
		assertEquals(List.of("Ada", "Bo", "Cy", "Di", "Ed", "Flo", "Gus"), rows(session.openCursor(select(customers, "NAME"), 0, false), name));
	}

	/**
	 * A child table's rows are the elements of its array, each with its document's columns; a
	 * nested query's rows are the elements of the parent row's document, none where the array is
	 * empty or missing.
	 */
	@Test
	void nestedArrayRowsFollowTheirDocument() throws Exception
	{
		MongoDbSession session = open();
		SelectQuery q = select(orders, "CUSTOMERS_ID", "ITEM");
		assertTrue(session.bindOne(q, compare(21, orders, "CUSTOMERS_ID", 5)));
		assertEquals(List.of("5 ink", "5 pad", "5 pen"), rows(session.openCursor(q, 0, false), column(orders, "CUSTOMERS_ID"),
			column(orders, "ITEM")));

		Row row = session.openCursor(select(customers, List.<Query>of(select(orders, "PRICE")), "NAME"), 0, false);
		List<String> prices = new ArrayList<String>();
		while (row.next())
		{
			row.getChild(0).reset();
			prices.add(row.getObject(column(customers, "NAME")) + " " + rows(row.getChild(0), column(orders, "PRICE")));
		}
		assertEquals(List.of("Ada [1.5, 7.25]", "Bo [0.9]", "Cy []", "Di [1.5]", "Ed [7.25, 0.9, 1.5]", "Flo []", "Gus [0.9]"), prices);
	}

	/**
	 * What cannot be pushed down whole is refused, so the engine does it itself: IS NULL, an AND
	 * with a term that has no translation, a filter list with one such filter, a HAVING on COUNT(*)
	 * (the WHERE bound before it stays), and selecting the array a child table unwinds.
	 */
	@Test
	void whatCannotBePushedDownIsRefused() throws Exception
	{
		MongoDbSession session = open();
		Expression oslo = compare(21, customers, "CITY", "Oslo");
		assertFalse(session.bindOne(select(customers, "_ID"), new AndExpression(oslo, new NullPredicate())));
		assertFalse(session.bindOne(select(customers, "_ID"), new AndExpression(oslo,
			new InPredicate(value(customers, "ORDERS"), text("[]")))));
		Expression in = new InPredicate(value(customers, "NAME"), text("Ada"));
		assertTrue(session.bindAll(select(customers, "_ID"), new Expression[] { in }));
		assertFalse(session.bindAll(select(customers, "_ID"), new Expression[] {
			new AndExpression(new InPredicate(value(customers, "NAME"), text("Ada")), new NullPredicate()), in }));

		SelectQuery q = select(customers, "CITY");
		assertTrue(session.bindOne(q, oslo));
		FunctionCall count = new FunctionCall(71, null, "N", SqlTypeInfo.DOUBLE, false);
		assertFalse(session.bindWithFilter(q, new Expression[] { value(customers, "CITY"), count },
			new ComparisonPredicate(22, count, new LiteralExpression(2, SqlTypeInfo.DOUBLE))));
		assertEquals(List.of("Oslo", "Oslo", "Oslo"), rows(session.openCursor(q, 0, false), column(customers, "CITY")));

		assertFalse(session.isQuerySupported(select(orders, "ORDERS")));
	}
}
