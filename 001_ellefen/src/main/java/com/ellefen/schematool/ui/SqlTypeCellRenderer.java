/*
 * Draws every cell it renders right-aligned, with the look and feel's descending-sort icon to the
 * right of the text. It reuses the label that DefaultTableCellRenderer has already set up for
 * value, selection and focus.
 */
package com.ellefen.schematool.ui;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

public class SqlTypeCellRenderer extends DefaultTableCellRenderer
{

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column)
    {
        JLabel cell = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // Looked up on every call. If the look and feel defines no such icon, getIcon returns null
        // and the cell shows text only.
        Icon icon = UIManager.getIcon("Table.descendingSortIcon");
        cell.setIcon(icon);
        cell.setHorizontalTextPosition(SwingConstants.LEFT);
        cell.setHorizontalAlignment(SwingConstants.RIGHT);

        return cell;
    }
}
