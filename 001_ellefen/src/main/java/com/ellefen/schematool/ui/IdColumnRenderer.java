/*
 * Renders every tree row with a tri-state checkbox beside the icon renderer's component, taking
 * the state from the shared CheckTreeSelectionModel, except that a Column whose native name is
 * "_id" is always drawn checked. That override affects painting only; the selection model keeps
 * whatever state it holds for that path.
 */
package com.ellefen.schematool.ui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import com.ellefen.cloud.adapter.schematool.Column;

@SuppressWarnings("serial")
public class IdColumnRenderer extends JPanel implements TreeCellRenderer {
	private CheckTreeSelectionModel selectionModel;
	private TreeCellRenderer delegate;
	private TriStateCheckBox checkBox = new TriStateCheckBox();

	public IdColumnRenderer(SchemaTreeIconRenderer renderer, 
	        CheckTreeSelectionModel selectionModel) {
		delegate = renderer;
		this.selectionModel = selectionModel;
		setLayout(new BorderLayout());
		setOpaque(false);
		checkBox.setOpaque(false);
	}

	@Override public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		Component renderer = delegate.getTreeCellRendererComponent(tree, value,selected, expanded, leaf, row, hasFocus);
		TreePath path = tree.getPathForRow(row);
		if (path != null) {
			if (selectionModel.isSelected(path, true))
				checkBox.setState(Boolean.TRUE);
			else
				checkBox.setState(selectionModel.isPartiallySelected(path) ? null : Boolean.FALSE);
			
			// The cast sits outside the try, so the tree's nodes must be DefaultMutableTreeNode
			// instances.
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
			// An exception here, such as a ClassCastException for a non-Column user object or a
			// NullPointerException from a null object or name, leaves the model-derived state in
			// place.
			try {
				Column column = (Column) node.getUserObject();	
				if (column.getNativeName().equals("_id")){
					checkBox.setState(Boolean.TRUE);
				}
			} catch (Exception e){
				// Node is not a column - do nothing.
			}
		}
		// The panel is reused for every row, so the previous row's children are cleared first.
		removeAll();
		add(checkBox, BorderLayout.WEST);
		add(renderer, BorderLayout.CENTER);
		return this;
	}


}
