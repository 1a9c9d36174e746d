/*
 * Test helpers that search the live AWT frame list and component trees. find walks a container
 * depth first; button and showingFrame return the first exact text or title match, or null.
 * treeText flattens a tree model into one string.
 */
package com.ellefen.schematool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

/** Finds the windows and components that the tests drive. */
public class SwingLookup
{
	public static Frame showingFrame(String title)
	{
		for (Frame frame : Frame.getFrames())
			if (frame.isShowing() && title.equals(frame.getTitle()))
				return frame;
		return null;
	}

	/**
	 * Recurses into every child that is a container, so nested panels are searched too. The
	 * container passed in is never itself in the list.
	 */
	public static <T extends Component> List<T> find(Container container, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component c : container.getComponents())
		{
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}

	public static AbstractButton button(Container container, String text)
	{
		for (AbstractButton button : find(container, AbstractButton.class))
			if (text.equals(button.getText()))
				return button;
		return null;
	}

	/** The tree as text: name(child)(child), with HTML marks shown as '*'. */
	public static String treeText(JTree tree)
	{
		return treeText(tree.getModel(), tree.getModel().getRoot());
	}

	static String treeText(TreeModel model, Object node)
	{
		// Each tag becomes one '*': "<html><b>x</b></html>" reads "**x**", and a root with leaves
		// A and B reads "root(A)(B)".
		StringBuilder text = new StringBuilder(node.toString().replaceAll("<[^>]*>", "*"));
		for (int i = 0; i < model.getChildCount(node); i++)
			text.append('(').append(treeText(model, model.getChild(node, i))).append(')');
		return text.toString();
	}
}
