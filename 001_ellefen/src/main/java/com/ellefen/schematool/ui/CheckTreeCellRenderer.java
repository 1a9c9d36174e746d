/*
 * Draws each tree row as the icon renderer's component with a tri-state checkbox to its left. The
 * checkbox state comes from the shared CheckTreeSelectionModel: TRUE when the path is selected,
 * null when it is partly selected, FALSE otherwise. One panel and one checkbox serve every row, so
 * each call empties and refills the panel before returning it.
 */
package com.ellefen.schematool.ui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
public class CheckTreeCellRenderer extends JPanel implements TreeCellRenderer {
	private CheckTreeSelectionModel selectionModel;
	private TreeCellRenderer delegate;
	private TriStateCheckBox checkBox = new TriStateCheckBox();

	public CheckTreeCellRenderer(SchemaTreeIconRenderer renderer, 
	        CheckTreeSelectionModel selectionModel) {
		delegate = renderer;
		this.selectionModel = selectionModel;
		setLayout(new BorderLayout());
		setOpaque(false);
		checkBox.setOpaque(false);
	}

	@Override public Component getTreeCellRendererComponent(
			JTree tree, Object value, 
			boolean selected, boolean expanded, 
			boolean leaf, int row, boolean hasFocus) {

		Component renderer = delegate.getTreeCellRendererComponent(
				tree, value, selected, 
				expanded, leaf, row, hasFocus);

		TreePath path = tree.getPathForRow(row);
		int pathLength = path != null ? path.getPath().length : 0;
		if (path != null) {
			if (selectionModel.isSelected(path, true)) {	
				checkBox.setState(Boolean.TRUE);
			}
			else {
				checkBox.setState(selectionModel.isPartiallySelected(path) ? null : Boolean.FALSE);
			} 
		}
		removeAll();
		// Only rows whose path has at most three nodes get a checkbox: a path [root, a, b] shows
		// one, while a child of b (length 4) shows just the icon renderer.
		if (pathLength <= 3){
			add(checkBox, BorderLayout.WEST);
		}

		add(renderer, BorderLayout.CENTER);
		return this;
	}
}
