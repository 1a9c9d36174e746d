/*
 * Builds a fixed-layout Swing window that offers three mutually exclusive ways to reach a schema
 * definition: pick a path from a saved history, browse to an existing file, or enter a path, host,
 * port and optional credentials for a new one. Every input listener calls updateOpenButton, which
 * decides from the selected mode and the filled fields whether Open may be pressed. The history
 * lives in recentConnections; the constructor loads it from a per-user text file, and
 * addRecentConnection rewrites that file whenever a path is opened or created. Opening hides this
 * window and loads the path into a SchemaToolFrame through a background SwingWorker, while
 * creating passes the fields to SchemaCreator. Those paths hide and pass the static instance
 * field, so main or openWithSettings must set it to the shown window first.
 */
package com.ellefen.schematool.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import com.ellefen.schematool.engine.SchemaSession;

/**
 * Keeps every widget in a field so that the listeners built in the constructor and the helper
 * methods below can read and toggle them after construction.
 */
public class OpenSchemaDefinitionFrame extends ToolFrame {

	private static final long serialVersionUID = 1L;
	/**
	 * Set by main and by openWithSettings; the open and create paths hide this window and pass it
	 * on through this field rather than through this.
	 */
	private static OpenSchemaDefinitionFrame instance;
	private JPanel contentPanel;
	private JPanel detailsPanel;
	private final ButtonGroup modeGroup = new ButtonGroup();
	private JTextField browsePathField;
	private JTextField createPathField;
	private JTextField hostField;
	private JTextField portField;
	private JTextField databaseField;
	private JTextField userField;
	private JPasswordField passwordField;
	private JRadioButton recentRadio;
	private JComboBox recentCombo;
	private JRadioButton browseRadio;
	private JButton browseButton;
	private JRadioButton createRadio;
	private JLabel createPathLabel;
	private JLabel optionsLabel;
	private JButton createButton;
	private JLabel hostLabel;
	private JLabel portLabel;
	private JLabel databaseLabel;
	private JLabel userLabel;
	private JLabel passwordLabel;
	public JButton openButton;
    private File recentFile;
    /**
     * False when the constructor had to create the history file, in which case the history counts
     * as empty and recent mode cannot enable Open.
     */
    private boolean recentFileExisted;
    /**
     * Holds the history newest first, one line of the history file per entry, and at most 10
     * entries once addRecentConnection has run.
     */
    private List<String> recentConnections = new ArrayList<String>();
    /**
     * The constructor selects it before the credential fields exist. When it is cleared, creation
     * runs with an empty database, an empty password and the fixed user name USER.
     */
    final JCheckBox useAuthCheck = new JCheckBox("Use Authentication?");
    private AboutFrame aboutDialog;
    /**
     * Copied from optionsField just before a create, so that confirmOverwrite can still pass it to
     * SchemaCreator after the dialog.
     */
    private String configOptions;
    private JFileChooser fileChooser;
	private JTextField optionsField;
	private JButton exitButton;
	/**
	 * The compact pair is 89 pixels shorter than the default pair for both panel and frame (424 to
	 * 335, 536 to 447), which is the room the database, user and password rows take; resizeForAuth
	 * switches between the pairs.
	 */
	static Dimension panelSizeDefault = new Dimension(606,424);
	static Dimension frameSizeDefault = new Dimension(640,536);
	static Dimension panelSizeCompact = new Dimension(606,335);
	static Dimension frameSizeCompact = new Dimension(640,447);

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Any argument at all skips the window and hands every argument to SchemaSession.main.
		if (args.length != 0) {
			com.ellefen.schematool.engine.SchemaSession.main(args);
		} else {
			// Builds the window on the event dispatch thread, as Swing requires; a failure during
			// construction is only printed.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					try {
						instance = new OpenSchemaDefinitionFrame();
						instance.setVisible(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Show the open schema definition dialog.
	 */
	public OpenSchemaDefinitionFrame() {
		
		this.setResizable(false);

		// Open the help contents on F1 key presses
		class KeyDispatcher implements KeyEventDispatcher {
	        public boolean dispatchKeyEvent(KeyEvent e) {
	            if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_F1) {
	            	HelpLauncher.openHelp("ODBC", "schematool");
	            }
	            // Returning false lets F1 still reach the focused component after help opens.
	            // Because the dispatcher is registered with the global focus manager, F1 works in
	            // any focused window of this application.
	            return false;
	        }
	    }
	    KeyboardFocusManager.getCurrentKeyboardFocusManager()
	        .addKeyEventDispatcher(new KeyDispatcher());

		// Resolve the location of the Recent Connections file
		String userHome = System.getenv("USER_HOME");
		String appDir;
		// When the USER_HOME environment variable is set, it replaces the user.home property as
		// the parent of the .SchemaTool folder; for example, USER_HOME=/data gives
		// /data/.SchemaTool/recentconnections.stc.
		if (userHome == null)
			appDir = System.getProperty("user.home") + File.separatorChar + ".SchemaTool";
		else
			appDir = userHome + File.separatorChar + ".SchemaTool";
		// Creates only the last folder and ignores the result; if the folder cannot be made,
		// createNewFile below throws and the warning dialog is shown.
		new File(appDir).mkdir();
		String recentFilePath = appDir + File.separatorChar + "recentconnections.stc";
		recentFile = new File(recentFilePath);

		
		// Read/create the Recent Connections file
        try {
			// createNewFile returns true only when it made a new empty file, so a first run starts
			// with an empty history and reads nothing. Otherwise each line becomes one entry,
			// blank lines included.
			if (recentFile.createNewFile()) {
				recentFileExisted = false;
			} else {
				recentFileExisted = true;
	            FileReader fr = new FileReader(recentFile);
	            BufferedReader br = new BufferedReader(fr);
	            String s = null;
	            
	            while( (s = br.readLine()) != null)
	               recentConnections.add(s);

	            br.close();
	            fr.close();
			}
		} catch (IOException e) {
			// After the warning the window still opens, using whatever entries were read before
			// the failure.
			JOptionPane.showMessageDialog(new JFrame(), 
					"The program has encountered an error reading and writing to the following file: " 
							+ recentFilePath + "\n\nPlease ensure that you have proper write privileges for that path."
							+ "\n\nMessage Text:\n\t" + e.getMessage() 
							+ "\nThe program will still function as expected, but recent .config file locations will not be" 
							+ " persisted." + "\n\nPlease note: if the default path detected by the program is not suitable, you can specify a new path for " 
							+ "this file by creating an environment variable called: USER_HOME", 
							"Recent Connections Warning", JOptionPane.WARNING_MESSAGE);
		}
        
        
        // Set up the frame
		setTitle("Open Schema Definition");
		setIconImage(Toolkit.getDefaultToolkit().getImage(OpenSchemaDefinitionFrame.class.getResource("/images/form.png")));
		// Closing this window ends the whole program, as do the File > Exit item and the Exit
		// button.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); 
		// 640 by 536 matches frameSizeDefault, the size with the credential rows shown.
		this.setBounds(100, 100, 640, 536);
		contentPanel = new JPanel();
		contentPanel.setBorder(null);
		setContentPane(contentPanel);
		
		
		// Set up open schema definition layout
		contentPanel.setLayout(null);
		
		detailsPanel = new JPanel();
		detailsPanel.setBorder(new SoftBevelBorder(BevelBorder.LOWERED, null, null, null, null));
		detailsPanel.setPreferredSize(panelSizeDefault);
		detailsPanel.setBounds(8, 26, 606, 424);
		// With null layouts, the children sit at the pixel bounds given here, and pack() at the
		// end of the constructor takes the frame size from this preferred size.
		setPreferredSize(frameSizeDefault);
		contentPanel.add(detailsPanel);
		
		this.fileChooser = new JFileChooser();
		// The same chooser and filter serve both Browse and Create.
		this.fileChooser.setFileFilter(new SchemaFileFilter());
		
		JMenuBar menuBar = new JMenuBar();
		menuBar.setBounds(0, 0, 634, 21);
		contentPanel.add(menuBar);
		
		JMenu mnFile = new JMenu("File");
		menuBar.add(mnFile);
		
		JMenuItem mntmExit = new JMenuItem("Exit");
		mntmExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		mnFile.add(mntmExit);
		
		JMenu mnHelp = new JMenu("Help");
		menuBar.add(mnHelp);
		
		final JMenuItem mntmAbout = new JMenuItem("About...");
		mntmAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A new AboutFrame is made on each click. The menu item stays disabled while it is
				// open and is re-enabled only from windowClosing, so this item cannot open a
				// second one.
				aboutDialog = new AboutFrame();
				aboutDialog.addWindowListener(new WindowAdapter() {
		            public void windowClosing(WindowEvent e) {
		            	mntmAbout.setEnabled(true);
		            }
		        });
				aboutDialog.positionRelativeTo(getFrame());
				aboutDialog.setVisible(true);
				mntmAbout.setEnabled(false);
			}
		});
		
		JMenuItem mntmHelpContents = new JMenuItem("Contents");
		mntmHelpContents.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
            	HelpLauncher.openHelp("ODBC", "schematool");
			}
		});
		mnHelp.add(mntmHelpContents);
		mnHelp.add(mntmAbout);
		
		// Choose Recent Schema Definition
		recentRadio = new JRadioButton("Recent Schema Definition:");
		// A ChangeListener runs on every button-model change, not only on selection, so rollover
		// and press also re-run it; the result depends only on isSelected.
		recentRadio.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				recentCombo.setEnabled(recentRadio.isSelected());
				updateOpenButton();
			}
		});
		recentRadio.setBounds(3, 8, 309, 23);
		modeGroup.add(recentRadio);
		
		recentCombo = new JComboBox();
		// Fires when the user picks another entry, so Open is re-checked against the new
		// selection.
		recentCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				updateOpenButton();
			}
		});
		recentCombo.setBounds(24, 33, 572, 23);
		
		// If recent file existed and the list is not empty, then fill the combo box
		if (recentFileExisted && !(recentConnections.isEmpty())) {
			Object[] recentArray;
			recentArray = recentConnections.toArray();
			recentCombo.setModel(new DefaultComboBoxModel(recentArray));
		} else {
			recentCombo.setModel(new DefaultComboBoxModel());
		}
		
		// Browse To Schema Definition
		browseRadio = new JRadioButton("Browse To Schema Definition:");
		browseRadio.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				boolean selected = browseRadio.isSelected();
				browsePathField.setEnabled(selected);
				browseButton.setEnabled(selected);
				updateOpenButton();
			}
		});
		browseRadio.setBounds(3, 67, 309, 23);
		modeGroup.add(browseRadio);
		
		browsePathField = new JTextField();
		browsePathField.setEnabled(false);
		// Typing is the only way this listener runs; setText does not fire it, which is why
		// browseExistingFile re-checks Open itself.
		browsePathField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				updateOpenButton();
			}
		});
		browsePathField.setBounds(24, 92, 473, 23);
		browsePathField.setColumns(10);
		
		browseButton = new JButton("Browse...");
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				browseExistingFile();
			}
		});
		browseButton.setEnabled(false);
		browseButton.setBounds(507, 92, 89, 23);
		
		// Create Schema Definition
		createRadio = new JRadioButton("Create New Schema Definition:");
		// An ItemListener runs on both selection and deselection, so leaving create mode disables
		// every create control again. The database, user and password fields are enabled only when
		// both create mode and authentication are on, while their labels follow create mode alone.
		createRadio.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				boolean createSelected = createRadio.isSelected();
				boolean authSelected = useAuthCheck.isSelected();
				
				createButton.setEnabled(createSelected);
				createPathLabel.setEnabled(createSelected);
				optionsLabel.setEnabled(createSelected);
				createPathField.setEnabled(createSelected);
				optionsField.setEnabled(createSelected);
				hostLabel.setEnabled(createSelected);
				hostField.setEnabled(createSelected);
				portLabel.setEnabled(createSelected);
				portField.setEnabled(createSelected);
				databaseLabel.setEnabled(createSelected);
				if (authSelected) {
					databaseField.setEnabled(createSelected);
					userField.setEnabled(createSelected);
					passwordField.setEnabled(createSelected);
				} else {
					databaseField.setEnabled(false);
					userField.setEnabled(false);
					passwordField.setEnabled(false);
				}
				userLabel.setEnabled(createSelected);
				passwordLabel.setEnabled(createSelected);
				updateOpenButton();
			}
		});
		createRadio.setBounds(3, 129, 309, 23);
		modeGroup.add(createRadio);
		
		createPathLabel = new JLabel("Schema Definition Location:");
		createPathLabel.setEnabled(false);
		createPathLabel.setBounds(24, 154, 288, 14);
		
		createPathField = new JTextField();
		createPathField.setEnabled(false);
		createPathField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				updateOpenButton();
			}
		});
		createPathField.setBounds(24, 174, 473, 23);
		createPathField.setColumns(10);
		
		createButton = new JButton("Create...");
		createButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browseNewFile();
			}
		});
		createButton.setEnabled(false);
		createButton.setBounds(507, 174, 89, 23);
		detailsPanel.setLayout(null);
		detailsPanel.add(recentRadio);
		detailsPanel.add(browseRadio);
		detailsPanel.add(recentCombo);
		detailsPanel.add(createRadio);
		detailsPanel.add(createPathField);
		detailsPanel.add(browsePathField);
		detailsPanel.add(browseButton);
		detailsPanel.add(createButton);
		detailsPanel.add(createPathLabel);
		
		hostLabel = new JLabel("Host Name:");
		hostLabel.setEnabled(false);
		hostLabel.setBounds(24, 218, 94, 14);
		detailsPanel.add(hostLabel);
		
		portLabel = new JLabel("Port Number:");
		portLabel.setEnabled(false);
		portLabel.setBounds(24, 243, 94, 14);
		detailsPanel.add(portLabel);
		
		hostField = new JTextField();
		hostField.setEnabled(false);
		hostField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				updateOpenButton();
			}
		});
		hostField.setBounds(128, 214, 128, 23);
		detailsPanel.add(hostField);
		hostField.setColumns(10);
		
		portField = new JTextField();
		portField.setEnabled(false);
		portField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				updateOpenButton();
			}
		});
		portField.setColumns(10);
		portField.setBounds(128, 239, 128, 23);
		detailsPanel.add(portField);
		
		optionsLabel = new JLabel("Configuration Options (optional)");
		optionsLabel.setBounds(24, 280, 190, 14);
		detailsPanel.add(optionsLabel);
		optionsLabel.setEnabled(false);
		
	    @SuppressWarnings("serial")
		class LimitedDocument extends PlainDocument {
	        private int limit;
	        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
	            if (str == null) {
	                return;
	            }

	            if (getLength() + str.length() < limit) {
	                super.insertString(offs, str, a);
	            }
	        }
	    }

	    LimitedDocument document = new LimitedDocument();
	    // Assigned before the document is attached to a field; until then the limit is 0 and any
	    // insert would be refused.
	    document.limit = 2048;
	    optionsField = new JTextField();
	    optionsField.setDocument(document);
		optionsField.setBounds(24, 305, 473, 23);
		detailsPanel.add(optionsField);
		optionsField.setEnabled(false);
		optionsField.setColumns(10);
		
		ImageIcon img = new ImageIcon(OpenSchemaDefinitionFrame.class.getResource("/images/info.png"));
		
		useAuthCheck.setBounds(262, 214, 165, 23);
		detailsPanel.add(useAuthCheck);
		useAuthCheck.setAlignmentX(Component.CENTER_ALIGNMENT);
		// Clearing the box hides the three credential rows and shrinks the frame, and checking it
		// shows and enables them again at full size. Either way it then switches to create mode,
		// whose item listener sets the enable states for the current mode, and re-checks Open.
		useAuthCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (!useAuthCheck.isSelected()) {
					databaseLabel.setVisible(false);
					databaseField.setVisible(false);
					userLabel.setVisible(false);
					userField.setVisible(false);
					passwordLabel.setVisible(false);
					passwordField.setVisible(false);
					resizeForAuth(true);
				} else {
					databaseLabel.setVisible(true);
					databaseField.setVisible(true);
					databaseField.setEnabled(true);
					userLabel.setVisible(true);
					userField.setVisible(true);
					userField.setEnabled(true);
					passwordLabel.setVisible(true);
					passwordField.setVisible(true);
					passwordField.setEnabled(true);
					resizeForAuth(false);
				}
				if (!createRadio.isSelected())
					createRadio.setSelected(true);
				updateOpenButton();
			}
		});
		// setSelected does not fire ActionListeners, so the listener above does not run now, while
		// databaseLabel and the other credential widgets are still null.
		useAuthCheck.setSelected(true);
		
		databaseLabel = new JLabel("Database Name:");
		databaseLabel.setBounds(24, 344, 101, 14);
		detailsPanel.add(databaseLabel);
		databaseLabel.setEnabled(false);
		
		userLabel = new JLabel("User Name:");
		userLabel.setBounds(24, 369, 94, 14);
		detailsPanel.add(userLabel);
		userLabel.setEnabled(false);
		
		passwordLabel = new JLabel("Password:");
		passwordLabel.setBounds(24, 394, 94, 14);
		detailsPanel.add(passwordLabel);
		passwordLabel.setEnabled(false);
		
		databaseField = new JTextField();
		databaseField.setBounds(128, 339, 128, 23);
		detailsPanel.add(databaseField);
		databaseField.setEnabled(false);
		databaseField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				updateOpenButton();
			}
		});
		databaseField.setColumns(10);
		
		userField = new JTextField();
		userField.setBounds(128, 365, 128, 23);
		detailsPanel.add(userField);
		userField.setEnabled(false);
		userField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				updateOpenButton();
			}
		});
		userField.setColumns(10);
		
		passwordField = new JPasswordField();
		passwordField.setBounds(128, 390, 128, 23);
		detailsPanel.add(passwordField);
		passwordField.setEnabled(false);
		passwordField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				updateOpenButton();
			}
		});
		passwordField.setColumns(10);
		
		JLabel label = new JLabel(img);
		label.setBounds(211, 279, 10, 15);
		detailsPanel.add(label);
		// The icon sits beside the options label and exists only to carry this tooltip.
		label.setToolTipText("<html>A semicolon separated list of config options and their values that controls how native data is mapped to a relational schema.<br> For example, &lt;option1>=&lt;value>[;&lt;option2>=&lt;value>].<br> Refer to your driver documentation for a complete list of config options and their values.</html>");
		
		
		
		// Set up exit and open buttons
		exitButton = new JButton("Exit");
		exitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				System.exit(0);
			}
		});
		exitButton.setBounds(518, 461, 96, 28);
		contentPanel.add(exitButton);

		openButton = new JButton("Open Schema Definition");
		
		openButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (recentRadio.isSelected()) {
					// Open is enabled in this mode only for a non-empty history, and the combo
					// model then has its first entry preselected.
					String path = (String)recentCombo.getSelectedItem();
					openSchemaDefinition(path);
				}
				else if (browseRadio.isSelected()) {
					String path = browsePathField.getText();
					
					File file = new File(path);
					// Relative paths are refused before any existence check, and this window stays
					// open.
					if (!file.isAbsolute())
					{
						JOptionPane.showMessageDialog(new JFrame(), "Please specify an absolute path for your new schema definition.", "Absolute Path Required", JOptionPane.ERROR_MESSAGE);
						return;
					}
					else
					{
						// openSchemaDefinition adds the path to the recent list once it finds the definition.
						openSchemaDefinition(path);
					}
				}
				else if (createRadio.isSelected()) {
					String path = createPathField.getText();
					String port = portField.getText();
					File file = new File(path);

					// Ensure the filename, not just the dir, was specified				
					if (file.isDirectory()) {
						JOptionPane.showMessageDialog(new JFrame(), 
								"Please specify a file name for your new schema definition.",
								"Specify A File Name", JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					// Ensure that the Path specified is not relative
					if (!file.isAbsolute())
					{
						JOptionPane.showMessageDialog(new JFrame(), "Please specify an absolute path for your new schema definition.", "Absolute Path Required", JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					// Accepts 0 through 65535. For example, 8080 passes, while -1, 70000 and abc
					// all show the same dialog, because the parse error and the range error fall
					// into one catch.
					try {
						int intPort = Integer.parseInt(port);
						if (intPort < 0 || intPort > 65535)
						{
							throw new Exception("Invalid port number");
						}
					} catch (Exception e) {
						JOptionPane.showMessageDialog(new JFrame(), 
								"The port number that you have entered is not valid. Please enter a valid port number and try again.",
								"Invalid Port Number", JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					configOptions = optionsField.getText();
					
					// A definition counts as existing when either the path itself or the path with
					// .config appended exists; for example, /tmp/s checks both /tmp/s and
					// /tmp/s.config.
					final File fileConfig = new File(path + ".config");

					if (file.exists() || fileConfig.exists()) {
						// Ask if you want to overwrite
						confirmOverwrite(path);
					} else {

						// Create new file (and any intermediate directory structure)
						file.getParentFile().mkdirs();

						// The path enters the history before SchemaCreator is built.
						addRecentConnection(createPathField.getText());

						// Hide this dialog
						instance.setVisible(false);

						// Create the new schema definition
	                    if (useAuthCheck.isSelected()) {
							// The port was already validated above, so this second parseInt cannot
							// throw here.
							new SchemaCreator(instance, 
									createPathField.getText(), 
									hostField.getText(), 
									Integer.parseInt(portField.getText()), 
									databaseField.getText(), 
									userField.getText(), 
									new String(passwordField.getPassword()),
									configOptions);
						} else {
							// Without authentication, the creator gets an empty database and
							// password and the fixed user name USER.
							new SchemaCreator(instance, 
									createPathField.getText(), 
									hostField.getText(), 
									Integer.parseInt(portField.getText()), 
									"", "USER", "",
									configOptions);
						}
					}
				}
			}
		});
		openButton.setEnabled(false);
		openButton.setBounds(294, 461, 214, 28);
		contentPanel.add(openButton);
		
		// Recent mode is preselected only when a non-empty history was read. Otherwise create mode
		// is selected, and its item listener enables the create controls while Open stays off
		// until path, host and port are typed.
		if (recentFileExisted && !(recentConnections.isEmpty())) {
			recentRadio.setSelected(true);
			openButton.setEnabled(true);
		} else {
			createRadio.setSelected(true);
		}
		
		// Pressing Enter triggers Open, but only while updateOpenButton has it enabled.
		getRootPane().setDefaultButton(openButton);
		
		contentPanel.validate();
		pack();
	}

	   // Shrinks the frame when the authentication fields are hidden
	   protected void resizeForAuth(boolean compact) {
			Dimension panelSize = null, frameSize = null;

			int frameHeight = 0;

			if (compact) {
				panelSize = panelSizeCompact;
				frameSize = frameSizeCompact;
			} else {
				panelSize = panelSizeDefault;
				frameSize = frameSizeDefault;
			}

			detailsPanel.setSize(panelSize);
			setSize(frameSize);

			frameHeight = getHeight();

			openButton.setLocation(294,frameHeight - 75);
			exitButton.setLocation(518,frameHeight - 75);
				
		}
		
		/**
		 * Enables Open only when the selected mode has its input: a non-empty history for recent,
		 * a path for browse, and for create the path, host and port. With authentication on,
		 * create needs the database, user and password as well.
		 */
		private final void updateOpenButton() {
			boolean flag = false;
			if (recentRadio.isSelected()) {
				if (recentFileExisted && !(recentConnections.isEmpty()))
					flag = true;
			} else if (browseRadio.isSelected()) {
				// Only emptiness is tested: a path of spaces enables Open and is then judged by
				// the checks in the open action.
				flag = !isEmptyOrNull(browsePathField.getText(), false);
			} else if (createRadio.isSelected()) {
				flag = !isEmptyOrNull(createPathField.getText(), false) &&
							 !isEmptyOrNull(hostField.getText(), false) &&
							 !isEmptyOrNull(portField.getText(), false);
				if (useAuthCheck.isSelected()) {
					flag = flag &&
								 !isEmptyOrNull(databaseField.getText(), false) &&
								 !isEmptyOrNull(userField.getText(), false) &&
								 !isEmptyOrNull(passwordField.getPassword(), false);
				}
			}
			openButton.setEnabled(flag);
		}
		
		/**
		 * With allowBlank true, only null counts as empty. Every caller here passes false, so an
		 * empty string counts too; nothing is trimmed, so a single space is not empty.
		 */
		private final boolean isEmptyOrNull(String s, boolean allowBlank) {
			return (null == s) || (!allowBlank && (0 == s.length()));
		}
		
		/**
		 * The char[] form checks the password without turning it into a String.
		 */
		private final boolean isEmptyOrNull(char[] s, boolean allowBlank) {
			return (null == s) || (!allowBlank && (0 == s.length));
		}

		private final void browseExistingFile() {
			// If the user cancels, the field keeps its text. The Open check runs either way,
			// because setText does not fire the key listener that normally does it.
			if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				File f = fileChooser.getSelectedFile();
				browsePathField.setText(f.getAbsolutePath());
			}
			updateOpenButton();
		}
		
		private final void browseNewFile() {
			// showDialog puts the given text on the approve button; the chosen file does not have
			// to exist yet.
			if (fileChooser.showDialog(this, "Create New Schema Definition") == JFileChooser.APPROVE_OPTION) {
				File f = fileChooser.getSelectedFile();
				createPathField.setText(f.getAbsolutePath());
			}
			updateOpenButton();
		}
		 
		/**
		 * Fills the create form from the given values, locks host, port, database and options
		 * against editing, disables the other two modes, and then decides at once between opening
		 * and creating without waiting for Open. An invalid directory path or port ends the
		 * program with status 1 after the dialog, and the password is whatever passwordField
		 * currently holds.
		 */
		public void openWithSettings(String host, String port, String db, String username, String options, String path)
		{
			hostField.setText(host);
			hostField.setEditable(false);
			portField.setText(port);
			portField.setEditable(false);
			databaseField.setText(db);
			databaseField.setEditable(false);
			userField.setText(username);
			userField.setEditable(true);
			optionsField.setText(options);
			optionsField.setEditable(false);
			
			createRadio.setSelected(true);
			recentRadio.setEnabled(false);
			browseRadio.setEnabled(false);
			
			
			createPathField.setText(path);
			configOptions = options;
			
			// Points the shared field at this window, so the hide and SchemaCreator calls below
			// use it even when main did not construct it.
			instance = this;
			final String realPath = createPathField.getText();
			File file = new File(realPath);

			// Ensure the filename, not just the dir, was specified				
			if (file.isDirectory()) {
				JOptionPane.showMessageDialog(new JFrame(), 
						"Please specify a file name for your new schema definition.",
						"Specify A File Name", JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}		
			try {
				int intPort = Integer.parseInt(port);
				if (intPort < 0 || intPort > 65535)
				{
					throw new Exception("Invalid port number");
				}
			} catch (Exception e) {
				JOptionPane.showMessageDialog(new JFrame(), 
						"The port number that you have entered is not valid. Please enter a valid port number and try again.",
						"Invalid Port Number", JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}			
			
			final File fileConfig = new File(realPath + ".config");
			// Unlike the Open action, an existing definition here is opened directly, with no
			// offer to overwrite.
			if (file.exists() || fileConfig.exists()) {
				addRecentConnection(realPath);
				openButton.setEnabled(false);
				openSchemaDefinition(realPath);
			} else {			
				// Create new file (and any intermediate directory structure)
				file.getParentFile().mkdirs();
				addRecentConnection(createPathField.getText());
	
				// Hide this dialog
				instance.setVisible(false);
	
				// Create the new schema definition
				if (useAuthCheck.isSelected()) {
					new SchemaCreator(instance, 
										 createPathField.getText(), 
										 hostField.getText(), 
										 Integer.parseInt(portField.getText()), 
										 databaseField.getText(), 
										 userField.getText(), 
										 new String(passwordField.getPassword()),
										 configOptions);
				} 
			}
		}
		
		/**
		 * Keeps at most 10 paths, newest first, and rewrites the whole file on every call. At 10
		 * entries the last one is dropped before a new path goes in, so the list stays at 10. A
		 * path already present moves to the front instead of being duplicated, and nothing is dropped.
		 */
		private final void addRecentConnection(String path) {
			int recentSize = recentConnections.size();
			if (recentSize >= 10 && !recentConnections.contains(path))	// Ensure we only have 10 maximum entries
				recentConnections.remove(recentSize-1);
			if(!recentConnections.contains(path)) {
				recentConnections.add(0, path);
			} else {
				recentConnections.remove(path);
				recentConnections.add(0, path);
			}
			// Update the file, overwriting the existing one.
			try {
				// Opening with append false empties the file first, so after a successful write
				// the file holds exactly the list, one path per line, newest first. A failure is
				// only printed, and the in-memory list keeps the change.
				FileWriter fw = new FileWriter(recentFile, false);
				BufferedWriter bw = new BufferedWriter(fw);

				for (String s : recentConnections) {
					bw.write(s);
					bw.newLine();
				}
				bw.close();
				fw.close();
							
			} catch (IOException e1) {
				System.out.println("Could not write to the recent connections file: "+recentFile.getAbsolutePath());
			}
		}
		
		private final void showConfigNotFound(String path) {
			JOptionPane.showMessageDialog(new JFrame(), 
					"The .config file that you have specified no longer exists. Please select another .config file. (File: " + path + ")",
					"Config File Not Found!", JOptionPane.ERROR_MESSAGE);
		}
		
		/**
		 * An answer of "0" deletes whichever of the path and its .config file exist and creates
		 * the definition again. "1" opens the existing definition. Any other answer leaves this
		 * window as it is, or exits with status 0 when SchemaSession.commandLineMode is set.
		 */
		private final void confirmOverwrite(final String finalpath) {
			Object [] options =  {"Yes", "No (Connect Using Existing)","Cancel"};
			String answer = askOption(instance, "File Already Exists!", 
				"The .config file that you have specified already exists. Would you like to overwrite it?", options);
			
			if (answer.equals("0")) {
				File fileData = new File(finalpath);
				File fileConfig = new File(finalpath + ".config");

				// The results of the deletes are not checked.
				if (fileData.exists())
					fileData.delete();
				if (fileConfig.exists())
					fileConfig.delete();
				
				addRecentConnection(finalpath);

				// Hide this dialog
				instance.setVisible(false);

				// Create the new schema definition
				if (useAuthCheck.isSelected()) {
					new SchemaCreator(instance, 
										 createPathField.getText(), 
										 hostField.getText(), 
										 Integer.parseInt(portField.getText()), 
										 databaseField.getText(), 
										 userField.getText(), 
										 new String(passwordField.getPassword()),
										 configOptions);
					} else {
						new SchemaCreator(instance, 
											 createPathField.getText(), 
											 hostField.getText(), 
											 Integer.parseInt(portField.getText()), 
											 "", "USER", "",
											 configOptions);
				}
			} else if (answer.equals("1")) {
				addRecentConnection(finalpath);
				// Open is switched off before loading starts, so another press cannot start a
				// second load.
				openButton.setEnabled(false);
				openSchemaDefinition(finalpath);
			} else if (SchemaSession.commandLineMode) {
				System.exit(0);
			}
		}

	    // Open an existing schema definition and load it in the background
	    private final void openSchemaDefinition(String path) {

			File file = new File(path);
			File configFile = new File(path + ".config");
			
			// Uses the same existence rule as creation, path or path.config. If both are missing,
			// the not-found dialog is shown and this window stays open, as for a history entry
			// whose files have been deleted.
			if (file.exists() || configFile.exists()) {

				// Moves the path to the front of the history before any loading starts.
				addRecentConnection(path);
					
				// Open SchemaTool frame
				SchemaToolFrame stf = new SchemaToolFrame(path, this);
				
				try {
					final AnimatedSplashFrame tf = new AnimatedSplashFrame(1, this);            

					// Load the schema
					String host = hostField.getText();
					String port = portField.getText();

					final SwingWorker worker = new SchemaLoadWorker(instance, host, port, stf, 4, tf.progressBar);
					// When the splash's Running property turns false, the worker is cancelled with
					// interruption, the splash is disposed and this window is shown again.
					tf.addPropertyChangeListener(
							"Running", new PropertyChangeListener() {
								public void propertyChange(PropertyChangeEvent evt) {
									if (evt.getNewValue().equals(false)) {
										// Splash stopped running; stop the worker
										worker.cancel(true);
										tf.dispose();
										instance.setVisible(true);
									}
								}
							});
					worker.addPropertyChangeListener(new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {
							// This listener receives every worker property change, including
							// progress, so it acts only on the DONE state; a cancelled worker also
							// ends in DONE.
							if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
								tf.dispose();
							}
						}
					});
					// execute starts the work on a background thread and returns at once, so this
					// window is hidden while loading runs.
					worker.execute();
					
					// Hide this window
					instance.setVisible(false);
					
				} catch (Exception e) {
					// Any exception from building the splash or the worker is shown, and this
					// dialog stays.
					JOptionPane.showMessageDialog(new JFrame(), "The program has encountered an error opening " + path + ".\n\nMessage Text:\n\t"
							+ e.getMessage(), "Connection Error!", JOptionPane.ERROR_MESSAGE);
				}
		    	
			} else {
				showConfigNotFound(path);
			}
	    	
	    }

	    /**
	     * Directories pass so the user can navigate through folders. The suffix test on the
	     * absolute path is case-sensitive, so a file named X.CONFIG is not shown.
	     */
	    class SchemaFileFilter extends javax.swing.filechooser.FileFilter {
	    	public boolean accept(File f) {
	    		return f.isDirectory() || f.getAbsolutePath().endsWith(".config");
	    	}
	    	public String getDescription() {
	    		return "Schema definitions (*.config)";
	    	}
	    }
}
