/*
 * Collects a database name, user name and password in a modal, undecorated dialog that also shows
 * the target server and port. Because the dialog is modal, the setVisible call at the end of the
 * constructor blocks until Ok or Cancel disposes it; the caller then reads the getters and
 * isCancelled. Both buttons go through submit, which copies the three fields into plain strings.
 * Ok stays disabled until a key release finds all three fields non-empty, and an optional red line
 * reports that the previous attempt failed.
 */
package com.ellefen.schematool.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

public class LoginDialog extends JDialog
{
    private JPanel       contentPanel;
    private JLabel       headerLabel;
    private JPasswordField passwordField;
    private JTextField     userNameField;
    private JTextField     databaseNameField;
    private JButton      okButton;
    /**
     * These hold the values returned to the caller. The first two start as the constructor
     * arguments, and submit overwrites all three; password stays null until submit runs.
     */
    private String       databaseName = null;
    private String       userName     = null;
    private String       password     = null;
    private JLabel       serverLabel;
    /**
     * Set only by Cancel. Submit still runs afterwards, so the getters return whatever was typed,
     * and callers must check this flag first.
     */
    private boolean      cancelled    = false;

    public LoginDialog(String serverName,
                       int    portNumber,
                       String databaseName,
                       String userName,
                       boolean showInvalidMessage)
    {
        this.databaseName = databaseName;
        this.userName     = userName;

        setModal(true);

        // Undecorated, so the dialog has no title bar or window controls, and the title set next
        // is not shown.
        setUndecorated(true);
        setTitle("Authentication Information\r\n");
        setAlwaysOnTop(true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setBounds(100, 100, 400, 230);
        contentPanel = new JPanel();

        contentPanel.setBorder(new LineBorder(new Color(0, 0, 0), 1, true));

        setContentPane(contentPanel);
        contentPanel.setLayout(null);

        headerLabel = new JLabel();
        headerLabel.setRequestFocusEnabled(false);
        headerLabel.setBorder(null);
        headerLabel.setFont(new Font("Times New Roman", Font.BOLD, 12));
        headerLabel.setText("Please enter your authentication details below...");
        headerLabel.setBounds(10, 11, 380, 22);
        contentPanel.add(headerLabel);

        JLabel lblDatabase = new JLabel("Database Name:");
        lblDatabase.setBounds(10, 73, 103, 22);
        contentPanel.add(lblDatabase);

        JLabel lblHeader = new JLabel("Username:");
        lblHeader.setBounds(10, 106, 103, 22);
        contentPanel.add(lblHeader);

        JLabel lblPassword = new JLabel("Password:");
        lblPassword.setBounds(10, 139, 103, 22);
        contentPanel.add(lblPassword);

        passwordField = new JPasswordField();
        passwordField.addKeyListener(new KeyAdapter()
        {
            public void keyReleased(KeyEvent ke)
            {
                refreshOkButton();
            }
        });
        passwordField.setBounds(123, 140, 189, 20);
        contentPanel.add(passwordField);

        userNameField = new JTextField();
        userNameField.addKeyListener(new KeyAdapter()
        {
            public void keyReleased(KeyEvent ke)
            {
                refreshOkButton();
            }
        });
        userNameField.setBounds(123, 107, 189, 20);
        contentPanel.add(userNameField);
        userNameField.setColumns(10);

        databaseNameField = new JTextField();
        databaseNameField.addKeyListener(new KeyAdapter()
        {
            public void keyReleased(KeyEvent ke)
            {
                refreshOkButton();
            }
        });
        databaseNameField.setBounds(123, 74, 189, 20);
        contentPanel.add(databaseNameField);
        databaseNameField.setColumns(10);

        okButton = new JButton("Ok");
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Keeps Ok from submitting while any field is empty, so it only acts after
                // refreshOkButton has enabled it.
                if (!okButton.isEnabled())
                    return;
                submit();
            }
        });
        // Starts disabled even when the names are prefilled, because the password field is empty
        // at first and the button is re-evaluated only on a key release.
        okButton.setEnabled(false);
        okButton.setBounds(238, 196, 74, 23);
        contentPanel.add(okButton);

        serverLabel = new JLabel("Server: " + serverName + "  (" + Integer.toString(portNumber) + ")");
        serverLabel.setFont(new Font("Arial", Font.ITALIC, 12));
        serverLabel.setBounds(10, 44, 380, 14);
        contentPanel.add(serverLabel);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                cancelled = true;
                submit();
            }
        });
        cancelButton.setBounds(316, 196, 74, 23);
        contentPanel.add(cancelButton);
        
        JLabel lblNewLabel = new JLabel("Invalid connection information. Please try again...");
        lblNewLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        // Shown only when the caller reports that the previous credentials were rejected.
        lblNewLabel.setVisible(showInvalidMessage);
        lblNewLabel.setForeground(Color.RED);
        lblNewLabel.setBounds(10, 172, 380, 14);
        contentPanel.add(lblNewLabel);

        if(this.databaseName != null && !this.databaseName.isEmpty())
            databaseNameField.setText(databaseName);

        if(userName != null && !userName.isEmpty())
            userNameField.setText(userName);
        
        setLocationRelativeTo(null);

        // Makes Enter in any field act as Ok, subject to the enabled check in its listener.
        getRootPane().setDefaultButton(okButton);
        setVisible(true);
    }
    
    protected void submit()
    {
        databaseName = databaseNameField.getText();
        userName     = userNameField.getText();
        // getPassword returns a char array, which is turned into a String for getPassword on this
        // class.
        password     = new String(passwordField.getPassword());
        dispose();
    }

    public String getDatabaseName()
    {
        return databaseName;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * Enables Ok only when all three fields are non-empty. Whitespace counts as content, so a
     * single space is enough.
     */
    private final void refreshOkButton()
    {
        if (databaseNameField.getText().isEmpty() ||
            userNameField.getText().isEmpty()     ||
            passwordField.getPassword().length == 0)
            okButton.setEnabled(false);
        else
            okButton.setEnabled(true);
    }
    
    public boolean isCancelled()
    {
        return this.cancelled;
    }
}
