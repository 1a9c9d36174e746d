/*
 * Shows newly found tables and columns in a tree, with new names wrapped in HTML that paints a
 * yellow background. Callers build a detached node hierarchy with buildTree, addTableNodes or
 * addPathNodes, then pass its root to setRoot, which installs it and expands every row; the
 * constructor's empty "Databases" model is shown until then. Nodes hold their display strings as
 * user objects, so every match between nodes compares those strings, highlight markup included.
 */
package com.ellefen.schematool.ui;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.html.parser.ParserDelegator;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.Table;

@SuppressWarnings("serial")
public class NewObjectsFrame extends ToolFrame {
	private JPanel contentPanel;
	private JTree tree;

	public NewObjectsFrame() {
		new ParserDelegator();
		setAlwaysOnTop(true);
		setMinimumSize(new Dimension(400, 480));
		setIconImage(Toolkit.getDefaultToolkit().getImage(NewObjectsFrame.class.getResource("/images/form.png")));
		setTitle("New Native Objects");
		setResizable(false);
		setBounds(100, 100, 300, 480);
		contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPanel);
		contentPanel.setLayout(null);

		JLabel lblNewLabel = new JLabel("<html>New native objects have been detected. New items are <html><span style=\"background-color: #FFFF00\">highlighted.</span><br>If you need access to these objects, please manually add them to your schema.</html>");
		lblNewLabel.setFont(UIManager.getFont("Tree.font"));
		lblNewLabel.setBounds(10, 11, 384, 72);
		contentPanel.add(lblNewLabel);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(10, 94, 374, 310);
		contentPanel.add(scrollPane);

		tree = new JTree();
		tree.setFont(UIManager.getFont("Tree.font"));
		scrollPane.setViewportView(tree);

		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Databases");
		DefaultTreeModel treeModel = new DefaultTreeModel(root);
		tree.setModel(treeModel);
		SchemaTreeCellRenderer renderer = new SchemaTreeCellRenderer();
		tree.setCellRenderer(renderer);

