/*
 * Turns a JTree into a check tree. It builds a CheckTreeSelectionModel over the tree's model and
 * installs a renderer that draws checkboxes from it. A click on a row's checkbox area toggles that
 * path, and any change to the model's selection repaints the tree. rowHeader picks the renderer
 * that always shows "_id" columns as checked.
 */
package com.ellefen.schematool.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public class TreeCheckToggleListener extends MouseAdapter implements TreeSelectionListener {
	private CheckTreeSelectionModel selectionModel;
	private JTree tree = new JTree();
	/**
	 * Approximate checkbox width: if a row starts at x=40 and this is 20, a click at x=61 lands on
	 * the label and is ignored.
	 */
	int checkBoxWidth = new JCheckBox().getPreferredSize().width;

	public TreeCheckToggleListener(JTree tree, boolean rowHeader) 
	{			
		this.tree = tree;		
		selectionModel = new CheckTreeSelectionModel(tree.getModel());
		if (rowHeader){
			tree.setCellRenderer(new IdColumnRenderer(new SchemaTreeIconRenderer(), selectionModel));
		} else {
			tree.setCellRenderer(new CheckTreeCellRenderer(new SchemaTreeIconRenderer(), selectionModel));
		}
		tree.addMouseListener(this);
		selectionModel.addTreeSelectionListener(this);
	}

	@Override
	public void mouseClicked(MouseEvent event){
		TreePath path = tree.getPathForLocation(event.getX(), event.getY());
		if(path==null) return;
		if (event.getX() > tree.getPathBounds(path).x + checkBoxWidth) return;
		boolean checkMode = selectionModel.isSelected(path, true);
		// Detaching this listener avoids a valueChanged repaint for each change made here; the
		// finally block reattaches it and repaints once, even if the change throws.
		selectionModel.removeTreeSelectionListener(this);
		try {
			if (checkMode) {
				selectionModel.removeSelectionPath(path);
			} else {
				selectionModel.addSelectionPath(path);
				//Expand node on select.
				int row = tree.getRowForLocation(event.getX(), event.getY());
				// Expands the row that was just checked; unchecking leaves expansion unchanged.
				tree.expandRow(row);
			}

		} finally {
			selectionModel.addTreeSelectionListener(this);
			tree.treeDidChange();
		}
	}

	public CheckTreeSelectionModel getSelectionModel()
	{
		return selectionModel;
	}

	@Override
	public void valueChanged(TreeSelectionEvent event)
	{
		// Repaints so the renderers read the changed selection state from the model.
		tree.treeDidChange();
	}
}
