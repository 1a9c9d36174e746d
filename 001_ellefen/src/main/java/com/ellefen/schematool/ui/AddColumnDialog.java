/*
 * Builds a fixed-layout window where the user picks a source field of a Table from an editable
 * combo box and names the column it will become. The combo box is filled with the table's own
 * columns or, for a non-native table, with those of the same-named table in the parent Schema, in
 * sorted order. Choosing an entry proposes an upper-case column name. On Add, the input is checked
 * against the table's flattened visible columns, and then SchemaToolFrame.addColumnPath receives
 * the dotted source split into segments. The window closes only when that call succeeds.
 */
package com.ellefen.schematool.ui;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;

import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.Table;
import com.ellefen.cloud.error.AdapterException;

/**
 * Dialog that maps a native source field of a Table to a new column name.
 * toolFrame.addColumnPath then adds the column.
 */
public class AddColumnDialog extends ToolFrame
{
    private static final long serialVersionUID = 1L;
    /**
     * Uses a null layout, so every child below is placed by its absolute setBounds coordinates.
     */
    private JPanel            contentPanel;
    private JTextField        columnNameField;

    public AddColumnDialog(final SchemaToolFrame toolFrame,
                           final Table           table,
                           final DefaultMutableTreeNode tableNode)
    {
        // The size is fixed, so the absolute positions of the children stay aligned.
        setResizable(false);
        setIconImage(Toolkit.getDefaultToolkit().getImage(AddColumnDialog.class.getResource("/images/form.png")));
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setBounds(100, 100, 475, 200);
        contentPanel = new JPanel();
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        setContentPane(contentPanel);
        contentPanel.setLayout(null);
        setTitle("Add Column to " + table.getName());

        JLabel lblColumn = new JLabel("Source Column Name:");
        lblColumn.setFont(new Font("Tahoma", Font.BOLD, 12));
        lblColumn.setBounds(10, 49, 133, 14);
        contentPanel.add(lblColumn);

        JLabel lblMytable = new JLabel("MyTable.");
        lblMytable.setHorizontalAlignment(SwingConstants.RIGHT);
        lblMytable.setAlignmentX(1.0f);
        lblMytable.setBounds(153, 50, 106, 14);
        contentPanel.add(lblMytable);
        // Replaces the placeholder text with the table's native name and a dot, so the row reads
        // like a qualified path ending in the chosen field.
        lblMytable.setText(table.getNativeName() + ".");

        // Index 0 is always the placeholder, and the listeners below treat index 0 as nothing
        // chosen. Because the box is editable, a typed value that matches no entry gives index -1,
        // which passes that test.
        final JComboBox<Object> fieldCombo = new JComboBox<Object>();
        fieldCombo.setEditable(true);
        fieldCombo.setBounds(259, 47, 200, 20);
        contentPanel.add(fieldCombo);
        fieldCombo.addItem("Please specify a field...");
        try
        {
          ArrayList<Column> assignedFields = null;
          // For a nested table, candidate fields come from the table with the same native name
          // found through the parent node's Schema. The parent node's user object must be
          // a Schema.
          if (!table.isNativeType())
          {
            Table parent = ((Schema)(((DefaultMutableTreeNode)tableNode.getParent()).getUserObject())).findTable(table.getNativeName(), true);
            if (null != parent) assignedFields = parent.getColumns();
          }
          if (null == assignedFields) assignedFields = table.getColumns();
          // Sorting a copy leaves the table's own column list in its stored order; the sort uses
          // Column's natural ordering.
          ArrayList<Column> ordered = new ArrayList<Column>(assignedFields.size());
          ordered.addAll(assignedFields);
          Collections.sort(ordered);
          for(Column field : ordered)
            fieldCombo.addItem(field.getNativeName());

          // This selection happens before the combo's action listener is attached below, so it
          // does not fill in a column name.
          fieldCombo.setSelectedIndex(0);
        }
        catch(AdapterException nde)
        {
          // the combo box keeps only the placeholder entry
        }

        JLabel lblColumnName = new JLabel("Column Name:");
        lblColumnName.setFont(new Font("Tahoma", Font.BOLD, 12));
        lblColumnName.setBounds(10, 74, 89, 14);
        contentPanel.add(lblColumnName);

        columnNameField = new JTextField();
        columnNameField.setBounds(109, 74, 350, 20);
        contentPanel.add(columnNameField);
        columnNameField.setColumns(10);

        final JButton addButton = new JButton("Add");
        addButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
              if(fieldCombo.getSelectedIndex() == 0)
              {
                JOptionPane.showMessageDialog(
                  new JFrame(),
                  "Please specify a source name for the new column...",
                  "Naming Conflict",
                  JOptionPane.INFORMATION_MESSAGE);
                return;
              }

              // Catches an empty new name, or a typed source that is the empty string.
              if(columnNameField.getText().isEmpty() ||
                 fieldCombo.getSelectedItem().toString().isEmpty())
              {
                JOptionPane.showMessageDialog(
                  new JFrame(),
                  "Please specify a name for the new column...",
                  "Naming Conflict",
                  JOptionPane.INFORMATION_MESSAGE);
                return;
              }

              final String newName = columnNameField.getText();
              final String sourcePath = fieldCombo.getSelectedItem().toString();
              // Splits the dotted source into path segments for addColumnPath. For example,
              // "address.city" gives {"address", "city"}, and a name without dots gives a single
              // segment.
              final String[] pathParts = sourcePath.split("\\.");
              try
              {
                // The same flattened list that is checked here is passed unchanged to
                // addColumnPath.
                ArrayList<Column> columns = table.getFlatColumns();
                // reject a source column that is already mapped or a column name already in use
                for(Column eachColumn : columns)
                {
                  // Both tests skip hidden columns, so a source or name used only by an invisible
                  // column does not block the add.
                  if(eachColumn.getNativeName().equals(sourcePath) && eachColumn.isVisible())
                  {
                    JOptionPane.showMessageDialog(
                    new JFrame(),
                    "The native column has already been mapped in this table (as column " + eachColumn.getName() + "). Please enter a new name.",
                    "Column Mapping Error!",
                    JOptionPane.ERROR_MESSAGE);
                    return;
                  }
                  if(eachColumn.getName().equals(newName) && eachColumn.isVisible())
                  {
                    JOptionPane.showMessageDialog(
                    new JFrame(),
                    "The column name that you have specified already exists. Please enter a new name.",
                    "Column Mapping Error!",
                    JOptionPane.ERROR_MESSAGE);
                    return;
                  }
                }

                // The dialog closes only if addColumnPath completes. On AdapterException it stays
                // open and says why.
                toolFrame.addColumnPath(table, tableNode, columns, pathParts, newName);
                closeDialog();
              }
              catch(AdapterException ne)
              {
                JOptionPane.showMessageDialog(
                  new JFrame(),
                  ne.getMessage(),
                  "Column Mapping Error!",
                  JOptionPane.ERROR_MESSAGE);
                return;
              }
            }
            private final void closeDialog()
            {
              AddColumnDialog.this.dispose();
            }
        });
        addButton.setBounds(400, 138, 59, 23);
        contentPanel.add(addButton);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                closeDialog();
            }
        });
        cancelButton.setBounds(301, 138, 89, 23);
        contentPanel.add(cancelButton);

        positionRelativeTo(toolFrame);
        setVisible(true);

        // Attached after the initial selection and after the window is shown. Each action on a
        // real entry, including pressing Enter on typed text, proposes a column name.
        fieldCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
              if(fieldCombo.getSelectedIndex() == 0) return;
              fillColumnName(fieldCombo.getSelectedItem().toString());
            }
        });
    }

    /**
     * Derives a suggested column name by replacing dots with underscores and upper-casing, so
     * "address.city" becomes "ADDRESS_CITY". It then moves focus to the name field so the user can
     * edit it. An empty input leaves the field untouched.
     */
    protected void fillColumnName(String fieldName)
    {
      if(fieldName.isEmpty()) return;

      String columnName = fieldName.replace(".", "_").toUpperCase();
      columnNameField.setText(columnName);
      columnNameField.requestFocus();
    }


    /**
     * Used by the Cancel button. The Add button's listener has its own closeDialog, which disposes
     * this same window.
     */
    protected void closeDialog()
    {
      this.dispose();
    }
}
