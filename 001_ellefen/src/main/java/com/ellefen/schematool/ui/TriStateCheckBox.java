package com.ellefen.schematool.ui;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * Check box with a third, partial state: TRUE is checked, FALSE unchecked, and null draws an
 * unchecked box with a filled square in its middle.
 */
@SuppressWarnings("serial")
public class TriStateCheckBox extends JCheckBox {
	private Boolean state = Boolean.FALSE;

	public TriStateCheckBox() {
		super();
	}

	public void setState(Boolean state) {
		this.state = state;
		setSelected(Boolean.TRUE.equals(state));
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (null != state) return;
		// The box has no text, so its icon sits at the left inset, centred vertically.
		Icon icon = UIManager.getIcon("CheckBox.icon");
		Insets insets = getInsets();
		int width = icon.getIconWidth();
		int height = icon.getIconHeight();
		g.setColor(getForeground());
		g.fillRect(insets.left + width / 4, (getHeight() - height) / 2 + height / 4, width / 2, height / 2);
	}
}