		JButton btnNewButton = new JButton("Ok");
		btnNewButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
		btnNewButton.setBounds(321, 418, 63, 23);
		contentPanel.add(btnNewButton);
	}

	protected void close() {
		this.dispose();
	}

	/**
	 * Adds one highlighted node per table under root and one per column under each table, with
	 * deeper columns added through addNode. Exceptions are swallowed, so a failure partway leaves
	 * in place the nodes added up to that point.
	 */
	public void buildTree(Schema newObjects, DefaultMutableTreeNode root) {
		try {
			for (Table tab : newObjects.getTables()) {
				String tName =  highlight(tab.getNativeName());

				DefaultMutableTreeNode table = new DefaultMutableTreeNode(tName);
				root.add(table);
				for (Column col : tab.getColumns()) {
					String cName = highlight(col.getNativeName());

					DefaultMutableTreeNode child = new DefaultMutableTreeNode(cName);
					table.add(child);
					if (col.hasChildren()) {
						for (Column subCol : col.getChildren()) {
							addNode(subCol, child);
						}
					}
				}
			}

		}catch (Exception e) {}
	}

	/**
	 * Builds the node for col, attaches its descendants recursively and then adds the node to
	 * root. getChildren must not return null. Collections.sort sorts that list in place by
	 * Column's compareTo, so the direct children iterated in buildTree keep their given order
	 * while every level below them is sorted.
	 */
	private final void addNode(Column col, DefaultMutableTreeNode root) {
		List<Column> children = col.getChildren();
		String cName = highlight(col.getNativeName());
		DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(cName);
		if (children.isEmpty()) {
			root.add(newNode);
		}else {
			Collections.sort(children);
			for (Column x: children) {
				addNode(x, newNode);
			}
			root.add(newNode);
		}
	}

	/**
	 * Does for one table what buildTree does for its columns, under the given parent; no node is
	 * created for the table itself.
	 */
	public void  addTableNodes(Table table, DefaultMutableTreeNode parent){
		try {
			for (Column childColumn : table.getColumns()) {
				String cName = highlight(childColumn.getNativeName());

				DefaultMutableTreeNode child = new DefaultMutableTreeNode(cName);
				parent.add(child);
				if (childColumn.hasChildren()) {
					for (Column subCol : childColumn.getChildren()) {
						addNode(subCol, child);
					}
				}
			}
		}catch (Exception e) {}
	}
	/**
	 * Hangs startNode under parent, recreating the chain of ancestor nodes between them, or going
	 * down the ones already there. Ancestors whose name matches a column in originalColumns stay
	 * plain; others are highlighted.
	 */
	public void addPathNodes(List<Column> originalColumns, DefaultMutableTreeNode parent, Column startColumn, DefaultMutableTreeNode startNode){

		if (startColumn.getParent() != null){

			// The list is ordered nearest parent first, so the loop below runs from the last index
			// to walk from the topmost ancestor down. For c with parent b and grandparent a,
			// ancestors is [b, a] and the walk goes parent, then a, then b.
			ArrayList<Column> ancestors = getAncestors(startColumn);

			DefaultMutableTreeNode node = parent;

			for (int i = ancestors.size()-1;  i >= 0; i--){
				String nodeName = ancestors.get(i).getNativeName();


				// Set when any original column has the same native name; that ancestor then gets a
				// plain label.
				boolean isDefault = false;
				for (Column def : originalColumns) {
					if (def.getNativeName().equals(nodeName)) {
						isDefault = true;
					}
				}

				String name = "";
				if(isDefault) {
					name = nodeName;
				}
				else {
					name = highlight(nodeName);
				}

				DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(name);
				boolean exists = false;
				for (int x = 0; x < node.getChildCount(); x++){
					DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) node.getChildAt(x);
					// The match is on display strings, so a plain "b" and a highlighted "b" count
					// as different and both end up as siblings.
					if(dmtn.getUserObject().equals(newNode.getUserObject())){
						exists = true;
						newNode = dmtn;
						break;
					}
				}
				if (!exists){
					node.add(newNode);
				}

				// Descend into the found or newly added node so the next, deeper ancestor goes
				// beneath it.
				node = newNode;
			}
			// A new parent listed earlier brought its children along, so they are not added again.
			boolean listed = false;
			for (int x = 0; x < node.getChildCount(); x++){
				if(((DefaultMutableTreeNode) node.getChildAt(x)).getUserObject().equals(startNode.getUserObject())){
					listed = true;
				}
			}
			if (!listed){
				node.add(startNode);
			}
		}else {
			// A column without a parent is added straight under parent, without the duplicate
			// check used above.
			parent.add(startNode);
		}
		// Descendants go under startNode itself, whether it was just added or an equal node was
		// already listed.
		if (startColumn.hasChildren()){
			for (Column subCol : startColumn.getChildren()) {
				addNode(subCol, startNode);
			}
		}

	}

	/**
	 * Follows getParent to the top and returns the ancestors nearest first; the list is empty for
	 * a top-level column.
	 */
	private final ArrayList<Column> getAncestors(Column startColumn) {
		ArrayList<Column> ancestors = new ArrayList<Column>();
		Column current = startColumn;
		while (current.getParent() != null){
			ancestors.add(current.getParent());
			current = current.getParent();
		}
		return ancestors;
	}
	
	public void setRoot(DefaultMutableTreeNode root) {
		//set tree's root
		DefaultTreeModel treeModel = new DefaultTreeModel(root);
        tree.setModel(treeModel);

        //expand all rows
        for (int i = 0; i < tree.getRowCount(); i++){
            tree.expandRow(i);
        }
	}
	
	/**
	 * JTree renders a label that starts with <html> as HTML, which is what shows the yellow
	 * background.
	 */
	public static String highlight(String name) {
		return "<html><span style=\"background-color: #FFFF00\">" + name + "</span></html>";
	}
}
