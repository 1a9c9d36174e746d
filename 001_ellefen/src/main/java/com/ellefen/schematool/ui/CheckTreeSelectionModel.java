package com.ellefen.schematool.ui;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Check state of a tree kept as selection paths. A checked path stands for its whole subtree, so
 * only the topmost checked paths are stored: a parent whose children are all checked replaces
 * them, and unchecking below a checked ancestor splits that ancestor into the checked siblings.
 */
@SuppressWarnings("serial")
public class CheckTreeSelectionModel extends DefaultTreeSelectionModel {
	private TreeModel model;

	public CheckTreeSelectionModel(TreeModel model) {
		this.model = model;
	}

	/**
	 * With dig, the path also counts as checked when one of its ancestors is.
	 */
	public boolean isSelected(TreePath path, boolean dig) {
		if (!dig) return isPathSelected(path);
		while (null != path && !isPathSelected(path)) {
			path = path.getParentPath();
		}
		return null != path;
	}

	/**
	 * True when the path is not checked but some path below it is.
	 */
	public boolean isPartiallySelected(TreePath path) {
		if (isSelected(path, true)) return false;
		TreePath[] selected = getSelectionPaths();
		if (null == selected) return false;
		for (TreePath checked : selected) {
			if (path.isDescendant(checked)) return true;
		}
		return false;
	}

	@Override
	public void addSelectionPath(TreePath path) {
		// Paths below the new one are covered by it and are dropped.
		TreePath[] selected = getSelectionPaths();
		if (null != selected) {
			for (TreePath checked : selected) {
				if (path.isDescendant(checked)) super.removeSelectionPaths(new TreePath[] {checked});
			}
		}
		super.addSelectionPaths(new TreePath[] {path});
		for (TreePath parent = path.getParentPath(); null != parent && childrenSelected(parent); parent = parent.getParentPath()) {
			Object node = parent.getLastPathComponent();
			for (int i = 0; i < model.getChildCount(node); i++) {
				super.removeSelectionPaths(new TreePath[] {parent.pathByAddingChild(model.getChild(node, i))});
			}
			super.addSelectionPaths(new TreePath[] {parent});
		}
	}

	@Override
	public void removeSelectionPath(TreePath path) {
		TreePath ancestor = path;
		while (null != ancestor && !isPathSelected(ancestor)) {
			ancestor = ancestor.getParentPath();
		}
		if (null == ancestor) return;
		super.removeSelectionPaths(new TreePath[] {ancestor});
		// Every level between the checked ancestor and the path keeps its other children checked.
		for (TreePath step = path; !step.equals(ancestor); step = step.getParentPath()) {
			TreePath parent = step.getParentPath();
			Object node = parent.getLastPathComponent();
			for (int i = 0; i < model.getChildCount(node); i++) {
				Object child = model.getChild(node, i);
				if (child != step.getLastPathComponent()) super.addSelectionPaths(new TreePath[] {parent.pathByAddingChild(child)});
			}
		}
	}

	private final boolean childrenSelected(TreePath parent) {
		Object node = parent.getLastPathComponent();
		for (int i = 0; i < model.getChildCount(node); i++) {
			if (!isPathSelected(parent.pathByAddingChild(model.getChild(node, i)))) return false;
		}
		return true;
	}
}
