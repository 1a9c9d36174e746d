/*
 * EXAMPLE, not part of the product: the SQL engine that loads the adapter is not in this tree.
 * This does the engine's part in running SELECTs on a connection that is open: it takes the
 * tables of the login database from the session's discovery (normalized, so an array of documents
 * is a child table), builds each query in the engine's query model, asks the session what it can
 * push down (isQuerySupported, isNativeCompatible, bindOne, bindWithFilter, buildSortOrder,
 * setRowRange), opens the cursor and prints the rows it reads column by column. Meant for
 * stubs/query-data.json (database crm).
 */
package stubs.engine;

import java.io.PrintStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import com.ellefen.cloud.adapter.ErrorFactory;
import com.ellefen.cloud.adapter.Row;
import com.ellefen.cloud.adapter.metadata.FieldReference;
import com.ellefen.cloud.adapter.metadata.TableInfo;
import com.ellefen.cloud.adapter.mongodb.CollectionInfo;
import com.ellefen.cloud.adapter.mongodb.MongoDbSession;
import com.ellefen.cloud.adapter.mongodb.SchemaInfo;
import com.ellefen.cloud.adapter.query.AndExpression;
import com.ellefen.cloud.adapter.query.ColumnValue;
import com.ellefen.cloud.adapter.query.ComparisonPredicate;
import com.ellefen.cloud.adapter.query.Expression;
import com.ellefen.cloud.adapter.query.FunctionCall;
import com.ellefen.cloud.adapter.query.InPredicate;
import com.ellefen.cloud.adapter.query.LiteralExpression;
import com.ellefen.cloud.adapter.query.NullPredicate;
import com.ellefen.cloud.adapter.query.OrExpression;
import com.ellefen.cloud.adapter.query.Query;
import com.ellefen.cloud.adapter.query.ReferenceQuery;
import com.ellefen.cloud.adapter.query.SelectQuery;
import com.ellefen.cloud.adapter.query.Selection;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.cloud.sql.ColumnReferenceNode;
import com.ellefen.cloud.sql.ExpressionNode;
import com.ellefen.cloud.sql.OrderByItem;
import com.ellefen.cloud.sql.lib.OrderByList;
import com.ellefen.cloud.sql.types.SqlTypeInfo;

public class Queries
{
	static final SqlTypeInfo INTEGER = new SqlTypeInfo(Types.INTEGER, false);

	public static void run(MongoDbSession session, PrintStream out) throws AdapterException
	{
		SchemaInfo db = database(session, session.getLoginDatabase());
		TableInfo customers = table(db, "CUSTOMERS");
		TableInfo orders = table(db, "CUSTOMERS_ORDERS");

		out.println("SELECT _ID, NAME, CITY, AGE FROM CUSTOMERS WHERE (CITY = 'Oslo' OR AGE > 40)"
			+ " AND NAME IN ('Ada', 'Bo', 'Cy', 'Ed') AND AGE <> 29");
		Expression where = new AndExpression(
			new OrExpression(compare(21, customers, "CITY", "Oslo"), compare(23, customers, "AGE", 40)),
			new InPredicate(value(customers, "NAME"), text("Ada"), text("Bo"), text("Cy"), text("Ed")),
			compare(26, customers, "AGE", 29));
		SelectQuery q = select(customers, "_ID", "NAME", "CITY", "AGE");
		out.println("  bindOne: " + session.bindOne(q, where));
		print(session, q, out);

		out.println("... AND VIP IS NULL");
		q = select(customers, "_ID", "NAME", "CITY", "AGE");
		out.println("  bindOne: " + session.bindOne(q, new AndExpression(where, new NullPredicate()))
			+ " (not pushed down: the engine filters the rows itself)");

		out.println("SELECT NAME, AGE FROM CUSTOMERS ORDER BY AGE DESC OFFSET 1 ROWS FETCH NEXT 3 ROWS ONLY");
		q = select(customers, "NAME", "AGE");
		out.println("  buildSortOrder: " + session.buildSortOrder(q, orderBy(customers, "AGE", true)));
		session.setRowRange(q, 2, 3);
		print(session, q, out);

		groupBy(session, customers, out);

		out.println("SELECT CUSTOMERS_ID, ORDERS_GENERATED_ID, ITEM, QTY, PRICE FROM CUSTOMERS_ORDERS");
		print(session, select(orders, "CUSTOMERS_ID", "ORDERS_GENERATED_ID", "ITEM", "QTY", "PRICE"), out);

		out.println("SELECT NAME, ITEM, QTY FROM CUSTOMERS, with CUSTOMERS_ORDERS nested: each customer's orders");
		q = select(customers, Collections.<Query>singletonList(select(orders, "ITEM", "QTY")), "NAME");
		out.println("  isQuerySupported: " + session.isQuerySupported(q));
		Row row = session.openCursor(q, 0, false);
		while (row.next())
		{
			Row child = row.getChild(0);
			child.reset();
			List<String> items = new ArrayList<String>();
			while (child.next())
			{
				items.add(child.getObject(column(orders, "ITEM")) + " x" + child.getObject(column(orders, "QTY")));
			}
			out.println("  " + row.getObject(column(customers, "NAME")) + ": " + items);
		}
		row.reset();

		out.println("SELECT ORDERS FROM CUSTOMERS_ORDERS");
		out.println("  isQuerySupported: " + session.isQuerySupported(select(orders, "ORDERS"))
			+ " (the array a child table unwinds is not one of its values)");
	}

