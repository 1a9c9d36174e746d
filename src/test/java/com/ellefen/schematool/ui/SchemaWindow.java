package com.ellefen.schematool.ui;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import com.ellefen.cloud.adapter.schematool.SchemaObject;
import com.ellefen.schematool.SwingLookup;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongodb.MongoStandIn;

/** A schema window on the MongoDB stand-in, as a view of SchemaCreator builds it, and ways to work it. */
class SchemaWindow
{
	static final String DATA = "{ shop: { customers: ["
		+ " { _id: 1, name: 'Ada', address: { city: 'Oslo', zip: '0150' }, orders: [ { item: 'pen', lines: [ { sku: 'a', qty: 1 } ] } ] },"
		+ " { _id: 2, name: 'Bo', address: { city: 'Bergen' }, orders: [ { item: 'ink', lines: [ { sku: 'b', qty: 2 }, { sku: 'c', qty: 3 } ] } ] } ],"
		+ " products: [ { _id: 1, sku: 'pen', price: 1.5 }, { _id: 2, sku: 'ink', price: 'n/a' } ] } }";

	final MongoServer server;
	final SchemaToolFrame frame;

	/** mode as SchemaLoadWorker takes it: 1 Custom, 2 Flattened, 3 Normalized to limit levels (-1 all). */
	SchemaWindow(Path dir, int mode, int limit) throws Exception
	{
		Path data = dir.resolve("data.json");
		Files.write(data, DATA.getBytes(StandardCharsets.UTF_8));
		server = MongoStandIn.start(0, data.toString());
		int port = server.getLocalAddress().getPort();
		String path = dir.resolve("def").toString();
		frame = new SchemaToolFrame(path, new ToolFrame());
		if (mode == 1)
			frame.connectCustom("127.0.0.1", port, "", "USER", "", "", new JProgressBar());
		else if (mode == 2)
			frame.connectFlattened("127.0.0.1", port, "", "USER", "", "", new JProgressBar());
		else
			frame.connectNormalized("127.0.0.1", port, "", "USER", "", "", limit, new JProgressBar());
		onEdt(() -> frame.setVisible(true));
	}

	void close()
	{
		frame.dispose();
		server.shutdownNow();
	}

	static void onEdt(Runnable r) throws Exception
	{
		if (EventQueue.isDispatchThread())
			r.run();
		else
			EventQueue.invokeAndWait(r);
	}

