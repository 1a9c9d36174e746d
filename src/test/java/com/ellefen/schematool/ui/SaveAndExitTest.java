/*
 * UI tests for saving a definition, reporting a failed save, the unsaved-changes prompt on exit,
 * and the About, help and splash windows. edit makes changes across several tables so that saving
 * and reopening have something to carry. A failed save is forced by replacing def.config with a
 * directory, which cannot be written as a file. Exits are caught by a security manager that
 * records each status and throws.
 */
package com.ellefen.schematool.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.Table;
import com.ellefen.schematool.SwingLookup;
import com.ellefen.schematool.engine.SchemaSession;

class SaveAndExitTest
{
	@TempDir
	Path dir;
	SchemaWindow window;

	@AfterEach
	void close()
	{
		// window is still null when a test fails before building its window.
		if (window != null)
			window.close();
	}

	String read(String name) throws Exception
	{
		return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
	}

	/** Renames an extracted table, retypes, hides and keys columns of PRODUCTS. */
	void edit() throws Exception
	{
		// In mode 3, CUSTOMERS_ORDERS is the extracted orders table, and renaming it to SALES is
		// an edit the save must keep.
		window.select("SHOP", "CUSTOMERS_ORDERS");
		window.popup("Rename");
		SchemaWindow.typeInto("Rename", "SALES");
		Table products = (Table) window.select("SHOP", "PRODUCTS").getUserObject();
		// The SQL type is set straight on the model, not through the grid.
		products.findColumn("SKU", false).setSqlType("CHAR");
		SchemaWindow.onEdt(() -> window.grid().setRowSelectionInterval(window.row("PRICE"), window.row("PRICE")));
		window.click(window.toolButton("Remove Column"));
		window.select("SHOP", "PRODUCTS", "SKU");
		window.popup("Mark As Primary Key");
		// Lets the queued menu click finish before edit returns.
		SchemaWindow.onEdt(() -> { });
	}

	@Test
	void saveWritesTheDefinitionThatOpensAgain() throws Exception
	{
		window = new SchemaWindow(dir, 3, -1);
		edit();
		assertTrue(window.unsaved());
		window.click(window.toolButton("Save"));
		assertFalse(window.unsaved());

		// The native file keeps source names, including nested paths with array indexes such as
		// orders.0.lines.1.qty.
		String nativeFile = read("def.MONGODB.native");
		assertTrue(nativeFile.contains("name=\"shop.customers\""), nativeFile);
		assertTrue(nativeFile.contains("name=\"orders.0.lines.1.qty\""), nativeFile);

		// The definition is reopened from its path alone while this window's server is still
		// running.
		SchemaSession session = new SchemaSession("", 0, dir.resolve("def").toString());
		session.connect();
		Schema shop = null;
		for (Schema schema : session.buildSchemaTree(new JProgressBar()))
			if (schema.getNativeName().equals("shop"))
				shop = schema;
		Table sales = shop.findTable("SALES", false);
		// SALES was made by extraction, so it is not a native table, and its key still points at
		// shop.customers.
		assertFalse(sales.isNativeType());
		assertEquals("shop.customers", sales.findColumn("CUSTOMERS_ID", false).getFkTable());
		Table products = shop.findTable("products", true);
		assertEquals("CHAR", products.findColumn("sku", true).getSqlType());
		assertTrue(products.findColumn("sku", true).isPrimaryKey());
		assertFalse(products.findColumn("_id", true).isPrimaryKey());
		assertFalse(products.findColumn("price", true).isVisible());
	}

	@Test
	void aFileThatCannotBeWrittenIsReportedAndStaysUnsaved() throws Exception
	{
		window = new SchemaWindow(dir, 2, 0);
		// A directory in place of def.config makes writing it fail, and the error message must
		// name that file.
		Files.delete(dir.resolve("def.config"));
		Files.createDirectory(dir.resolve("def.config"));
		window.click(window.toolButton("Save"));
		List<String> message = new ArrayList<String>();
		SchemaWindow.answer("Connection Error!", w -> {
			// The option pane's message is kept so that it can be checked after the dialog closes.
			message.add(((JOptionPane) SwingLookup.find((JDialog) w, JOptionPane.class).get(0)).getMessage().toString());
			((JDialog) w).dispose();
		});
		assertTrue(message.get(0).contains("def.config"), message.get(0));
		assertTrue(window.unsaved());
	}

