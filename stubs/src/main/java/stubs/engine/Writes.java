/*
 * EXAMPLE, not part of the product: the SQL engine that loads the adapter is not in this tree.
 * This does the engine's part in running INSERT, UPDATE and DELETE on a connection that is open:
 * it takes the tables of the login database from the session's discovery (normalized, so an
 * embedded document and an array are child tables), binds the SET list and the filter, reads
 * the keys of the rows an UPDATE changes, hands each write to executeUpdate with its rows and
 * prints the count it returns; then it reads the collection back. Meant for
 * stubs/write-data.json (database store).
 */
package stubs.engine;

import static stubs.engine.Queries.column;
import static stubs.engine.Queries.database;
import static stubs.engine.Queries.select;
import static stubs.engine.Queries.table;
import static stubs.engine.Queries.value;

import java.io.PrintStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import com.ellefen.cloud.adapter.Row;
import com.ellefen.cloud.adapter.UpdateStatement;
import com.ellefen.cloud.adapter.metadata.FieldReference;
import com.ellefen.cloud.adapter.metadata.TableInfo;
import com.ellefen.cloud.adapter.mongodb.MongoDbSession;
import com.ellefen.cloud.adapter.mongodb.SchemaInfo;
import com.ellefen.cloud.adapter.query.ComparisonPredicate;
import com.ellefen.cloud.adapter.query.Expression;
import com.ellefen.cloud.adapter.query.LiteralExpression;
import com.ellefen.cloud.adapter.query.SelectQuery;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.cloud.sql.types.SqlTypeInfo;

public class Writes
{
	static final int INSERT = 1, DELETE = 2, UPDATE = 3;

	public static void run(MongoDbSession session, PrintStream out) throws AdapterException
	{
		SchemaInfo db = database(session, session.getLoginDatabase());
		TableInfo orders = table(db, "ORDERS");

		out.println("INSERT INTO ORDERS (_ID, ITEM, QTY, STATUS) VALUES (4, 'cap', 2, 'new'), (5, 'nib', 9, 'new'),"
			+ " (6, 'pad', 1, 'new')");
		out.println("  executeUpdate: " + session.executeUpdate(new UpdateStatement(INSERT, orders,
			columns(orders, "_ID", "ITEM", "QTY", "STATUS"),
			new Object[][] { { 4, "cap", 2, "new" }, { 5, "nib", 9, "new" }, { 6, "pad", 1, "new" } })));

		out.println("UPDATE ORDERS SET STATUS = 'shipped' WHERE QTY > 5");
		SelectQuery q = select(orders, "_ID", "QTY");
		out.println("  bindUpdates: " + session.bindUpdates(q, new Expression[] { value(orders, "STATUS") }));
		boolean filtered = session.bindOne(q, new ComparisonPredicate(23, value(orders, "QTY"),
			new LiteralExpression(5, new SqlTypeInfo(Types.INTEGER, false))));
		out.println("  bindOne: " + filtered);
		// The engine reads the key of every row the filter selects (filtering them itself when the
		// filter was not pushed down) and sets the new value in the document of each key.
		List<Object[]> rows = new ArrayList<Object[]>();
		Row row = session.openCursor(q, 0, false);
		while (row.next())
		{
			if (filtered || ((Number) row.getObject(column(orders, "QTY"))).intValue() > 5)
			{
				rows.add(new Object[] { row.getObject(column(orders, "_ID")), "shipped" });
			}
		}
		row.reset();
		out.println("  executeUpdate: " + session.executeUpdate(new UpdateStatement(UPDATE, orders,
			columns(orders, "_ID", "STATUS"), rows.toArray(new Object[0][]))));

		out.println("DELETE FROM ORDERS WHERE STATUS = 'new'");
		out.println("  executeUpdate: " + session.executeUpdate(new UpdateStatement(DELETE, orders,
			columns(orders, "STATUS"), new Object[][] { { "new" } })));

		out.println("INSERT INTO ORDERS (_ID, SHIP_CITY) VALUES (7, 'Bergen')");
		refused(session, new UpdateStatement(INSERT, orders, columns(orders, "_ID", "SHIP_CITY"),
			new Object[][] { { 7, "Bergen" } }), out);

		out.println("DELETE FROM ORDERS_TAGS WHERE TAGS = 'gift'");
		TableInfo tags = table(db, "ORDERS_TAGS");
		refused(session, new UpdateStatement(DELETE, tags, columns(tags, "TAGS"), new Object[][] { { "gift" } }), out);

		out.println("SELECT _ID, ITEM, QTY, STATUS FROM ORDERS");
		row = session.openCursor(select(orders, "_ID", "ITEM", "QTY", "STATUS"), 0, false);
		while (row.next())
		{
			out.println("  " + row.getObject(column(orders, "_ID")) + " " + row.getObject(column(orders, "ITEM")) + " "
				+ row.getObject(column(orders, "QTY")) + " " + row.getObject(column(orders, "STATUS")));
		}
		row.reset();
	}

	static void refused(MongoDbSession session, UpdateStatement statement, PrintStream out)
	{
		try
		{
			out.println("  executeUpdate: " + session.executeUpdate(statement));
		}
		catch (AdapterException e)
		{
			out.println("  refused: " + e.getMessage());
		}
	}

	/** The columns an INSERT, UPDATE or DELETE names, in the order of its values. */
	public static FieldReference[] columns(TableInfo table, String... names)
	{
		FieldReference[] columns = new FieldReference[names.length];
		for (int i = 0; i < names.length; i++)
		{
			columns[i] = table.getColumn(column(table, names[i]));
		}
		return columns;
	}
}