	/** Selects the tree node reached by these names (mapped names as shown) below the root. */
	DefaultMutableTreeNode select(String... names) throws Exception
	{
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) SchemaToolFrame.objectTree.getModel().getRoot();
		for (String name : names)
		{
			DefaultMutableTreeNode found = null;
			for (int i = 0; i < node.getChildCount(); i++)
			{
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
				if (((SchemaObject) child.getUserObject()).getMappedName().equals(name))
					found = child;
			}
			if (found == null)
				return null;
			node = found;
		}
		TreePath path = new TreePath(node.getPath());
		onEdt(() -> SchemaToolFrame.objectTree.setSelectionPath(path));
		return node;
	}

	String tree()
	{
		return SwingLookup.treeText(SchemaToolFrame.objectTree);
	}

	/** The column grid (Mapped Name, Source Name, SQL Type, VARCHAR Size, Ordinal Position). */
	JTable grid()
	{
		for (JTable table : SwingLookup.find(frame.getContentPane(), JTable.class))
			if (table.getColumnCount() == 5 && "Source Name".equals(table.getColumnName(1)))
				return table;
		return null;
	}

	AbstractButton toolButton(String tooltip)
	{
		for (AbstractButton b : SwingLookup.find(frame.getContentPane(), AbstractButton.class))
			if (tooltip.equals(b.getToolTipText()))
				return b;
		return null;
	}

	/** Runs on the event thread without waiting for a modal dialog it opens to close. */
	static void later(Runnable r) throws Exception
	{
		EventQueue.invokeLater(r);
		EventQueue.invokeAndWait(() -> { });
	}

	/** The buttons answer mouse clicks, as a user gives them. */
	void click(Component c) throws Exception
	{
		later(() -> {
			MouseEvent click = new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1);
			for (MouseListener l : c.getMouseListeners())
				l.mouseClicked(click);
		});
	}

	/** The rows of the detail grid whose first header is this, as "a|b|c" lines. */
	String grid(String firstHeader) throws Exception
	{
		StringBuilder text = new StringBuilder();
		onEdt(() -> {
			for (JTable table : SwingLookup.find(frame.getContentPane(), JTable.class))
				if (table.getColumnCount() > 0 && firstHeader.equals(table.getColumnName(0)))
					for (int r = 0; r < table.getRowCount(); r++)
					{
						for (int c = 0; c < table.getColumnCount(); c++)
							text.append(c == 0 ? "" : "|").append(table.getValueAt(r, c));
						text.append('\n');
					}
		});
		return text.toString();
	}

	int row(String mappedName)
	{
		JTable grid = grid();
		for (int r = 0; r < grid.getRowCount(); r++)
			if (mappedName.equals(grid.getValueAt(r, 0)))
				return r;
		return -1;
	}

	boolean menuEnabled(String item) throws Exception
	{
		onEdt(() -> {
			MouseEvent press = new MouseEvent(SchemaToolFrame.objectTree, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3);
			for (MouseListener l : SchemaToolFrame.objectTree.getMouseListeners())
				l.mousePressed(press);
		});
		for (Component c : SchemaToolFrame.renameItem.getParent().getComponents())
			if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText()))
				return c.isEnabled();
		throw new IllegalStateException("no menu item " + item);
	}

	/** Clicks the check box of the node reached by these names in a check tree. */
	static void check(JTree tree, String... names) throws Exception
	{
		onEdt(() -> {
			// The extract dialog's tree is rooted at a node of the discovery tree, so the path is
			// built from its own root.
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getModel().getRoot();
			TreePath path = new TreePath(node);
			for (String name : names)
				for (int i = 0; i < node.getChildCount(); i++)
					if (((SchemaObject) ((DefaultMutableTreeNode) node.getChildAt(i)).getUserObject()).getNativeName().equals(name))
					{
						node = (DefaultMutableTreeNode) node.getChildAt(i);
						path = path.pathByAddingChild(node);
						break;
					}
			tree.expandPath(path.getParentPath());
			java.awt.Rectangle box = tree.getPathBounds(path);
			MouseEvent click = new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, box.x + 2, box.y + 2, 1, false, MouseEvent.BUTTON1);
			for (MouseListener l : tree.getMouseListeners())
				l.mouseClicked(click);
		});
	}

	/** Opens the tree's popup menu on the selected node and picks an item. */
	void popup(String item) throws Exception
	{
		if (!menuEnabled(item))
			throw new IllegalStateException(item + " is disabled");
		for (Component c : SchemaToolFrame.renameItem.getParent().getComponents())
			if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText()))
				SwingUtilities.invokeLater(((JMenuItem) c)::doClick);
	}

	/** Waits for a dialog (JOptionPane or tool window) with this title and works it. */
	static void answer(String title, Consumer<Window> action) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			for (Window w : Window.getWindows())
				if (w.isShowing() && (w instanceof JDialog && title.equals(((JDialog) w).getTitle())
					|| w instanceof java.awt.Frame && title.equals(((java.awt.Frame) w).getTitle())))
				{
					onEdt(() -> action.accept(w));
					// The code that opened the dialog goes on once it is closed.
					onEdt(() -> { });
					return;
				}
			Thread.sleep(50);
		}
		throw new IllegalStateException("no window " + title);
	}

	/** Types into the input dialog with this title and presses OK. */
	static void typeInto(String title, String text) throws Exception
	{
		answer(title, w -> {
			SwingLookup.find((JDialog) w, JTextField.class).get(0).setText(text);
			SwingLookup.button((JDialog) w, UIManagerText.OK).doClick();
		});
	}

	static class UIManagerText
	{
		static final String OK = javax.swing.UIManager.getString("OptionPane.okButtonText");
	}

	static void ok(String title) throws Exception
	{
		answer(title, w -> SwingLookup.button((JDialog) w, UIManagerText.OK).doClick());
	}

	boolean unsaved()
	{
		return toolButton("Save").isEnabled();
	}
}