	/** The GROUP BY with a HAVING on a sum, its groups sorted, pushed down as one aggregation. */
	public static void groupBy(MongoDbSession session, TableInfo customers, PrintStream out) throws AdapterException
	{
		out.println("SELECT CITY, COUNT(*) N, SUM(AGE) TOTAL, MIN(AGE) YOUNGEST, MAX(AGE) OLDEST, AVG(AGE) MEAN"
			+ " FROM CUSTOMERS GROUP BY CITY HAVING SUM(AGE) > 60 ORDER BY CITY");
		SelectQuery q = select(customers, "CITY");
		FunctionCall total = aggregate(72, customers, "AGE", "TOTAL");
		FunctionCall[] aggregates = { new FunctionCall(71, null, "N", INTEGER, false), total,
			aggregate(73, customers, "AGE", "YOUNGEST"), aggregate(74, customers, "AGE", "OLDEST"),
			aggregate(75, customers, "AGE", "MEAN") };
		Expression[] selectList = { value(customers, "CITY"), aggregates[0], aggregates[1], aggregates[2], aggregates[3],
			aggregates[4] };
		Expression having = new ComparisonPredicate(23, total, new LiteralExpression(60, INTEGER));
		out.println("  bindWithFilter: " + session.bindWithFilter(q, selectList, having));
		out.println("  buildSortOrder: " + session.buildSortOrder(q, orderBy(customers, "CITY", false)));
		print(session, q, out, aggregates);
	}

	/** The tables of a database, as discovered by the session and normalized. */
	public static SchemaInfo database(MongoDbSession session, String name) throws AdapterException
	{
		for (Schema schema : session.getSchemas())
		{
			if (schema.getNativeName().equals(name))
			{
				schema.attach(session, -1);
				schema.normalize(session);
				SchemaInfo db = new SchemaInfo(null);
				db.setSchemaDef(schema);
				return db;
			}
		}
		throw new IllegalArgumentException("no database " + name);
	}

	/** The engine's table of the native table with the given mapped name. */
	public static TableInfo table(SchemaInfo db, String name)
	{
		for (int i = 0; i < db.getTableCount(); i++)
		{
			CollectionInfo table = db.getTable(i);
			if (table.getDefinition().getMappedName().equals(name))
			{
				FieldReference[] columns = new FieldReference[table.getColumnCount()];
				for (int j = 0; j < columns.length; j++)
				{
					columns[j] = new FieldReference(table.getColumn(j));
				}
				return new TableInfo(name, table, columns, null);
			}
		}
		throw new IllegalArgumentException("no table " + name);
	}

	public static int column(TableInfo table, String name)
	{
		for (int i = 0; i < table.getColumnCount(); i++)
		{
			if (((CollectionInfo) table.getNativeTable()).getColumn(i).getName().equals(name))
			{
				return i;
			}
		}
		throw new IllegalArgumentException("no column " + name);
	}

	public static SelectQuery select(TableInfo table, String... columns)
	{
		return select(table, Collections.<Query>emptyList(), columns);
	}

	/** A query selecting the columns, whose filter (if any) refers to the selected columns. */
	public static SelectQuery select(TableInfo table, List<Query> nested, String... columns)
	{
		boolean[] selected = new boolean[table.getColumnCount()];
		List<FieldReference> references = new ArrayList<FieldReference>();
		for (String name : columns)
		{
			selected[column(table, name)] = true;
			references.add(table.getColumn(column(table, name)));
		}
		return new SelectQuery(table, new Selection(selected), null, nested, Collections.<ReferenceQuery>emptyList(),
			references, new ErrorFactory(Logger.getLogger("engine")));
	}

	public static ColumnValue value(TableInfo table, String column)
	{
		return new ColumnValue(table.getColumn(column(table, column)).getNativeColumn());
	}

	public static LiteralExpression text(String text)
	{
		return new LiteralExpression(text, SqlTypeInfo.VARCHAR);
	}

	public static ComparisonPredicate compare(int operator, TableInfo table, String column, Object literal)
	{
		return new ComparisonPredicate(operator, value(table, column),
			(literal instanceof String) ? text((String) literal) : new LiteralExpression(literal, INTEGER));
	}

	static FunctionCall aggregate(int function, TableInfo table, String column, String alias)
	{
		return new FunctionCall(function, value(table, column), alias, SqlTypeInfo.DOUBLE, false);
	}

	public static OrderByList orderBy(TableInfo table, String column, boolean descending)
	{
		return new OrderByList(new OrderByItem(new ExpressionNode[] { new ColumnReferenceNode(column(table, column)) },
			descending));
	}

	/** Opens the cursor and prints each row: the selected columns, then the aggregates. */
	static void print(MongoDbSession session, Query q, PrintStream out, FunctionCall... aggregates) throws AdapterException
	{
		out.println("  isQuerySupported: " + session.isQuerySupported(q) + ", isNativeCompatible: "
			+ session.isNativeCompatible(q));
		boolean[] selected = q.getSelection().getSelected();
		Row row = session.openCursor(q, 0, false);
		while (row.next())
		{
			StringBuilder line = new StringBuilder(" ");
			for (int i = 0; i < selected.length; i++)
			{
				if (selected[i])
				{
					line.append(' ').append(((CollectionInfo) q.getTableInfo().getNativeTable()).getColumn(i).getName())
						.append('=').append(row.getObject(i));
				}
			}
			for (FunctionCall aggregate : aggregates)
			{
				line.append(' ').append(aggregate.getAlias()).append('=').append(row.getObject(aggregate));
			}
			out.println(line);
		}
		row.reset();
	}
}
