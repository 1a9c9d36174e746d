package com.ellefen.schematool.ui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.Table;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.schematool.engine.SchemaSession;

/**
 * Check-box view of the discovery tree. "Add Table(s)" makes the checked native tables, with
 * their checked columns, visible in the schema tree. "Extract New Table (Flat)" shows one table's
 * fields and builds new tables from the checked fields of its object and array fields, keyed to
 * the table's row id.
 */
@SuppressWarnings("serial")
public class AddTablesDialog extends ToolFrame {
	private SchemaToolFrame toolFrame;
	private SchemaSession engine;
	private JTree tree;
	private TreeCheckToggleListener checkListener;
	private Schema targetSchema;
	private Table sourceTable;

	public AddTablesDialog(JTree discoveryTree, SchemaToolFrame toolFrame, List<Schema> allSchemas, SchemaSession engine, JComboBox<?> sqlTypeCombo) {
		this.toolFrame = toolFrame;
		this.engine = engine;
		open("Add Table(s)", "Check the tables to add to the schema:", discoveryTree, false);
	}

	public AddTablesDialog(JTree discoveryTree, SchemaToolFrame toolFrame, List<Schema> allSchemas, SchemaSession engine, Schema targetSchema, Table sourceTable, JComboBox<?> sqlTypeCombo) {
		this.toolFrame = toolFrame;
		this.engine = engine;
		this.targetSchema = targetSchema;
		this.sourceTable = sourceTable;
		// The discovery node of the native table with the source table's native name becomes the
		// root of a tree of its own.
		DefaultMutableTreeNode tableNode = null;
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) discoveryTree.getModel().getRoot();
		for (int i = 0; i < root.getChildCount(); i++) {
			DefaultMutableTreeNode schemaNode = (DefaultMutableTreeNode) root.getChildAt(i);
			if (!((Schema) schemaNode.getUserObject()).getNativeName().equals(targetSchema.getNativeName())) continue;
			for (int j = 0; j < schemaNode.getChildCount(); j++) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) schemaNode.getChildAt(j);
				if (((Table) node.getUserObject()).getNativeName().equals(sourceTable.getNativeName())) tableNode = node;
			}
		}
		if (null == tableNode) {
			showMessage(toolFrame, "Extract New Table (Flat)", "The native table " + sourceTable.getNativeName() + " was not found.", null);
			return;
		}
		open("Extract New Table (Flat)", "Check the fields to extract into a new table:", new JTree(new DefaultTreeModel(tableNode)), true);
	}

	private final void open(String title, String text, JTree checkTree, boolean rowHeader) {
		tree = checkTree;
		setIconImage(Toolkit.getDefaultToolkit().getImage(AddTablesDialog.class.getResource("/images/form.png")));
		setTitle(title);
		setResizable(false);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 400, 520);
		JPanel contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPanel);
		contentPanel.setLayout(null);

		JLabel label = new JLabel(text);
		label.setBounds(10, 11, 374, 14);
		contentPanel.add(label);

		JScrollPane scrollPane = new JScrollPane(tree);
		scrollPane.setBounds(10, 36, 374, 400);
		contentPanel.add(scrollPane);
		checkListener = new TreeCheckToggleListener(tree, rowHeader);
		tree.expandRow(0);

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					if (null == sourceTable) addTables();
					else if (!extractTables()) return;
				} catch (AdapterException ex) {
					showMessage(AddTablesDialog.this, getTitle(), "The program has encountered an error: ", ex.getMessage());
					return;
				}
				dispose();
			}
		});
		okButton.setBounds(295, 450, 89, 23);
		contentPanel.add(okButton);

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		cancelButton.setBounds(196, 450, 89, 23);
		contentPanel.add(cancelButton);

		positionRelativeTo(toolFrame);
		setVisible(true);
	}

	/**
	 * The discovery tree is shared by every Add Table(s) dialog, so this dialog's check listener
	 * leaves it on close.
	 */
	@Override
	public void dispose() {
		tree.removeMouseListener(checkListener);
		super.dispose();
	}

	/**
	 * Tables are matched to the schema tree's tables by native name. A checked or partly checked
	 * table becomes visible, with every checked column at any depth.
	 */
	private final void addTables() throws AdapterException {
		CheckTreeSelectionModel checks = checkListener.getSelectionModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		for (int i = 0; i < root.getChildCount(); i++) {
			DefaultMutableTreeNode schemaNode = (DefaultMutableTreeNode) root.getChildAt(i);
			Schema schema = (Schema) schemaNode.getUserObject();
			for (int j = 0; j < schemaNode.getChildCount(); j++) {
				DefaultMutableTreeNode tableNode = (DefaultMutableTreeNode) schemaNode.getChildAt(j);
				TreePath path = new TreePath(tableNode.getPath());
				if (!checks.isSelected(path, true) && !checks.isPartiallySelected(path)) continue;
				Table table = toolFrame.findTable(schema, (Table) tableNode.getUserObject());
				if (null == table) continue;
				toolFrame.showSchema(schema);
				table.setVisible(true);
				for (Enumeration<?> nodes = tableNode.depthFirstEnumeration(); nodes.hasMoreElements();) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
					if (node == tableNode || !checks.isSelected(new TreePath(node.getPath()), true)) continue;
					Column column = table.findColumn(((Column) node.getUserObject()).getNativeName(), true);
					if (null != column) column.setVisible(true);
				}
			}
		}
		toolFrame.reloadSchemas();
	}

	/**
	 * Each top-level field with checked or partly checked children gives its new table(s), built
	 * from those children only. The depth limit of 1 flattens deeper fields into the same table.
	 * Nothing is added if a new table's name is already taken in the schema.
	 */
	private final boolean extractTables() throws AdapterException {
		CheckTreeSelectionModel checks = checkListener.getSelectionModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		TreePath rootPath = new TreePath(root);
		ArrayList<Table> newTables = new ArrayList<Table>();
		for (int i = 0; i < root.getChildCount(); i++) {
			DefaultMutableTreeNode fieldNode = (DefaultMutableTreeNode) root.getChildAt(i);
			TreePath fieldPath = rootPath.pathByAddingChild(fieldNode);
			List<Column> children = new ArrayList<Column>();
			for (int j = 0; j < fieldNode.getChildCount(); j++) {
				DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) fieldNode.getChildAt(j);
				TreePath childPath = fieldPath.pathByAddingChild(childNode);
				if (checks.isSelected(childPath, true) || checks.isPartiallySelected(childPath)) children.add((Column) childNode.getUserObject());
			}
			if (children.isEmpty()) continue;
			newTables.addAll(((Column) fieldNode.getUserObject()).resolveTables(engine.getAdapter(), targetSchema, sourceTable, children, 1));
		}
		if (newTables.isEmpty()) {
			showMessage(this, getTitle(), "Please check the fields of an object or array field to extract.", null);
			return false;
		}
		for (Table table : newTables) {
			if (null != targetSchema.findTable(table.getMappedName(), false)) {
				showMessage(this, getTitle(), "A table named " + table.getMappedName() + " already exists in this schema.", null);
				return false;
			}
		}
		for (Table table : newTables) {
			targetSchema.addTable(table);
		}
		toolFrame.reloadSchemas();
		return true;
	}
}
