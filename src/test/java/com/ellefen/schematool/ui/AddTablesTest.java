/*
 * UI tests for mapping collections through the Add Table(s) dialog and for turning arrays into
 * tables, each on a SchemaWindow built in a given mode over a temporary directory. The window's
 * tree is compared as text, where nested parentheses show each node with its children. Check trees
 * are clicked by native name, and the main tree is selected by mapped name.
 */
package com.ellefen.schematool.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.swing.JTree;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.adapter.schematool.Table;
import com.ellefen.schematool.SwingLookup;

class AddTablesTest
{
	@TempDir
	Path dir;
	SchemaWindow window;

	@AfterEach
	void close()
	{
		window.close();
	}

	/**
	 * The window handed over by answer is an AddTablesDialog, and the first JTree in it is the
	 * check tree.
	 */
	static JTree checkTree(java.awt.Window dialog)
	{
		return SwingLookup.find(((AddTablesDialog) dialog).getContentPane(), JTree.class).get(0);
	}

	@Test
	void addTablesMapsTheCheckedCollectionsAndFields() throws Exception
	{
		window = new SchemaWindow(dir, 1, 0);
		// In Custom mode nothing is mapped at first, so SHOP is absent from the tree.
		assertFalse(window.tree().contains("(SHOP"), window.tree());
		window.click(window.toolButton("Add Table(s)"));
		// The first window with this title is answered with no action, and the second is where the
		// collections are checked.
		SchemaWindow.answer("Add Table(s)", d -> { });
		SchemaWindow.answer("Add Table(s)", d -> {
			try
			{
				// Checking a collection maps all of its fields, while checking one field of
				// customers maps only NAME, as the expected tree shows.
				SchemaWindow.check(checkTree(d), "shop", "products");
				SchemaWindow.check(checkTree(d), "shop", "customers", "name");
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
			SwingLookup.button(((AddTablesDialog) d).getContentPane(), "OK").doClick();
		});
		String tree = window.tree();
		assertTrue(tree.contains("(SHOP(CUSTOMERS(NAME))(PRODUCTS(_ID)(PRICE)(SKU)))"), tree);
	}

	@Test
	void extractMakesATableOfTheArrayElements() throws Exception
	{
		// Flattened mode keeps arrays as columns of CUSTOMERS, so orders is there to be extracted
		// into its own table.
		window = new SchemaWindow(dir, 2, 0);
		window.select("SHOP", "CUSTOMERS");
		window.popup("Extract New Table (Flat)");
		SchemaWindow.answer("Extract New Table (Flat)", d -> {
			try
			{
				SchemaWindow.check(checkTree(d), "orders");
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
			SwingLookup.button(((AddTablesDialog) d).getContentPane(), "OK").doClick();
		});
		Table orders = (Table) window.select("SHOP", "CUSTOMERS_ORDERS").getUserObject();
		Column key = orders.findColumn("CUSTOMERS_ID", false);
		// The new table's key points back at the parent by native schema.collection name and _id.
		// Its two rows come from the one order of each of the two customers.
		assertEquals("shop.customers", key.getFkTable());
		assertEquals("_id", key.getFkColumn());
		assertEquals(2, orders.getRowCount());
		assertTrue(window.tree().contains("(CUSTOMERS_ORDERS(CUSTOMERS_ID)"), window.tree());
	}

	@Test
	void normalizedViewExtractsArraysToTheDepth() throws Exception
	{
		// Limit -1 normalizes every level, so lines inside orders also becomes a table, keyed on
		// CUSTOMERS_ORDERS_ID.
		window = new SchemaWindow(dir, 3, -1);
		String full = window.tree();
		assertTrue(full.contains("(CUSTOMERS(_ID)(NAME))(CUSTOMERS_ORDERS(CUSTOMERS_ID)(ORDERS_GENERATED_ID)(ITEM))"
			+ "(CUSTOMERS_ORDERS_LINES(CUSTOMERS_ORDERS_ID)(LINES_GENERATED_ID)(QTY)(SKU))(CUSTOMERS_ADDRESS(CUSTOMERS_ID)(CITY)(ZIP))"), full);
		// The first window is closed here because @AfterEach closes only the window left in the
		// field.
		window.close();
		// One level: the array of documents becomes a table, the array inside it stays columns.
		window = new SchemaWindow(dir, 3, 1);
		String one = window.tree();
		assertTrue(one.contains("(CUSTOMERS_ORDERS(CUSTOMERS_ID)(ORDERS_GENERATED_ID)(LINES)(LINES_1)(LINES_1_QTY)"), one);
		assertFalse(one.contains("CUSTOMERS_ORDERS_LINES"), one);
	}
}
