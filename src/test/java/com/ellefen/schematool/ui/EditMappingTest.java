/*
 * UI tests for editing a mapping in the schema window. They cover the detail grids shown on
 * selection, renames through the popup menu, the name field and the grid, SQL type and size
 * changes, moving, removing and hiding, marking a primary key, and adding a column. open saves
 * first so that the Save button is disabled, and each edit must enable it again, which unsaved
 * reads. Modes follow SchemaWindow: 2 flattens, and 3 with -1 normalizes every level.
 */
package com.ellefen.schematool.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.nio.file.Path;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.adapter.schematool.Table;
import com.ellefen.schematool.SwingLookup;

class EditMappingTest
{
	@TempDir
	Path dir;
	SchemaWindow window;

	/** A window whose definition is saved, so that the next edit marks it unsaved. */
	SchemaWindow open(int mode, int limit) throws Exception
	{
		// The window is kept in the field so that @AfterEach can close it.
		window = new SchemaWindow(dir, mode, limit);
		window.click(window.toolButton("Save"));
		assertFalse(window.unsaved());
		return window;
	}

	@AfterEach
	void close()
	{
		window.close();
	}

	static Table table(DefaultMutableTreeNode node)
	{
		return (Table) node.getUserObject();
	}

	@Test
	void selectingShowsDetails() throws Exception
	{
		open(2, 0);
		window.select("SHOP");
		// The table grid lists each table of the selected schema with its visibility flag.
		assertEquals("CUSTOMERS|True\nPRODUCTS|True\n", window.grid("Table Name"));
		window.select("SHOP", "PRODUCTS");
		// Each row gives mapped name, source name, SQL type, size and ordinal position. PRICE maps
		// to VARCHAR because one product holds a double and the other a string. The INTEGER key
		// has no size, shown as N/A.
		assertEquals("_ID|_id|INTEGER|N/A|1\nPRICE|price|VARCHAR|8000|2\nSKU|sku|VARCHAR|8000|3\n", window.grid("Mapped Name"));
		// PRICE holds a double in one document and a string in the other.
		window.select("SHOP", "PRODUCTS", "PRICE");
		String buckets = window.grid("Data Type");
		// Each data-type row gives a count and its share, so 1 of the 2 documents is shown as
		// 50.00%.
		assertTrue(buckets.contains("DOUBLE|1 (50.00%)|"), buckets);
		assertTrue(buckets.contains("STRING|1 (50.00%)|"), buckets);
		window.select("SHOP", "CUSTOMERS", "ORDERS");
		assertTrue(window.grid("Data Type").contains("ARRAY|2 (100.00%)|"), window.grid("Data Type"));
		// The test only selects, so the definition is still saved.
		assertFalse(window.unsaved());
	}