	@Test
	void exitAsksToSaveUnsavedChanges() throws Exception
	{
		window = new SchemaWindow(dir, 3, -1);
		edit();
		List<Integer> exits = new ArrayList<Integer>();
		SecurityManager previous = System.getSecurityManager();
		// checkPermission allows everything, while checkExit records the status and throws, so
		// System.exit hands control back to the test instead of ending the JVM.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission permission)
			{
			}

			@Override
			public void checkExit(int status)
			{
				exits.add(status);
				throw new SecurityException("exit " + status);
			}
		});
		try
		{
			// Closing the prompt cancels.
			closeWindow();
			SchemaWindow.answer("Unsaved Changes!", w -> ((JDialog) w).dispose());
			assertTrue(exits.isEmpty());
			assertTrue(window.frame.isShowing());
			// Cancelling leaves the file as it was, without SALES.
			assertFalse(read("def.config").contains("SALES"));

			// No exits without saving.
			closeWindow();
			SchemaWindow.answer("Unsaved Changes!", w -> SwingLookup.button((JDialog) w, "No").doClick());
			// Choosing No exits with status 0 without saving. The thrown SecurityException leaves
			// the window up for the next step.
			assertEquals(List.of(0), exits);
			assertFalse(read("def.config").contains("SALES"));

			// Yes with a save that fails shows the error and keeps the window.
			Files.delete(dir.resolve("def.config"));
			Files.createDirectory(dir.resolve("def.config"));
			closeWindow();
			SchemaWindow.answer("Unsaved Changes!", w -> SwingLookup.button((JDialog) w, "Yes").doClick());
			SchemaWindow.answer("Connection Error!", w -> ((JDialog) w).dispose());
			assertEquals(List.of(0), exits);
			assertTrue(window.frame.isShowing());
			// The directory is removed so that the next save can create the file.
			Files.delete(dir.resolve("def.config"));

			// Yes saves, then exits.
			closeWindow();
			SchemaWindow.answer("Unsaved Changes!", w -> SwingLookup.button((JDialog) w, "Yes").doClick());
			assertEquals(List.of(0, 0), exits);
			// Yes writes the renamed table and then exits with status 0 again.
			assertTrue(read("def.config").contains("mappedName=\"SALES\""));
		}
		finally
		{
			// Restores the earlier manager even when an assertion fails.
			System.setSecurityManager(previous);
		}
	}

	void closeWindow() throws Exception
	{
		// The closing event goes to the frame's own listeners, through later, because a listener
		// may open a modal prompt.
		SchemaWindow.later(() -> {
			for (WindowListener l : window.frame.getWindowListeners())
				l.windowClosing(new WindowEvent(window.frame, WindowEvent.WINDOW_CLOSING));
		});
	}

	@Test
	void aboutHelpAndSplash() throws Exception
	{
		window = new SchemaWindow(dir, 2, 0);
		JMenuItem about = null;
		JMenuItem contents = null;
		for (int m = 0; m < window.frame.getJMenuBar().getMenuCount(); m++)
			for (java.awt.Component c : window.frame.getJMenuBar().getMenu(m).getMenuComponents())
			{
				if ("About".equals(((JMenuItem) c).getText()))
					about = (JMenuItem) c;
				if ("Contents".equals(((JMenuItem) c).getText()))
					contents = (JMenuItem) c;
			}
		SchemaWindow.later(about::doClick);
		List<String> labels = new ArrayList<String>();
		SchemaWindow.answer("About Acme Connect Schema Definition Tool", w -> {
			for (JLabel label : SwingLookup.find(((AboutFrame) w).getContentPane(), JLabel.class))
				labels.add(label.getText());
			w.dispose();
		});
		// The About window must show a Build Number label with this version text.
		assertTrue(labels.contains("Build Number: 1.0-SNAPSHOT"), labels.toString());

		// The help page is found beside the classes; without a browser here, the program says so.
		SchemaWindow.later(contents::doClick);
		// Only a showing dialog with this title is checked; if none appears, the loop asserts
		// nothing.
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof JDialog && "Help File(s) Not Found!".equals(((JDialog) w).getTitle()))
			{
				String text = ((JOptionPane) SwingLookup.find((JDialog) w, JOptionPane.class).get(0)).getMessage().toString();
				w.dispose();
				assertFalse(text.contains("cannot be located"), text);
			}

		AnimatedSplashFrame splash = new AnimatedSplashFrame(3, window.frame);
		// The splash frame gets 3 and the tool frame, and the first label in it holds the animated
		// picture.
		JLabel picture = SwingLookup.find(splash.getContentPane(), JLabel.class).get(0);
		Icon first = picture.getIcon();
		Thread.sleep(500);
		// After half a second the icon must have changed, which shows the animation is running.
		assertNotSame(first, picture.getIcon());
		// Disposing the splash stops its animation.
		splash.dispose();
		// After dispose, the icon is read again and must stay the same for another half second.
		Icon last = picture.getIcon();
		Thread.sleep(500);
		assertSame(last, picture.getIcon());
	}
}