	@Test
	void renameCarriesForeignKeysAndRefusesBadNames() throws Exception
	{
		open(3, -1);
		// The key is captured before any rename, so the same object shows whether later renames
		// reach the foreign key.
		Column linesKey = table(window.select("SHOP", "CUSTOMERS_ORDERS_LINES")).findColumn("CUSTOMERS_ORDERS_ID", false);

		// Popup menu: a name with "$" and a sibling's name are refused; then the table, and the
		// foreign key that names it.
		window.select("SHOP", "CUSTOMERS_ORDERS");
		// Each bad name brings up an Invalid Name dialog, which is acknowledged. The table keeps
		// its name, as the foreign key checked next shows.
		for (String bad : new String[] { "A$B", "PRODUCTS" })
		{
			window.popup("Rename");
			SchemaWindow.typeInto("Rename", bad);
			SchemaWindow.ok("Invalid Name");
		}
		assertEquals("shop.CUSTOMERS_ORDERS", linesKey.getFkTable());
		window.popup("Rename");
		SchemaWindow.typeInto("Rename", "SALES");
		assertNotNull(window.select("SHOP", "SALES"));
		assertEquals("shop.SALES", linesKey.getFkTable());
		assertTrue(window.unsaved());

		// Name field: the key column, and the foreign key column that names it.
		window.select("SHOP", "SALES", "ORDERS_GENERATED_ID");
		// The first formatted text field on the frame is the name field of the selected column.
		JFormattedTextField name = SwingLookup.find(window.frame.getContentPane(), JFormattedTextField.class).get(0);
		SchemaWindow.later(() -> {
			name.setText("SALE_ID");
			// The name is committed when Enter is released, so the listeners get a key-release
			// event directly instead of a real keystroke.
			for (KeyListener l : name.getKeyListeners())
				l.keyReleased(new KeyEvent(name, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		});
		// CUSTOMERS_ORDERS_LINES points at this key column, so the rename carries to its foreign
		// key column.
		assertEquals("SALE_ID", linesKey.getFkColumn());

		// Grid: a name with "$" and a name in use are refused.
		window.select("SHOP", "PRODUCTS");
		for (String bad : new String[] { "A$B", "PRICE" })
		{
			// Column 0 holds the mapped name. The edit runs through later because a refused name
			// opens a modal dialog, which ok then closes.
			SchemaWindow.later(() -> window.grid().setValueAt(bad, window.row("SKU"), 0));
			SchemaWindow.ok("Invalid Name");
		}
		SchemaWindow.later(() -> window.grid().setValueAt("CODE", window.row("SKU"), 0));
		assertNotNull(window.select("SHOP", "PRODUCTS", "CODE"));
	}

	@Test
	void gridChangesSqlTypeAndSize() throws Exception
	{
		open(2, 0);
		Column sku = table(window.select("SHOP", "PRODUCTS")).findColumn("SKU", false);
		JTable grid = window.grid();
		SchemaWindow.onEdt(() -> {
			// Column 2 is the SQL type, edited through a combo box.
			grid.editCellAt(window.row("SKU"), 2);
			// Choosing in the combo ends the edit.
			((JComboBox<?>) ((DefaultCellEditor) grid.getCellEditor()).getComponent()).setSelectedItem("CHAR");
		});
		assertEquals("CHAR", sku.getSqlType());
		SchemaWindow.onEdt(() -> {
			// Column 3 is the size, edited through a text field and committed by stopCellEditing.
			grid.editCellAt(window.row("SKU"), 3);
			((JTextField) grid.getEditorComponent()).setText("20");
			grid.getCellEditor().stopCellEditing();
		});
		assertEquals(20, sku.getMappedLength().intValue());
		assertTrue(window.grid("Mapped Name").contains("SKU|sku|CHAR|20|3"), window.grid("Mapped Name"));
		assertTrue(window.unsaved());
	}

	@Test
	void moveRemoveAndHide() throws Exception
	{
		open(3, -1);
		window.select("SHOP", "PRODUCTS");
		SchemaWindow.onEdt(() -> window.grid().setRowSelectionInterval(window.row("SKU"), window.row("SKU")));
		window.click(window.toolButton("Adjust Position (UP)"));
		// replaceAll keeps only each row's first cell, so the check reads the column order and
		// shows that SKU now comes before PRICE.
		assertEquals("_ID|SKU|PRICE|", window.grid("Mapped Name").replaceAll("\\|[^\n]*\n", "|"));
		assertTrue(window.unsaved());

		SchemaWindow.onEdt(() -> window.grid().setRowSelectionInterval(window.row("PRICE"), window.row("PRICE")));
		window.click(window.toolButton("Remove Column"));
		// The removed column leaves the tree but stays in the table, hidden.
		assertNull(window.select("SHOP", "PRODUCTS", "PRICE"));
		assertFalse(table(window.select("SHOP", "PRODUCTS")).findColumn("PRICE", false).isVisible());

		// CUSTOMERS_ORDERS points at CUSTOMERS by its native name, so CUSTOMERS stays.
		window.select("SHOP", "CUSTOMERS");
		window.click(window.toolButton("Remove Object(s)"));
		// Removing CUSTOMERS is refused with an error dialog, which is acknowledged.
		SchemaWindow.ok("Error Removing Object");
		assertNotNull(window.select("SHOP", "CUSTOMERS"));

		Table lines = table(window.select("SHOP", "CUSTOMERS_ORDERS_LINES"));
		window.click(window.toolButton("Remove Object(s)"));
		// This removal is allowed, and it hides the table instead of deleting it.
		assertNull(window.select("SHOP", "CUSTOMERS_ORDERS_LINES"));
		assertFalse(lines.isVisible());
		// The hidden node was the selection, so there is nothing left to remove.
		assertFalse(window.toolButton("Remove Object(s)").isEnabled());
	}

	@Test
	void marksATopLevelColumnAsPrimaryKey() throws Exception
	{
		open(2, 0);
		window.select("SHOP", "CUSTOMERS", "ADDRESS_CITY");
		// ADDRESS_CITY is flattened from a nested field, so the menu item is disabled for it.
		assertFalse(window.menuEnabled("Mark As Primary Key"));
		Table products = table(window.select("SHOP", "PRODUCTS"));
		window.select("SHOP", "PRODUCTS", "SKU");
		window.popup("Mark As Primary Key");
		// An empty event-thread task lets the menu click queued by popup finish before the check.
		SchemaWindow.onEdt(() -> { });
		assertTrue(products.findColumn("SKU", false).isPrimaryKey());
		// Marking SKU takes the key off _ID.
		assertFalse(products.findColumn("_ID", false).isPrimaryKey());
		assertTrue(window.unsaved());
	}

	@Test
	void addsANestedFieldAsAColumn() throws Exception
	{
		open(3, -1);
		window.select("SHOP", "CUSTOMERS");
		window.popup("Add Column");
		SchemaWindow.answer("Add Column to CUSTOMERS", w -> {
			// The field combo is editable: a nested path is typed in.
			SwingLookup.find(((AddColumnDialog) w).getContentPane(), JComboBox.class).get(0).setSelectedItem("address.city");
			for (JTextField field : SwingLookup.find(((AddColumnDialog) w).getContentPane(), JTextField.class))
				if (!(field.getParent() instanceof JComboBox))
					field.setText("TOWN");
			SwingLookup.button(((AddColumnDialog) w).getContentPane(), "Add").doClick();
		});
		Column town = table(window.select("SHOP", "CUSTOMERS")).findColumn("TOWN", false);
		// The column's mapped name is TOWN, while its native name is the typed nested path.
		assertEquals("address.city", town.getNativeName());
		assertTrue(town.isVisible());
		assertNotNull(window.select("SHOP", "CUSTOMERS", "TOWN"));
		assertTrue(window.unsaved());
	}
}
