/*
 * Builds the main window of a schema editor. A tree of schemas, tables and columns sits on the
 * left and a detail panel on the right, backed by a SchemaSession that connects, builds the schema
 * lists and exports the edited schema. One of the connect methods must run first: it creates the
 * session, fills visibleSchemas and allSchemas, and rebuilds objectTree, whose node depth (1
 * schema, 2 table, 3 or deeper column) decides what every handler does. Selecting a node goes
 * through refreshDetails to showDatabaseDetails, showTableDetails or showColumnDetails, which
 * rebuild the grid models and toggle the labels. Renames, hides, column moves, key changes and
 * type edits change the SchemaObject model directly and set the shared hasUnsavedChanges flag and
 * the save button, which a successful export clears. Most widgets and the session are static
 * fields, so the static detail methods can reach them and the state is shared class-wide.
 */
package com.ellefen.schematool.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import com.ellefen.cloud.adapter.schematool.Bucket;
import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.SchemaObject;
import com.ellefen.cloud.adapter.schematool.Table;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.schematool.engine.SchemaSession;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

/**
 * Extends ToolFrame, from which positionRelativeTo, askOption and showMessage are inherited.
 * askOption is also called from static methods here, so it must be static there.
 */
public class SchemaToolFrame extends ToolFrame
{
    private static final long serialVersionUID = 1L;
    private JPanel contentPane;
    /**
     * Tree handed to AddTablesDialog and never placed in this frame. populateDiscoveryTree fills
     * it with every schema and each native table of allSchemas, shown by native name.
     */
    private static JTree addTableTree;
    /**
     * Set once populateDiscoveryTree has run. The add and extract actions build the discovery tree
     * only while this is false, so it is built at most once on that path. connectCustom calls
     * populateDiscoveryTree directly, whatever this flag holds.
     */
    boolean treeLoaded = false;
    /**
     * The editable tree. The root holds a String label, level 1 nodes hold Schema, level 2 nodes
     * hold Table, and level 3 or deeper nodes hold Column user objects, which is why handlers cast
     * by getLevel.
     */
    public static JTree objectTree;
    private String configPath;
    /**
     * Schemas returned by buildSchemaTree. The main tree is built from this list, and showSchema,
     * findSchema and findTable match entries in it by native name.
     */
    private List<Schema> visibleSchemas;
    /**
     * Every schema from engine.getSchemas. It is handed to both add-table dialogs and to the
     * discovery tree, so those see schemas that are hidden in the main tree as well.
     */
    private List<Schema> allSchemas;
    /**
     * Scratch list in populateSchemaTreeLimited. It collects the child tables made for one schema
     * and adds them to that schema only after the schema's tables have been walked.
     */
    private List<Table> selectedTables;
    /**
     * Session created anew by each connect method. It is static so that the static detail methods
     * can read its sample size.
     */
    private static SchemaSession engine;
    private JMenuBar menuBar;
    private JPanel detailPanel;
    /**
     * Shared detail grid. Depending on the selected level it lists a schema's tables, a table's
     * columns or a column's statistics. refreshDetails installs a fresh empty model before each
     * rebuild.
     */
    private static JTable columnTable;
    /**
     * Grey, disabled grid that shows the bucket statistics of a column picked in columnTable while
     * a table node is selected.
     */
    private static JTable statisticsTable;
    private static JLabel detailHeaderLabel;
    private static JLabel statisticsLabel;
    private JMenu fileMenu;
    private JMenuItem exitItem;
    private static JScrollPane columnScrollPane;
    private static JScrollPane statisticsScrollPane;
    /**
     * Editor for the SQL Type column of the table grid. When an edit commits, the table listener
     * passes its selected item to Column.setSqlType.
     */
    private static JComboBox sqlTypeCombo;
    private JButton removeButton;
    private JMenu helpMenu;
    private JToolBar toolBar;
    /**
     * Table last shown by showTableDetails. It is public so that code outside this class can read
     * it.
     */
    public static Table currentTable;
    public static JMenuItem renameItem;
    public static JMenuItem extractItem;
    private JMenuItem saveItem;
    /**
     * Toolbar save button. Its click handler returns early when it is disabled, because
     * mouseClicked still fires on a disabled JButton. Enabling it is therefore what makes a
     * toolbar save possible.
     */
    private static JButton saveButton;
	/**
	 * Dirty flag read by exit and by the File menu to enable Save. Edits set it. A successful
	 * exportSchema clears it, and so does connect when SchemaSession.isTreeShown() is false.
	 */
	private static boolean hasUnsavedChanges;
    private JMenuItem aboutItem;
    private static JButton moveUpButton;
    private static JButton moveDownButton;
    private static JButton removeColumnButton;
    /**
     * Running 1-based value for the Ordinal Position column. showTableDetails resets it to 1, and
     * addColumnRow advances it only for visible columns, so hidden columns leave no gaps in the
     * numbering.
     */
    private static int ordinalCounter;
    private static JMenuItem addColumnItem;
    private static JLabel rowCountLabel;
    private static JLabel titleLabel;
    private static JLabel rowCountValueLabel;
    private static JLabel rowsSampledLabel;
    private static JLabel mappedNameLabel;
    private static JLabel nativeNameLabel;
    private static JLabel nativeNameValueLabel;
    /**
     * Shared name editor for the selected schema, table or column. Schemas show it disabled. For
     * tables and columns, a committed value change or the Enter key calls commitRename.
     */
    private static JFormattedTextField nameField;
    private JMenuItem contentsItem;
    private Component glue;
    private JLabel logoLabel;
    private static JMenuItem primaryKeyItem;
	/**
	 * Brings the session's treeFrame to the front. connect enables it only when that frame exists,
	 * and the other connect methods leave it disabled.
	 */
	private JButton discoverButton;
    
    /**
     * Builds every widget and listener but loads no data: the tree stays empty until a connect
     * method runs. Detail widgets start hidden, and the show*Details methods reveal the ones that
     * apply to the selected level.
     */
    public SchemaToolFrame(String configPath, ToolFrame parentFrame)
    {
        // Takes the parent's graphics configuration so the frame opens on the same screen device
        // as the frame that created it.
        super(parentFrame.getGraphicsConfiguration());
        setMinimumSize(new Dimension(800, 600));
        
        // Closing the window goes through exit so that unsaved changes can be saved first.
        // DO_NOTHING_ON_CLOSE, set below, keeps Swing from closing the frame on its own.
        addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // The dispatcher sits on the global keyboard focus manager, so it sees key events for
        // every focused component in this application, not only this frame. It returns false, so
        // the events still reach their normal target.
        manager.addKeyEventDispatcher(new SaveKeyDispatcher());
        
        setTitle("Schema Tool");  
        // Icons are loaded from the classpath images folder. Plus, hide and save go on the
        // toolbar, and the logo goes at its right end after the glue.
        ImageIcon plusIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/images/plus.png")));
        ImageIcon hideIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/images/hide.png")));
        ImageIcon saveIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/images/save.png")));
        ImageIcon corpLogoIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/images/corpLogo.png")));
        Image im = Toolkit.getDefaultToolkit().getImage(SchemaToolFrame.class.getResource( "/images/form.png" ));
        setIconImage(im);
        this.configPath = configPath;
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setBounds(100, 100, 1080, 950);
        
        menuBar = new JMenuBar();
        setJMenuBar(menuBar);
        
        fileMenu = new JMenu("File");
        // Save is enabled from hasUnsavedChanges each time the File menu opens, instead of being
        // kept in step with every edit.
        fileMenu.addMenuListener(new MenuListener() {
			public void menuCanceled(MenuEvent e) {}

			public void menuDeselected(MenuEvent e) {}

			public void menuSelected(MenuEvent e) {
				if(hasUnsavedChanges) {
					saveItem.setEnabled(true);
				} else {
					saveItem.setEnabled(false);
				}
			}
        });
        menuBar.add(fileMenu);
        
        exitItem = new JMenuItem("Exit");
        exitItem.setIcon(new ImageIcon(SchemaToolFrame.class.getResource("/javax/swing/plaf/metal/icons/ocean/close.gif")));
        exitItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0)
            {
                exit();
            }
        });
        saveItem = new JMenuItem("Save");
        saveItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	// Same save path as the toolbar button, Ctrl+S and exit: export first, then clear
            	// the flag and the button. On failure both stay set, so exit still asks before
            	// closing.
            	try {
					engine.exportSchema();
					hasUnsavedChanges = false;					
					saveButton.setEnabled(false);
				} catch (AdapterException e1) {
					JOptionPane.showMessageDialog(new JFrame(), "The program has encountered an error saving." +
							"\nPlease check your settings and try again.\n\nMessage Text:\n\t" + e1.getMessage(), "Connection Error!", JOptionPane.ERROR_MESSAGE);
				}
            }
        });
        saveItem.setIcon(new ImageIcon(SchemaToolFrame.class.getResource("/javax/swing/plaf/metal/icons/ocean/floppy.gif")));
        fileMenu.add(saveItem);
        fileMenu.add(exitItem);
        
        helpMenu = new JMenu("Help");
        menuBar.add(helpMenu);
        
        aboutItem = new JMenuItem("About");
        // About is disabled while its window is open and re-enabled when that window is closed, so
        // it cannot be opened twice from this item.
        aboutItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) { 	
            	AboutFrame af = new AboutFrame();
            	af.addWindowListener(new WindowAdapter() {
        			public void windowClosing(WindowEvent e) {
        				aboutItem.setEnabled(true);
        			}
        		});
            	af.positionRelativeTo(getFrame());
            	af.setVisible(true);
            	aboutItem.setEnabled(false);
            }
        });
        
        contentsItem = new JMenuItem("Contents");
        contentsItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
	    		HelpLauncher.openHelp("ODBC", "schematool");
			}
        });
        helpMenu.add(contentsItem);
        helpMenu.add(aboutItem);
        
        contentPane = new JPanel();
        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        setContentPane(contentPane);
        contentPane.setLayout(new BorderLayout(0, 0));
        
        JSplitPane splitPane = new JSplitPane();
        splitPane.setMinimumSize(new Dimension(350, 25));
        // A resize weight of 0.1 gives the tree a tenth of any extra width and the detail panel
        // the rest.
        splitPane.setResizeWeight(0.1);
        contentPane.add(splitPane);

        // Created here because populateDiscoveryTree and the add dialogs need it, but it has no
        // place in this frame's layout.
        addTableTree = new JTree(); 
        
        objectTree = new JTree();
        objectTree.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        objectTree.setAlignmentX(Component.RIGHT_ALIGNMENT);

        objectTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Recomputes whether the hide button applies to the new selection, then redraws the detail
        // panel for the selected node in editable mode.
        objectTree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e)
            {
            	DefaultMutableTreeNode node = (DefaultMutableTreeNode) objectTree.getLastSelectedPathComponent();

            	// With nothing selected, e.g. once the selected node is hidden, nothing can be hidden.
            	if(node == null) {
            		removeButton.setEnabled(false);
            		return;
            	}
            	
            	// The hide button is blocked for the root and for any column that is a primary key
            	// or has an FK column. Schemas, tables and all other columns can be hidden.
            	if(node.getLevel() >= 3) {
            		Column column = (Column) node.getUserObject();
            		if(column.isPrimaryKey() || column.getFkColumn() != null) {
            			removeButton.setEnabled(false);
            		} else {
            			removeButton.setEnabled(true);
            		}
            	} else if (node.getLevel() == 0) {
            		removeButton.setEnabled(false);
            	} else {
            		removeButton.setEnabled(true);
            	}
            	
                TreePath path = e.getPath();
                if(path == null)
                	return;

                // readOnly false keeps columnTable editable. The level of the selected node then
                // picks which detail view is built.
                refreshDetails(path, false);
            }
        });
        addTableTree.setAutoscrolls(true);
        objectTree.setAutoscrolls(true);
        
        JScrollPane scrollPaneLeft1 = new JScrollPane();
        
        scrollPaneLeft1.setViewportView(objectTree); 

        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.setMinimumSize(new Dimension(0, 0));
        attachPopupMenu(objectTree, popupMenu);
        renameItem = new JMenuItem("Rename");
        // Renames the selected schema, table or column through an input dialog. The root is
        // skipped by the level check below. The new name is checked against the mapped names of
        // every sibling under the same parent.
        renameItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {     
            	DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) objectTree.getLastSelectedPathComponent();
            	
            	if(currentNode == null) return;

            	int level = currentNode.getLevel();
                if(level < 1) return;
                
                SchemaObject currentObject = (SchemaObject) currentNode.getUserObject();
                
            	DefaultTreeModel model = (DefaultTreeModel) objectTree.getModel();
            	String newName = JOptionPane.showInputDialog(null, "New Name:", "Rename", JOptionPane.QUESTION_MESSAGE);
            	// Cancel returns null and an empty entry is ignored silently, so in both cases
            	// nothing changes and no error is shown.
            	if(newName == null || newName.isEmpty()) return;
            	
            	DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) currentNode.getParent();
            	// As in the name field, a "$" or a name a sibling already has is refused.
            	for(int i = 0; i < parentNode.getChildCount(); i++) {
            		SchemaObject sibling = (SchemaObject) ((DefaultMutableTreeNode) parentNode.getChildAt(i)).getUserObject();
            		if(newName.contains("$") || (sibling != currentObject && newName.equals(sibling.getMappedName()))) {
            			showInvalidNameError();
            			return;
            		}
            	}
            	SchemaObject parentObject = (SchemaObject) parentNode.getUserObject();
            	// renameObject also rewrites foreign keys that point at a renamed table or column,
            	// and restores the old name if that cascade fails.
            	renameObject(parentObject, currentObject, newName);
            	
            	// Only table and column renames refresh the detail panel. A schema rename at level
            	// 1 leaves the panel as it was.
            	if(level == 2) {
            		showTableDetails(currentNode, columnTable, true);
            	} else if (level >= 3){
            		Table parentTable = (Table) parentNode.getUserObject();
            		showColumnDetails(parentTable, currentNode, statisticsTable, true);
            	}

				model.nodeChanged(new DefaultMutableTreeNode(currentObject));
				// updateUI repaints the whole tree so that the node shows the new mapped name.
				objectTree.updateUI();
				hasUnsavedChanges = true;
				saveButton.setEnabled(true);
            }
        });
        renameItem.setFont(new Font("Segoe UI", Font.BOLD, 10));
        renameItem.setIcon(new ImageIcon(SchemaToolFrame.class.getResource("/images/edit.png")));
        popupMenu.add(renameItem);

        extractItem = new JMenuItem("Extract New Table (Flat)");
        extractItem.setFont(new Font("Segoe UI", Font.BOLD, 10));
        // Opens the single-table add dialog, seeded with the selected table and its schema. The
        // popup enables this item only at level 2, where the parent is a Schema and the node a
        // Table.
        extractItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0)
            {
            	DefaultMutableTreeNode table = (DefaultMutableTreeNode) objectTree.getLastSelectedPathComponent();
            	DefaultMutableTreeNode schema = (DefaultMutableTreeNode) table.getParent();
            	if(table == null || schema == null) return;

				Schema sub = (Schema) schema.getUserObject();
				Table supTab = (Table) table.getUserObject();

				// The discovery tree is built the first time either add dialog is opened.
				if(!treeLoaded) populateDiscoveryTree(allSchemas);
				openAddTableDialog(sub, supTab);
            }
        });
        extractItem.setIcon(new ImageIcon(SchemaToolFrame.class.getResource("/images/plus_small.png")));
        popupMenu.add(extractItem);
        
        addColumnItem= new JMenuItem("Add Column");
        // The popup enables Add Column only for table nodes. Any exception, such as a cast
        // failure, is swallowed, so the action then does nothing.
        addColumnItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
		        DefaultMutableTreeNode node = (DefaultMutableTreeNode) objectTree.getLastSelectedPathComponent();
		        if(node == null) return;
		        
		        try {
			        Table table = (Table) node.getUserObject();
		        	addColumn(table, node);	        	
		        } catch (Exception e) {}
			}
		});
        addColumnItem.setFont(new Font("Segoe UI", Font.BOLD, 10));
        addColumnItem.setIcon(new ImageIcon(SchemaToolFrame.class.getResource("/images/plus_small_column.png")));
        popupMenu.add(addColumnItem);
        
        primaryKeyItem = new JMenuItem("Mark As Primary Key");
        // Looks up the selected column with its table and schema nodes. The popup offers this only
        // for columns, so the node sits at least three levels down.
        primaryKeyItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
					try {
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) objectTree.getLastSelectedPathComponent();
						DefaultMutableTreeNode tableNode = (DefaultMutableTreeNode) node.getParent();
						DefaultMutableTreeNode schemaNode = (DefaultMutableTreeNode) tableNode.getParent();
						if(node == null || tableNode == null || schemaNode == null) {
							return;
						}
						
						Schema schema = (Schema) schemaNode.getUserObject();
						Table table = (Table) tableNode.getUserObject();
						Column column = (Column) node.getUserObject();

						// Any failure is shown, including a table that has no current key.
						markPrimaryKey(schemaNode, schema, table, column);
					} catch (Exception e1) {
						showMessage(SchemaToolFrame.this, "Error Marking Primary Key", e1.getMessage(), null);
					}
			}
        });
        primaryKeyItem.setIcon(new ImageIcon(SchemaToolFrame.class.getResource("/images/key.png")));
        primaryKeyItem.setFont(new Font("Segoe UI", Font.BOLD, 10));
        popupMenu.add(primaryKeyItem);
        
        splitPane.setLeftComponent(scrollPaneLeft1); 
        
        detailPanel = new JPanel();
        detailPanel.setAutoscrolls(true);
        detailPanel.setMinimumSize(new Dimension(500, 0));
        detailPanel.setBackground(SystemColor.menu);
        detailPanel.setBorder(new SoftBevelBorder(BevelBorder.RAISED, null, null, null, null));
        splitPane.setRightComponent(detailPanel);
        detailHeaderLabel = new JLabel("Column Information");
        detailHeaderLabel.setVisible(false);
        // Six columns: a gap, a 200px label column, two growing value columns, a 20dlu button
        // column and a gap. Constraints below read column, row[, colspan, rowspan], so for example
        // 2, 11, 3, 5 spans columns 2 to 4 and rows 11 to 15.
        detailPanel.setLayout(new FormLayout(new ColumnSpec[] {
        		FormFactory.UNRELATED_GAP_COLSPEC,
        		ColumnSpec.decode("200px"),
        		ColumnSpec.decode("default:grow"),
        		ColumnSpec.decode("default:grow"),
        		ColumnSpec.decode("20dlu"),
        		FormFactory.UNRELATED_GAP_COLSPEC,},
				new RowSpec[] {
						RowSpec.decode("35px"),
						RowSpec.decode("5px"),
						RowSpec.decode("17px"),
						FormFactory.RELATED_GAP_ROWSPEC,
						RowSpec.decode("17px"),
						FormFactory.RELATED_GAP_ROWSPEC,
						RowSpec.decode("17px"),
						RowSpec.decode("28px"),
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						RowSpec.decode("1px"),
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						RowSpec.decode("pref:grow"),
						RowSpec.decode("10dlu"),
						RowSpec.decode("17px"),
						FormFactory.UNRELATED_GAP_ROWSPEC,
						RowSpec.decode("14px"),
						FormFactory.UNRELATED_GAP_ROWSPEC,
						RowSpec.decode("150px:grow"),
						FormFactory.UNRELATED_GAP_ROWSPEC,}));
    	
        nameField = new JFormattedTextField();
        // Any committed change to the field's value triggers commitRename, but empty text is
        // ignored here. Enter also calls commitRename, so one edit can arrive twice, and
        // commitRename returns at once when the name already matches.
        nameField.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				if(e.getPropertyName().equals("value")) {
					if(nameField.getText().isEmpty()) return;
					commitRename();
				}
			}
        });
        nameField.addKeyListener(new KeyAdapter() {
        	public void keyReleased(KeyEvent e) {
        		if(e.getKeyCode() == KeyEvent.VK_ENTER) {
        			commitRename();
        		}
        	}
        });
        nameField.setFont(new Font("Tahoma", Font.PLAIN, 10));
        nameField.setVisible(false);
        // Placeholder text only. Every show*Details method overwrites it before making the field
        // visible.
        nameField.setText("SampleName...");
        detailPanel.add(nameField, "3, 3, fill, fill");
        
		nativeNameValueLabel = new JLabel("NativeName");
        nativeNameValueLabel.setFont(new Font("Tahoma", Font.PLAIN, 11));
        nativeNameValueLabel.setVisible(false);
        detailPanel.add(nativeNameValueLabel, "3, 5, 2, 1, fill, fill");
        
        rowCountValueLabel = new JLabel("######");
        rowCountValueLabel.setVisible(false);
        detailPanel.add(rowCountValueLabel, "3, 7, 2, 1, left, top");        
        detailHeaderLabel.setFont(new Font("Tahoma", Font.BOLD, 14));
        
        detailPanel.add(detailHeaderLabel, "2, 9, 3, 1, fill, top");
        columnScrollPane = new JScrollPane();
        columnScrollPane.setMinimumSize(new Dimension(0, 0));
        columnScrollPane.setVisible(false);
        columnScrollPane.setBorder(new EtchedBorder(EtchedBorder.RAISED, null, null));
        detailPanel.add(columnScrollPane, "2, 11, 3, 5, fill, fill");
        
        columnTable = new JTable();
        columnTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        columnScrollPane.setViewportView(columnTable);

        // Acts only while a table node is selected. With the root, a schema or a column selected,
        // the cast to Table fails and the handler returns. It then shows the chosen column's
        // statistics in statisticsTable.
        columnTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) objectTree.getLastSelectedPathComponent();
				Table table;
				try {
					table = (Table) node.getUserObject();
				} catch (Exception e1) {
					return;
				}
				if(table == null) return;

				int row = columnTable.getSelectedRow();
				if(row == -1) return;
				
				// The move and remove buttons are enabled for any selected row first. Remove is
				// narrowed below once the column has been found.
				moveUpButton.setEnabled(true);
				moveDownButton.setEnabled(true);
				removeColumnButton.setEnabled(true);
				
				Column targetColumn = null;
				ArrayList<Column> columns;
				try {
					columns = table.getFlatColumns();
					if(columns == null) return;
				} catch (AdapterException e1) {
					return;
				}
				
				// Rows are matched to columns by the mapped name in the first cell. If mapped
				// names were duplicated, the loop has no break, so the last match wins.
				String columnName = (String) columnTable.getValueAt(row, 0);
				for(Column column : columns) {
					if(column.getMappedName().equals(columnName)) {
						targetColumn = column;
					}
				}
				if(targetColumn == null) return;
				
				// A detached node only carries the column into showColumnDetails, which reads
				// nothing but its user object.
				DefaultMutableTreeNode targetNode = new DefaultMutableTreeNode(targetColumn);

				try {
	            	if(targetColumn.isPrimaryKey() || targetColumn.getFkColumn() != null) {
	            		removeColumnButton.setEnabled(false);
	            	} else {
	            		removeColumnButton.setEnabled(true);
	            	}				
	            } catch (Exception e1) {
	            	removeColumnButton.setEnabled(false);
	            }
				
				// firstCall false fills only the statistics grid and leaves the table-level labels
				// and the column grid untouched.
				showColumnDetails(table, targetNode, statisticsTable, false);
				statisticsScrollPane.setVisible(true);
				statisticsTable.setVisible(true);
				statisticsLabel.setText("Column Statistics");
				statisticsLabel.setVisible(true);
			}
        });
		
		final ImageIcon upArrowIcon = new ImageIcon(SchemaToolFrame.class.getResource("/images/upArrow.png"));
		final ImageIcon downArrowIcon = new ImageIcon(SchemaToolFrame.class.getResource("/images/downArrow.png"));
		final ImageIcon removeIcon = new ImageIcon(SchemaToolFrame.class.getResource("/images/remove.png"));

        statisticsLabel = new JLabel("Column Statistics:");
        statisticsLabel.setVisible(false);
        moveUpButton = new JButton(upArrowIcon);
        // Move handlers run on mouse click and leave the disabled case to moveColumn, which
        // returns when no row is selected.
        moveUpButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                moveColumn(moveUpButton);
            }
        });
        moveUpButton.setPreferredSize(new Dimension(35, 35));
        detailPanel.add(moveUpButton, "5, 11, fill, top");
        moveUpButton.setToolTipText("Adjust Position (UP)");
        moveUpButton.setOpaque(false);
        moveUpButton.setFocusPainted(false);
        moveUpButton.setVisible(false);
        
        moveDownButton = new JButton(downArrowIcon);
        moveDownButton.addMouseListener(new MouseAdapter() {
        	public void mouseClicked(MouseEvent event) {
                moveColumn(moveDownButton);
        	}
        });
        moveDownButton.setPreferredSize(new Dimension(35, 35));
        detailPanel.add(moveDownButton, "5, 13, fill, top");
        moveDownButton.setToolTipText("Adjust Position (DOWN)");
        moveDownButton.setOpaque(false);
        moveDownButton.setFocusPainted(false);
        moveDownButton.setVisible(false);
        removeColumnButton = new JButton(removeIcon);
        removeColumnButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// mouseClicked still fires on a disabled button, so the enabled state is checked
				// here.
				if(!removeColumnButton.isEnabled()) return;

				int row = columnTable.getSelectedRow();
				if(row == -1) return;
				Column targetColumn = null;
				try {
					DefaultMutableTreeNode table = (DefaultMutableTreeNode) objectTree.getLastSelectedPathComponent();
					ArrayList<Column> columns = ((Table) table.getUserObject()).getFlatColumns();
					if(columns == null) return;
					
					// This handler matches on the Source Name column (index 1) against native
					// names and stops at the first hit. The selection and move handlers match
					// mapped names in column 0 instead.
					String columnName = (String) columnTable.getValueAt(row, 1);
					for(Column column : columns){
						if(column.getNativeName().equals(columnName)) {
							targetColumn = column;
							break;
						}
					}
					if(targetColumn == null) return;

					// The column is hidden in the model before its node is removed. addColumnRow
					// skips invisible columns, so the grid rebuilt below no longer lists it.
					targetColumn.setVisible(false); //hide column
					// Depth-first walk over the table node's subtree. The table node itself holds
					// a Table, so its cast to Column fails inside the inner try and the walk moves
					// on.
					Enumeration<?> nodes = table.depthFirstEnumeration();
					
					while(nodes.hasMoreElements()) {
						try {
							DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
							Column testColumn = (Column) node.getUserObject();
							if(testColumn.equals(targetColumn)) {
								table.remove(node);
								DefaultTreeModel model = (DefaultTreeModel) objectTree.getModel();
								model.nodeStructureChanged(table);
								break;
							}
						} catch(Exception e1) {
						}
					}
					
					// Rebuilds the column grid with its labels. The removed row disappears and the
					// ordinals are renumbered.
					showTableDetails(table, columnTable, true);
					hasUnsavedChanges = true;
					saveButton.setEnabled(true);
				} catch (Exception e1) {
					
				}
			}
        });
        removeColumnButton.setPreferredSize(new Dimension(38, 38));
        detailPanel.add(removeColumnButton, "5, 14");
        statisticsLabel.setFont(new Font("Tahoma", Font.BOLD, 14));
        detailPanel.add(statisticsLabel, "2, 17, 3, 1, fill, top");
        removeColumnButton.setToolTipText("Remove Column");
        removeColumnButton.setOpaque(false);
        removeColumnButton.setFocusPainted(false);
        removeColumnButton.setVisible(false);
        
        statisticsScrollPane = new JScrollPane();
        statisticsScrollPane.setVisible(false);
        statisticsScrollPane.setBorder(new EtchedBorder(EtchedBorder.RAISED, null, null));
        detailPanel.add(statisticsScrollPane, "2, 21, 3, 1, fill, fill");
        
        statisticsTable = new JTable();
        statisticsTable.setBackground(Color.LIGHT_GRAY);
        statisticsTable.setEnabled(false);
        statisticsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        statisticsScrollPane.setViewportView(statisticsTable);
        
        mappedNameLabel = new JLabel("Mapped Table Name:");
        mappedNameLabel.setVisible(false);
        detailPanel.add(mappedNameLabel, "2, 3, fill, fill");
        rowsSampledLabel = new JLabel("Rows Sampled:");
        rowsSampledLabel.setVisible(false);
        detailPanel.add(rowsSampledLabel, "2, 19, 3, 1, fill, top");
        nativeNameLabel = new JLabel("Native Table Name:");
        nativeNameLabel.setVisible(false);
        detailPanel.add(nativeNameLabel, "2, 5, fill, fill");
        rowCountLabel = new JLabel("Row Count:");
        rowCountLabel.setVisible(false);
        detailPanel.add(rowCountLabel, "2, 7, fill, fill");
        titleLabel = new JLabel("Table Information");
        titleLabel.setVisible(false);
        titleLabel.setFont(new Font("Tahoma", Font.BOLD, 14));
        
        detailPanel.add(titleLabel, "2, 1, 3, 1, left, fill");
        
        // These nine names are the only SQL types the grid's type editor offers. The value chosen
        // is passed to setSqlType as a string.
        sqlTypeCombo = new JComboBox();
        sqlTypeCombo.addItem("CHAR");
        sqlTypeCombo.addItem("VARCHAR");
        sqlTypeCombo.addItem("LONGVARCHAR");
        sqlTypeCombo.addItem("INTEGER");
        sqlTypeCombo.addItem("BIGINT");
        sqlTypeCombo.addItem("DOUBLE");
        sqlTypeCombo.addItem("VARBINARY");
        sqlTypeCombo.addItem("BOOLEAN");
        sqlTypeCombo.addItem("TIMESTAMP");
        sqlTypeCombo.setMaximumRowCount(12);
        
        toolBar = new JToolBar();
        contentPane.add(toolBar, BorderLayout.NORTH);
        JButton addButton = new JButton(plusIcon);
        // Builds the discovery tree on first use, then opens the dialog for adding several tables
        // from allSchemas.
        addButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
            	if(!treeLoaded) populateDiscoveryTree(allSchemas);
            	openAddTablesDialog();
            }
        });
        addButton.setBorderPainted(false);
        addButton.setToolTipText("Add Table(s)");
        toolBar.add(addButton);
        addButton.setOpaque(false);
        addButton.setFocusPainted(false);
        
        removeButton = new JButton(hideIcon);
        removeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// Checked because clicks reach a disabled button. The level check also keeps the
				// root, which holds a String, away from hideNode.
				if(!removeButton.isEnabled()) return;

				DefaultMutableTreeNode node = (DefaultMutableTreeNode) objectTree.getLastSelectedPathComponent();
				
				int level = node.getLevel();
				if(level < 1) return;

				hideNode(node);
			}
        });

        removeButton.setBorderPainted(false);
        removeButton.setToolTipText("Remove Object(s)");
        removeButton.setOpaque(false);
        removeButton.setFocusPainted(false);
        toolBar.add(removeButton);
        removeButton.setEnabled(false);
        
        saveButton = new JButton(saveIcon);
        saveButton.setBorderPainted(false);
        saveButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				if(!saveButton.isEnabled()) return;

				try {
					engine.exportSchema();
					hasUnsavedChanges = false;					
					saveButton.setEnabled(false);
				} catch (AdapterException e) {
					JOptionPane.showMessageDialog(new JFrame(), "The program has encountered an error saving." +
							"\nPlease check your settings and try again.\n\nMessage Text:\n\t" + e.getMessage(), "Connection Error!", JOptionPane.ERROR_MESSAGE);
				}
			}
        });
        
        discoverButton = new JButton("");
        // If the tree frame is hidden it is shown. Otherwise it is restored from minimized and
        // given focus.
        discoverButton.addMouseListener(new MouseAdapter() {
        	public void mouseClicked(MouseEvent arg0) {
        		if(!discoverButton.isEnabled()) return;
        		if(!engine.treeFrame.isVisible()) {
        			engine.treeFrame.setVisible(true);
        		} else {
        			engine.treeFrame.setState(Frame.NORMAL);
        			engine.treeFrame.requestFocus();
        		}
        	}
        });
        discoverButton.setBorderPainted(false);
        discoverButton.setOpaque(false);
        discoverButton.setFocusPainted(false);
        discoverButton.setIcon(new ImageIcon(SchemaToolFrame.class.getResource("/images/discover.png")));
        discoverButton.setToolTipText("Newly discovered native objects");
        discoverButton.setEnabled(false);
		toolBar.add(discoverButton);
        
        saveButton.setToolTipText("Save");
        saveButton.setOpaque(false);
        saveButton.setFocusPainted(false);
        toolBar.add(saveButton);
        
        glue = Box.createHorizontalGlue();
        toolBar.add(glue);
        
        logoLabel = new JLabel(corpLogoIcon);
        toolBar.add(logoLabel);
        	
        // The frame starts out dirty. Only connect clears this after loading, and only when
        // SchemaSession.isTreeShown() is false.
        hasUnsavedChanges = true;
		positionRelativeTo(parentFrame);
    }
    
	/**
	 * Hides a schema, table or column: it marks the object and all its descendants invisible,
	 * detaches the node, tells the tree model the parent changed and marks the frame dirty. A
	 * table still referenced by a foreign key is refused before anything changes.
	 */
	private final void hideNode(DefaultMutableTreeNode currentNode) {
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) currentNode.getParent();		
		SchemaObject currentTable = (SchemaObject) currentNode.getUserObject();
		
		// A table is kept if any visible table in its schema holds a column whose FK table is
		// "<schema native name>.<table name>": the native name for a native table, the mapped name
		// for an extracted one, as DocumentTable names them.
		if(2 == currentNode.getLevel()) {
			Schema parentSchema = (Schema) parent.getUserObject();
			Table targetTable = (Table) currentTable;
			
			// Example: with schema native name sales, a native table orders gives sales.orders,
			// while an extracted table mapped as orders_items gives sales.orders_items.
			String tableFk = parentSchema.getNativeName() + "." + (targetTable.isNativeType() ? currentTable.getNativeName() : currentTable.getMappedName());
			
			try {
            	for(Table table : parentSchema.getTables()) {
            		// Only visible tables count, so a reference held by an already hidden table
            		// does not block hiding.
            		if(table.isVisible()) {
	            		for(Column column : table.getColumns()) {
	            			String columnFk = column.getFkTable();
	                		if(tableFk.equals(columnFk)) {
	                			showMessage(this, "Error Removing Object", "Another table contains a column with a foreign key reference" +
	                					" to this table.  Cannot hide this table.", null);
	                			return;
	                		}
	            		}  
            		}
            	}
            } catch (Exception e1) {
            	showMessage(this, "Error Removing Object", "Unspecified error while checking for foreign key constraints." +
            			"  Table could not be removed.", null);
            	return;
            }
		}

		// The object is hidden first, then each direct child. Grandchildren are handled by
		// clearNodeChildren, which also empties those subtrees.
		currentTable.setVisible(false);
		int childCount = currentNode.getChildCount();
		for(int i = 0; i < childCount; i++ ) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) currentNode.getChildAt(i);
			if(child.getChildCount() > 0) {
				clearNodeChildren(child);
			}
			SchemaObject object = (SchemaObject) child.getUserObject();
			object.setVisible(false);
		}
		
		// Detaching happens only after every descendant has been marked invisible, because the
		// walk above reads the node's children.
		currentNode.removeAllChildren();
		currentNode.removeFromParent();

		DefaultTreeModel model = (DefaultTreeModel) objectTree.getModel();
		// Reloading the parent's structure makes the tree show the node's removal. The parent is
		// read before the detach, since getParent returns null afterwards.
		model.nodeStructureChanged(parent);
		hasUnsavedChanges = true;
		saveButton.setEnabled(true);
	}
	
	/**
	 * Chooses the rename by type so that table and column renames cascade to FK references.
	 * Schemas and any other objects just get the new mapped name.
	 */
	private static void renameObject(SchemaObject parent, SchemaObject current, String newName) {
		if(current instanceof Column) { 
	    	renameColumn((Table) parent, (Column) current, newName); 
		} else if (current instanceof Table) {
			renameTable((Table) current, newName);
		} else {
			current.setMappedName(newName);
		}
	}
    /**
     * Sets the new mapped name, then points every column in the schema whose FK table equals
     * schema native name plus the old mapped name at the new one. For example, table items in
     * schema sales renamed to lines turns FK sales.items into sales.lines. If fetching tables or
     * columns fails, the name and any FKs already rewritten are rolled back.
     */
    private static void renameTable(Table targetTable, String newName) {
    	String oldMappedName = targetTable.getMappedName();
    	targetTable.setMappedName(newName);
    	List<Column> alteredColumns = new ArrayList<Column>();
    	Schema parentSchema = targetTable.schema;
    	// Both FK strings are built from mapped names. The cascade reaches every table in the
    	// schema, hidden ones included.
    	String oldFk = parentSchema.getNativeName() + "." + oldMappedName;
    	String newFk = parentSchema.getNativeName() + "." + newName;
    	try {
    		for(Table table : parentSchema.getTables()) {
        		for(Column column : table.getColumns()) {
        			String columnFk = column.getFkTable();
            		if(oldFk.equals(columnFk)) {
            			column.setForeignKey(newFk, column.getFkColumn());
            			alteredColumns.add(column);
            		}
        		}        		
        	}
    	} catch (AdapterException e) {
    		// askOption serves only as a notice here and its answer is ignored. The rollback below
    		// runs whatever the user picks.
    		askOption(null, "Rename Error", "Problem cascading rename to child objects, reverting mapped name.", null);
    		targetTable.setMappedName(oldMappedName);
    		for(Column column : alteredColumns) column.setForeignKey(oldFk, column.getFkColumn());
    	}
    }
    /**
     * Rewrites references whose FK table equals "<schema native name>.<table mapped name>" and
     * whose FK column equals this column's old mapped name, pointing them at the new name. On
     * failure, the mapped name and those references are restored.
     */
    private static void renameColumn(Table targetTable, Column targetColumn, String newName) {
    	String oldMappedName = targetColumn.getMappedName();
    	targetColumn.setMappedName(newName);
    	List<Column> alteredColumns = new ArrayList<Column>();
    	// Only references to this column's own table are rewritten. That table is identified by
    	// its current mapped name, as renameTable writes it.
    	String oldFk = targetTable.schema.getNativeName() + "." + targetTable.getMappedName();
    	try {
    		Schema parentSchema = targetTable.schema;
        	for(Table table : parentSchema.getTables()) {
        		for(Column column : table.getColumns()) {
        			String columnFk = column.getFkTable();
            		if(oldFk.equals(columnFk)) {
            			if(oldMappedName.equals(column.getFkColumn())) {
            				column.setForeignKey(oldFk, newName);
            				alteredColumns.add(column);
            			}
            		}
        		}         		
        	}
    	} catch (AdapterException e) {
    		askOption(null, "Rename Error", "Problem cascading rename to child objects.  Reverting mapped name.", null);
    		targetColumn.setMappedName(oldMappedName);
    		for(Column column : alteredColumns) {
    			column.setForeignKey(oldFk, oldMappedName);
    		}
    	}
    }
    /**
     * Moves the primary key and rowid flags from the table's current key column to the given
     * column. It then rebuilds, in extracted tables of the same native table, the FK column copied
     * from the old key, and refreshes the tree and the detail grid. It throws when no key is
     * found.
     */
    protected void markPrimaryKey(DefaultMutableTreeNode schemaNode, Schema schema, Table table, Column column) throws Exception {
    		try {
				List<Column> columns = table.getFlatColumns();
				Column oldPrimary = null;
				for(Column col : columns) {
					if(col.isPrimaryKey()) {
						oldPrimary = col;
						break;
					}
				}
				// Nothing is changed when no key is found, because the flags are moved only after
				// this check.
				if(oldPrimary == null) throw new Exception("The Primary key could not be identified");

				//Set new primary key		
				oldPrimary.setPrimaryKey(false);
				oldPrimary.setRowid(false);
				column.setPrimaryKey(true);
				column.setRowid(true);
				
				//Update any remaining foreign keys
				List<Table> schemaTables = schema.getTables();
				List<Table> extractedTables = new ArrayList<Table>();
				// Collects the non-native tables that share this table's native name. Native
				// tables, this one included, are skipped.
				for(Table tab : schemaTables) {
					if(tab.isNativeType()) continue;
					if(tab.getNativeName().equals(table.getNativeName())) {
						extractedTables.add(tab);
					}
				}
				for(Table tab : extractedTables) {
					for(Column col : tab.getColumns()) {
						// In each such table, the first column that has an FK column and the old
						// key's native name is rebuilt from the new key. The break stops after
						// that one column.
						if(col.getFkColumn() != null && col.getNativeName().equals(oldPrimary.getNativeName())) {
							String oldName = column.getNativeName();
							String fk = col.getFkTable(); //foreign key table, restored below
							
							// copyProperties copies the new key's settings into this column. The
							// FK table is therefore saved before the copy and put back after it,
							// together with the native name, key flags and abbreviated name.
							col.copyProperties(column, true);
							col.setNativeName(oldName, true);
							col.setAbbreviatedName(oldName);
							// The mapped name becomes the table's mapped name plus the copied
							// column name, joined by an underscore except for native name _id. For
							// example, ORDERS with CUSTNO gives ORDERS_CUSTNO, and ORDERS with ID
							// for _id gives ORDERSID.
							if(col.getNativeName().equals("_id")) {
								renameObject(tab, col, table.getMappedName() + col.getMappedName());
							} else {
								renameObject(tab, col, table.getMappedName() + "_" + col.getMappedName());
							}
							col.setPrimaryKey(false);
							col.setRowid(false);
							// oldName holds the new key column's native name, so the FK now
							// targets that column within the saved FK table.
							col.setForeignKey(fk, oldName);
							break;
						}
					}
				}
				
				DefaultTreeModel model = (DefaultTreeModel) objectTree.getModel();

				// Every table node of this native table, extracted ones included, has each of its
				// column nodes reported as changed so that their labels are repainted.
				for(int i = 0; i < schemaNode.getChildCount(); i++) {
					DefaultMutableTreeNode tableNode = (DefaultMutableTreeNode) schemaNode.getChildAt(i);
					Table childTable = (Table) tableNode.getUserObject();
					if(childTable.getNativeName().equals(table.getNativeName())) {
						for(int j = 0; j < tableNode.getChildCount(); j++) {
							DefaultMutableTreeNode col = (DefaultMutableTreeNode) tableNode.getChildAt(j);
							model.nodeChanged(col);
						}
					}
				}
				
				// A detached node carries the column. showColumnDetails writes its statistics into
				// columnTable and hides the edit buttons.
				DefaultMutableTreeNode clickedNode = new DefaultMutableTreeNode();
				clickedNode.setUserObject(column);
				showColumnDetails(table, clickedNode, columnTable, true);				
				hasUnsavedChanges = true;
				saveButton.setEnabled(true);
			} catch (Exception e) {
				throw e;
			}
	}

    /**
     * askOption returns the chosen index as a string. "0" (Yes) saves, "2" (Cancel) and "-1" (the
     * prompt closed) keep the window open, and "1" (No) exits without saving. A save that fails
     * keeps the window open too. Leaving ends the whole JVM.
     */
    protected void exit()
    {
    	// Without unsaved changes the JVM ends at once, with no prompt.
    	if(hasUnsavedChanges) {
        	String response = askOption(this, "Unsaved Changes!", "Save Changes?", new Object[]{"Yes", "No", "Cancel"});
        	if(response.equals("0")) {
    			try {
    				engine.exportSchema();
    				hasUnsavedChanges = false;					
    				saveButton.setEnabled(false);
    			} catch (AdapterException e1) {
    				JOptionPane.showMessageDialog(new JFrame(), "The program has encountered an error saving." +
    						"\nPlease check your settings and try again.\n\nMessage Text:\n\t" + e1.getMessage(), "Connection Error!", JOptionPane.ERROR_MESSAGE);
    				return;
    			}
        	} else if (response.equals("2") || response.equals("-1")) {
        		return;
        	}
    	}
        System.exit(0);
    }

    /**
     * Applies nameField to the selected table or column. An unchanged name returns early. A name
     * that is empty, contains a dollar sign or is already used raises an exception that ends in
     * the invalid-name dialog. Schema nodes and columns deeper than level 3 are not renamed from
     * here.
     */
    protected void commitRename() {
    	try {
        	DefaultMutableTreeNode clickedNode = (DefaultMutableTreeNode) objectTree.getLastSelectedPathComponent();
        	DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) clickedNode.getParent();
        	String name = nameField.getText();
        	
        	// Makes repeated calls for one edit harmless, since the value listener and the Enter
        	// key can both call this method.
        	if(name.equals(((SchemaObject) clickedNode.getUserObject()).getMappedName())) {
        		return;
        	}
        	
        	// With no selection, clickedNode is null and the exception lands in the catch below,
        	// which shows the invalid-name dialog.
        	if(name.isEmpty() || name.contains("$")) throw new Exception("The name you have specified contains special characters that are not allowed.");

        	if(clickedNode.getLevel() == 2) {
        		List<Table> tables = ((Schema) parentNode.getUserObject()).getTables();
        		for(Table table : tables) {
        			// Compares against every table in the schema, hidden ones included. The
        			// table's own current name was already handled by the early return above.
        			if(table.getMappedName().equals(name)) throw new Exception("The name you have specified already exists.");
        		}
        		
        		Table table = (Table) clickedNode.getUserObject();
        		renameTable(table, name);
        		DefaultMutableTreeNode node = new DefaultMutableTreeNode(table);
        		((DefaultTreeModel) objectTree.getModel()).nodeChanged(node);
        		objectTree.updateUI();
				hasUnsavedChanges = true;
				saveButton.setEnabled(true);
        		// node is a detached node wrapping the table. showTableDetails reads only its user
        		// object and keeps it for later grid edits.
        		showTableDetails(node, columnTable, true);
        	} else if (clickedNode.getLevel() == 3) {
        		Table tab = (Table) parentNode.getUserObject();
        		List<Column> columns = tab.getColumns();
        		for(Column currentColumn : columns) {
        			if(currentColumn.getMappedName().equals(name)) throw new Exception("The name you have specified already exists.");
        		}
        		
        		Column column = (Column) clickedNode.getUserObject();
        		renameColumn(tab, column, name);
        		DefaultMutableTreeNode node = new DefaultMutableTreeNode(column);
        		((DefaultTreeModel) objectTree.getModel()).nodeChanged(node);
        		objectTree.updateUI();
				hasUnsavedChanges = true;
				saveButton.setEnabled(true);
        		showColumnDetails(tab, node, columnTable, true);
        	}
    	} catch (Exception e) {
    		// Focus goes back to the tree before the dialog, so that focus leaving the field does
    		// not commit the same rejected value again.
    		objectTree.requestFocus();
    		showInvalidNameError();    		
    	}
	}

    /**
     * The dialog receives this frame, the table and its tree node. The column it adds reaches the
     * tree through that node.
     */
    protected void addColumn(Table tab, DefaultMutableTreeNode node) {
    	new AddColumnDialog(this, tab, node);
    }
    
	/**
	 * Moves the selected grid row one visible position up or down by swapping entries in the list
	 * that getFlatColumns returns. It then rebuilds the table node's children from the visible
	 * columns in the new order and reselects the moved row. Hidden columns stay in the list but
	 * are stepped over.
	 */
	protected void moveColumn(JButton button) {
		int row = columnTable.getSelectedRow();
		if(row == -1) return;
		DefaultMutableTreeNode tableNode = (DefaultMutableTreeNode) objectTree.getLastSelectedPathComponent();
		if(tableNode == null) return;
		
		Table table = (Table) tableNode.getUserObject();
		ArrayList<Column> columns;
		try {
			columns = table.getFlatColumns();
			if(columns == null) return;
		} catch (AdapterException e1) {
			return;
		}
		
		String columnName = (String) columnTable.getValueAt(row, 0);
		Column targetColumn = null;
		for(Column column : columns) {
			if(column.getMappedName().equals(columnName)) {
				targetColumn = column;
			}
		}
		if(targetColumn == null) return;

		// The first row cannot move up and the last row cannot move down. The grid holds only
		// visible columns, so these are the first and last visible ones.
		if(row == 0 && button.equals(moveUpButton)) {
			return;
		} else if(row == columnTable.getRowCount() - 1 && button.equals(moveDownButton)) {
			return;
		}

		// lastIndex tracks the last visible column before the target, so moving up swaps with the
		// nearest visible column above. For example, with visible A at 0, hidden H at 1 and target
		// B at 2, lastIndex is 0 when B is reached, so A and B swap and H stays at 1.
		int lastIndex = 0;
		for(int i = 0; i < columns.size(); i++) {
			Column column = columns.get(i);
			if(column.equals(targetColumn)) {
				if(button.equals(moveUpButton)) {
					Collections.swap(columns, i, lastIndex);
					break;
				} else if(button.equals(moveDownButton)) {
					// Moving down swaps with the next visible column and skips hidden ones. For
					// example, B at 2, hidden H at 3 and C at 4 swaps B and C.
					for(int j = i + 1; j < columns.size(); j++) {
						Column nextColumn = columns.get(j);
						if(nextColumn.isVisible()) {
							Collections.swap(columns, i, j);
							break;
						}
					}
					break;
				}
			}
			if(column.isVisible()) {
				lastIndex = i;
			}
		}

		// Children are rebuilt from the list order, so the tree shows the same order as the grid.
		tableNode.removeAllChildren();
		for(Column column : columns) {
			if(!column.isVisible()) continue;
			DefaultMutableTreeNode n = new DefaultMutableTreeNode(column);
			tableNode.add(n);
		}
		
		((DefaultTreeModel) objectTree.getModel()).nodeStructureChanged(tableNode);
		showTableDetails(tableNode, columnTable, true);
		// showTableDetails rebuilt the grid and lost the selection, so the row one step away is
		// selected again. That fires the grid's selection listener, which shows the moved column's
		// statistics.
		if(button.equals(moveUpButton)) {
			columnTable.setRowSelectionInterval(row - 1, row - 1);
		} else {
			columnTable.setRowSelectionInterval(row + 1, row + 1);
		}
		hasUnsavedChanges = true;
		saveButton.setEnabled(true);
	}

    /**
     * Resets the column grid with an empty model and disables the move and remove buttons. It then
     * builds the view by node depth: 1 schema, 2 table, 3 or more column, and anything else (the
     * root) hides every detail widget. readOnly disables editing of the grid.
     */
    public static void refreshDetails(TreePath path, boolean readOnly) {
        // Column auto-creation is on while the new models are filled, so their TableColumns exist
        // when editors and renderers are fetched by index. It is switched off again at the end.
        columnTable.setAutoCreateColumnsFromModel(true);
    	moveUpButton.setEnabled(false);
    	moveDownButton.setEnabled(false);
    	removeColumnButton.setEnabled(false);
    	if(readOnly) {
    		columnTable.setEnabled(false);
    	} else {
    		columnTable.setEnabled(true);
    	}
    	DefaultTableModel model = new DefaultTableModel();
    	columnTable.setModel(model);
        DefaultMutableTreeNode selectedNode = ((DefaultMutableTreeNode) path.getLastPathComponent());
		int level = selectedNode.getLevel();
        if(level == 1)
			showDatabaseDetails(selectedNode);
		else if (level == 2) {
			showTableDetails(selectedNode, columnTable, true);			
		} else if (level >= 3) {
			showColumnDetails((Table) ((DefaultMutableTreeNode) selectedNode.getParent()).getUserObject(), selectedNode, columnTable, true);
		} else {
			hideDetailPanels();
		}
		columnTable.setAutoCreateColumnsFromModel(false);
    }

    /**
     * Opens a session from host and port, builds the schema lists, then rebuilds objectTree from
     * visibleSchemas. A connection error is shown unless its message is exactly canceled and is
     * rethrown in every case. A schema-list error is shown and rethrown too.
     */
    public void connect(final String hostName, final int port, final JProgressBar progressBar) throws Exception
    {
    	try {
	    	engine = new SchemaSession(hostName, port, configPath);
	        engine.connect();
	    } catch (Exception aex) {
	    	// A message of exactly canceled suppresses the dialog. The exception is still
	    	// rethrown, so callers learn that no session is connected.
	    	if(!aex.getMessage().equals("canceled")) {
		    	JOptionPane.showMessageDialog(new JFrame(), "The program has encountered an error establishing a connection using" +
		    			" the settings you provided. \n\nPlease check your settings and try again.\n\n" +
		    			"Message Text:\n\t" + aex.getMessage(), "Connection Error!", JOptionPane.ERROR_MESSAGE);
	    	}
	    	throw aex;
	    }
		visibleSchemas = null;
        try
        {
            visibleSchemas = engine.buildSchemaTree(progressBar);
            allSchemas = engine.getSchemas();
            if(null != engine.treeFrame) {
            	Dimension size = this.getSize();
            	// Centres treeFrame using this frame's size. For example, a 1080x950 frame and a
            	// 400x300 tree frame give the location (340, 325).
            	engine.treeFrame.setLocation(size.width / 2 - engine.treeFrame.getSize().width / 2, size.height / 2 - engine.treeFrame.getSize().height / 2);
            	discoverButton.setEnabled(true);
            } else {
            	discoverButton.setEnabled(false);
            }
        }
        catch(AdapterException aex2)
        {
            JOptionPane.showMessageDialog(new JFrame(), "The program has encountered an error while fetching the schema list. " + aex2.getMessage(), "Schema Fetch Error!",
                    JOptionPane.ERROR_MESSAGE);
            
            throw aex2;
        }
        objectTree.setCellRenderer(new SchemaTreeIconRenderer());
        // The root carries a String label. That is why level 0 is excluded wherever user objects
        // are cast to schema types.
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Available Schemas " + engine.getDisplayName());
        objectTree.setModel(new DefaultTreeModel(rootNode));
        objectTree.expandRow(0);

        // populateSchemaTree replaces the model just set and marks the frame dirty. The check
        // below then decides the dirty flag for this path.
        populateSchemaTree(visibleSchemas);
        objectTree.expandRow(0);
        // isTreeShown decides whether the freshly loaded tree counts as an unsaved change. This is
        // the only place where loading clears the flag.
        if(SchemaSession.isTreeShown()) {
        	hasUnsavedChanges = true;
        	saveButton.setEnabled(true);
        } else {
        	hasUnsavedChanges = false;
        	saveButton.setEnabled(false);
        }
    }
    /**
     * As in connect, a schema-list error here is shown and rethrown.
     */
    public void connectCustom(final String hostName, final int port, String databaseName, String userName, String password, String configOptions, final JProgressBar progressBar) throws Exception {
    	// Unlike connect, the session gets the database, credentials and options. Only an
    	// AdapterException from connect is caught and shown; other exceptions propagate without a
    	// dialog.
    	engine = new SchemaSession(this.configPath, hostName, port, databaseName, userName, password, configOptions);
    	try {
    		engine.connect();
    	} catch (AdapterException aex) {
    		if(!aex.getMessage().equals("canceled")) {
		    	JOptionPane.showMessageDialog(new JFrame(), "The program has encountered an error establishing a connection using" +
		    			" the settings you provided. \n\nPlease check your settings and try again.\n\n" +
		    			"Message Text:\n\t" + aex.getMessage(), "Connection Error!", JOptionPane.ERROR_MESSAGE);
    		}
    		throw aex;
    	}
		visibleSchemas = null;
        try
        {
            visibleSchemas = engine.buildSchemaTree(progressBar);
            allSchemas = engine.getSchemas();
        }
        catch(AdapterException aex2)
        {
            JOptionPane.showMessageDialog(new JFrame(), "The program has encountered an error while fetching the schema list. " + aex2.getMessage(), "Schema Fetch Error!",
                    JOptionPane.ERROR_MESSAGE);
            throw aex2;
        }
        objectTree.setCellRenderer(new SchemaTreeIconRenderer());
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Available Schemas " + engine.getDisplayName());
        objectTree.setModel(new DefaultTreeModel(rootNode));
        objectTree.expandRow(0);

        // Builds the discovery tree at once, then hides every schema, table and column, nested
        // columns included, and switches them to mapped names. objectTree keeps only its root
        // here.
        populateDiscoveryTree(allSchemas);
        for(Schema sub : visibleSchemas) {
        	sub.setVisible(false);
        	sub.setUseNativeName(false);
        	for(Table tab : sub.getTables()) {
        		tab.setVisible(false);
        		tab.setUseNativeName(false);
        		for(Column col : tab.getColumns()) {
        			col.setVisible(false);
        			col.setUseNativeName(false);
        			List<Column> childColumns = col.getChildren();
        			if(childColumns.isEmpty()) {
        				continue;
        			} else {
        				resetColumnFlags(childColumns);
        			}
        		}
        	}
        }
    }
    /**
     * Recursively hides each column and its descendants and clears their native-name flag. An
     * empty child list ends the recursion on that branch.
     */
    private final void resetColumnFlags(List<Column> columns) {
    	for(Column col : columns) {
			col.setVisible(false);
			col.setUseNativeName(false);
			List<Column> childColumns = col.getChildren();
			if(childColumns.isEmpty()) {
				continue;
			} else {
				resetColumnFlags(childColumns);
			}

    	}
    }

    /**
     * Loads like connectCustom, then builds the tree with populateSchemaTree from flat column
     * lists. That leaves the frame marked dirty, and the discover button stays disabled.
     */
    public void connectFlattened(final String hostName, final int port, String databaseName, String userName, String password, String configOptions, final JProgressBar progressBar) throws Exception {
    	engine = new SchemaSession(configPath, hostName, port, databaseName, userName, password, configOptions);
    	try {
    		engine.connect();
    	} catch (AdapterException aex) {
    		if(!aex.getMessage().equals("canceled")) {
		    	JOptionPane.showMessageDialog(new JFrame(), "The program has encountered an error establishing a connection using" +
		    			" the settings you provided. \n\nPlease check your settings and try again.\n\n" +
		    			"Message Text:\n\t" + aex.getMessage(), "Connection Error!", JOptionPane.ERROR_MESSAGE);
    		}
    		throw aex;
    	}
		visibleSchemas = null;
        try
        {
            visibleSchemas = engine.buildSchemaTree(progressBar);
            allSchemas = engine.getSchemas();
        }
        catch(AdapterException aex2)
        {
            JOptionPane.showMessageDialog(new JFrame(), "The program has encountered an error while fetching the schema list. " + aex2.getMessage(), "Schema Fetch Error!",
                    JOptionPane.ERROR_MESSAGE);
            throw aex2;
        }
        objectTree.setCellRenderer(new SchemaTreeIconRenderer());
        populateSchemaTree(visibleSchemas);
        objectTree.expandRow(0);
    }

    /**
     * Like connectFlattened, but it catches any exception from connect and builds the tree with
     * populateSchemaTreeLimited, passing limit on to resolveTables.
     */
    public void connectNormalized(final String hostName, final int port, String databaseName, String userName, String password, String configOptions, final int limit, final JProgressBar progressBar) throws Exception {
    	engine = new SchemaSession(configPath, hostName, port, databaseName, userName, password, configOptions);
    	try {
    		engine.connect();
    	} catch (Exception tex) {
    		if(!tex.getMessage().equals("canceled")) {
		    	JOptionPane.showMessageDialog(new JFrame(), "The program has encountered an error establishing a connection using" +
		    			" the settings you provided. \n\nPlease check your settings and try again.\n\n" +
		    			"Message Text:\n\t" + tex.getMessage(), "Connection Error!", JOptionPane.ERROR_MESSAGE);
    		}
    		throw tex;
    	}
		visibleSchemas = null;
        try
        {
            visibleSchemas = engine.buildSchemaTree(progressBar);
            allSchemas = engine.getSchemas();
        }
        catch(AdapterException aex2)
        {
            JOptionPane.showMessageDialog(new JFrame(), "The program has encountered an error while fetching the schema list. " + aex2.getMessage(), "Schema Fetch Error!",
                    JOptionPane.ERROR_MESSAGE);
            throw aex2;
        }
        objectTree.setCellRenderer(new SchemaTreeIconRenderer());
        populateSchemaTreeLimited(visibleSchemas, limit);
        objectTree.expandRow(0);
    }

    /**
     * Like populateSchemaTree, but each column with child columns is split into separate child
     * tables via resolveTables with the given limit. The parent column and its children are then
     * hidden.
     */
    private final void populateSchemaTreeLimited(List<Schema> schemas, int limit)
    {
        visibleSchemas = schemas;
		// A null list keeps the current tree model and only expands its first row.
		if(null == schemas) {
			objectTree.expandRow(0);
            return;
		}

		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Available Schemas " + engine.getDisplayName());
        objectTree.setModel(new DefaultTreeModel(rootNode));
        DefaultMutableTreeNode schemaNode;
        List<Table> tables = null;
        DefaultMutableTreeNode tableNode;
        List<Column> columns = null;
        DefaultMutableTreeNode columnNode;
        Schema schema;

        // Schemas, and then each schema's tables, are sorted in place by their natural order
        // before nodes are added.
        Collections.sort(schemas);
		for(Iterator<Schema> sIter = schemas.iterator(); sIter.hasNext();)
        {
            schema = sIter.next();
            schema.setUseNativeName(false);
            schemaNode = new DefaultMutableTreeNode(schema);
            // Hidden schemas and tables get no node, and nothing inside them is walked.
            if(schema.isVisible()) {
            	rootNode.add(schemaNode);
            } else {
            	continue;
            }
            
            try
            {
                tables = schema.getTables();
            }
            catch(AdapterException aex)
            {
                tables = null;
                JOptionPane.showMessageDialog(new JFrame(), "The program has encountered an error while fetching the table list. " + aex.getMessage(), "Table Fetch Error!",
                        JOptionPane.ERROR_MESSAGE);
            }
            if(null == tables)
                continue;		

            Collections.sort(tables);
            selectedTables = new ArrayList<Table>();
    		for(Iterator<Table> tIter = tables.iterator(); tIter.hasNext();)
            {
                Table table = tIter.next();
                // Tables with native name system.indexes are never shown.
                if(table.getNativeName().equals("system.indexes")) continue;
                table.setUseNativeName(false);
                tableNode = new DefaultMutableTreeNode(table);

                if(table.isVisible()) {
                	schemaNode.add(tableNode);
                } else {
                	continue;
                }
                try
                {
                    columns = table.getColumns();
                }
                catch(AdapterException aex1)
                {
                    JOptionPane.showMessageDialog(new JFrame(), "The program has encountered an error while fetching columns from the database. " + aex1.getMessage(), "Column Fetch Error!",
                            JOptionPane.ERROR_MESSAGE);
                    // A column fetch error stops the whole build, leaving the tree only partly
                    // filled.
                    return;
                }
                if(null == columns)
                    continue;

        		for(Iterator<Column> cIter = columns.iterator(); cIter.hasNext();)
                {
                    Column column = cIter.next();
                    column.setUseNativeName(false);
                    columnNode = new DefaultMutableTreeNode(column);
                    List<Column> childColumns = column.getChildren();
                    if(childColumns.isEmpty()) {
	                    if(column.isVisible()) tableNode.add(columnNode);
                    } else {
                        ArrayList<Table> childTables;
						try {
							// Each child table goes straight under the schema node, beside the
							// table it came from, with only its visible columns as children.
							childTables = column.resolveTables(engine.getAdapter(), schema, table, column.getChildren(), limit);
							if(childTables == null) continue;
							for(Table childTable : childTables) {
								DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(childTable);
								schemaNode.add(childNode);
								for(Column childCol : childTable.getColumns()) {
									if(!childCol.isVisible()) continue;
									childNode.add(new DefaultMutableTreeNode(childCol));
								}
								selectedTables.add(childTable);
							}
						} catch (AdapterException e) {
							// If resolveTables fails, the parent column keeps its visibility,
							// because the hiding below is skipped.
							continue;
						}
                        column.setVisible(false);
                        column.hideChildren();
                    }
                }
            }
    		// Child tables join the schema only after its table loop has finished, so the list
    		// being walked does not change mid-loop.
    		for(Table table : selectedTables) {
    			schema.addTable(table);
    		}
        }
        objectTree.expandRow(0);
    }

    /**
     * Rebuilds objectTree from the given schemas. Each visible schema goes under the root, each
     * visible table under its schema (sorted, system.indexes skipped), and each visible column
     * from the table's flat list under its table. Native-name display is switched off at every
     * level so mapped names show. The frame is marked dirty on a null list or a full build; a
     * column fetch error returns before that.
     */
    final void populateSchemaTree(List<Schema> schemas)
    {
        visibleSchemas = schemas;
		if(null == schemas) {
			objectTree.expandRow(0);
			hasUnsavedChanges = true;
			saveButton.setEnabled(true);
            return;
		}

		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Available Schemas " + engine.getDisplayName());
        objectTree.setModel(new DefaultTreeModel(rootNode));
        DefaultMutableTreeNode schemaNode;
        List<Table> tables = null;
        DefaultMutableTreeNode tableNode;
        List<Column> columns = null;
        DefaultMutableTreeNode columnNode;
        Schema schema;

        Collections.sort(schemas);
		for(Iterator<Schema> sIter = schemas.iterator(); sIter.hasNext();)
        {
            schema = sIter.next();
            schema.setUseNativeName(false);
            schemaNode = new DefaultMutableTreeNode(schema);

            if(schema.isVisible()) {
            	rootNode.add(schemaNode);
            } else {
            	continue;
            }
            
            try {
                tables = schema.getTables();
            } catch(AdapterException aex) {
                tables = null;
                JOptionPane.showMessageDialog(new JFrame(), "The program has encountered an error while fetching the table list. " + aex.getMessage(), "Table Fetch Error!", JOptionPane.ERROR_MESSAGE);
            }
            if(null == tables) continue;
            // A schema with no tables keeps its node but gets no children.
            if(tables.isEmpty()) {
            	continue;
            }
            Collections.sort(tables);
    		for(Iterator<Table> tIter = tables.iterator(); tIter.hasNext();) {
                Table table = tIter.next();
                if(table.getNativeName().equals("system.indexes")) continue;
                table.setUseNativeName(false);
                tableNode = new DefaultMutableTreeNode(table);

                if(table.isVisible()) {
                	schemaNode.add(tableNode);
                } else {
                	continue;
                }
                try {
                    columns = table.getFlatColumns();
                } catch(AdapterException aex1) {
                    JOptionPane.showMessageDialog(new JFrame(), "The program has encountered an error while fetching columns from the database. " + aex1.getMessage(), "Column Fetch Error!",
                            JOptionPane.ERROR_MESSAGE);
                    // A column fetch error returns early, so the tree stays partly built and the
                    // dirty flag is not set by this call.
                    return;
                }
                if(null == columns) continue;
                if(columns.isEmpty()) continue;
                
        		for(Iterator<Column> cIter = columns.iterator(); cIter.hasNext();) {
                    Column column = cIter.next();
                    column.setUseNativeName(false);
                    columnNode = new DefaultMutableTreeNode(column);
                    if(column.isVisible()) tableNode.add(columnNode);
                }
            }
        }

        objectTree.expandRow(0);
		hasUnsavedChanges = true;
		saveButton.setEnabled(true);
    }
    
    /**
     * Fills addTableTree with every schema, visible or not, and each native table shown by native
     * name. Extracted tables are left out. Columns are sorted, and nested child columns are added
     * through addColumnNodes.
     */
    private final void populateDiscoveryTree(List<Schema> schemas) {
        if(null != schemas)
        {
            DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Available Schemas " + engine.getDisplayName());
            addTableTree.setModel(new DefaultTreeModel(rootNode));
            DefaultMutableTreeNode schemaNode;
            List<Table> tables = null;
            DefaultMutableTreeNode tableNode;
            List<Column> columns = null;
            DefaultMutableTreeNode columnNode;
            Schema schema;

    		for(Iterator<Schema> sIter = schemas.iterator(); sIter.hasNext();)
            {
                schema = sIter.next();
                schema.setUseNativeName(true);
                schemaNode = new DefaultMutableTreeNode(schema);
                rootNode.add(schemaNode);
                try
                {
                    tables = schema.getTables();
                }
                catch(AdapterException aex)
                {
                    JOptionPane.showMessageDialog(new JFrame(), "The program has encountered an error while fetching the table list. " + aex.getMessage(), "Table Fetch Error!",
                            JOptionPane.ERROR_MESSAGE);
                }
                if(null == tables)
                    continue;		

                Collections.sort(tables);
        		for(Iterator<Table> tIter = tables.iterator(); tIter.hasNext();)
                {
                    Table table = tIter.next();
                    if(table.getNativeName().equals("system.indexes")) continue;
                    // Only native tables are listed. Extracted tables are skipped before any node
                    // is made for them.
                    if(table.isNativeType()) table.setUseNativeName(true);
                    else continue;
                    tableNode = new DefaultMutableTreeNode(table);
                    schemaNode.add(tableNode);
                    try
                    {
                        columns = table.getColumns();
                    }
                    catch(AdapterException aex1)
                    {
                        JOptionPane.showMessageDialog(new JFrame(), "The program has encountered an error while fetching columns from the database. " + aex1.getMessage(), "Column Fetch Error!",
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    if(null == columns)
                        continue;

                    // Columns are sorted in place, so this also reorders the list returned by
                    // getColumns.
                    Collections.sort(columns);
            		for(Iterator<Column> cIter = columns.iterator(); cIter.hasNext();)
                    {
                        Column column = cIter.next();
                        column.setUseNativeName(true);
                        columnNode = new DefaultMutableTreeNode(column);
                        tableNode.add(columnNode);
                        ArrayList<Column> childColumns = column.getChildren();
                        if(childColumns.isEmpty()) continue;
                        for(Column child : childColumns) {
                        	addColumnNodes(child, columnNode);
                        }
                    }
                }
            }
        }
		// Set even when schemas is null or a column error returned early. Either way, the add
		// actions will not try to rebuild the tree.
		treeLoaded = true;
    }

    private final void openAddTablesDialog() {
    	new AddTablesDialog(addTableTree, this, allSchemas, engine, sqlTypeCombo);
    }
    
    /**
     * Adds a node for the column under node. A column with children gets its children added under
     * its own node first, so a whole nested path appears. For example, a with children b and c
     * gives node a holding b and c.
     */
    private final void addColumnNodes(Column column, DefaultMutableTreeNode node) {
    	List<Column> childColumns = column.getChildren();
        DefaultMutableTreeNode columnNode = new DefaultMutableTreeNode(column);
        if(childColumns.isEmpty()) {
        	node.add(columnNode);	
        } else {
        	for(Column childColumn : childColumns) {
        		addColumnNodes(childColumn, columnNode);
        	}
        	node.add(columnNode);
        }
    	
    }
    
    /**
     * Like openAddTablesDialog, but the dialog is also given the schema and table picked through
     * Extract New Table.
     */
    private final void openAddTableDialog(Schema schema, Table table) {
		new AddTablesDialog(addTableTree, this, allSchemas, engine, schema, table, sqlTypeCombo);
    }

    /**
     * Depth-first: each child is hidden before its own subtree. childCount is read once and the
     * children are detached only after the loop, so the indexed walk is not disturbed.
     */
    private static void clearNodeChildren(DefaultMutableTreeNode currentNode) {
		int childCount = currentNode.getChildCount();
		for(int i = 0; i < childCount; i++ ) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) currentNode.getChildAt(i);
			SchemaObject object = (SchemaObject) child.getUserObject();
			object.setVisible(false);
			if(child.getChildCount() > 0) {
				clearNodeChildren(child);
			}
		}
		// Detaching the children drops the subtree from the tree. The objects stay in the model,
		// marked invisible.
		currentNode.removeAllChildren();
	}
    
    /**
     * Hides every detail widget. refreshDetails uses it for the root, which has no details to
     * show.
     */
    public static void hideDetailPanels() {
	    rowCountLabel.setVisible(false);
	    titleLabel.setVisible(false);
	    rowCountValueLabel.setVisible(false);
	    rowsSampledLabel.setVisible(false);
	    mappedNameLabel.setVisible(false);
	    nativeNameLabel.setVisible(false);
	    nativeNameValueLabel.setVisible(false);
	    nameField.setVisible(false);
	    columnScrollPane.setVisible(false);
	    statisticsScrollPane.setVisible(false);
		detailHeaderLabel.setVisible(false);

		statisticsLabel.setVisible(false);
		moveUpButton.setVisible(false);
		moveDownButton.setVisible(false);
		removeColumnButton.setVisible(false);
    }
    
    /**
     * Shows the move and remove buttons when the grid lists editable columns. Hiding them also
     * hides the statistics label. The header label above the grid is made visible in both cases.
     */
    public static void setEditControlsVisible(boolean visible) {
    	columnScrollPane.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
        statisticsScrollPane.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
        
		if(visible) {
			moveUpButton.setVisible(true);
			moveDownButton.setVisible(true);
			removeColumnButton.setVisible(true);
		} else {
			moveUpButton.setVisible(false);
			moveDownButton.setVisible(false);
			removeColumnButton.setVisible(false);
			statisticsLabel.setVisible(false);
		}
		detailHeaderLabel.setVisible(true);
    }
    
    /**
     * Fills the panel for a schema: its mapped and native names, with the name field disabled, and
     * a grey read-only grid with one row per table, hidden tables included.
     */
    public static void showDatabaseDetails(DefaultMutableTreeNode treeNodeSelected) {
    	Schema parentSchema = (Schema) treeNodeSelected.getUserObject();
        titleLabel.setText("Database Information");
		titleLabel.setVisible(true);
	    mappedNameLabel.setText("Mapped Database Name:");
	    mappedNameLabel.setVisible(true);
	    nameField.setText(parentSchema.getMappedName());
	    nameField.setEnabled(false);
	    nameField.setVisible(true);

	    nativeNameLabel.setVisible(true);
	    nativeNameLabel.setText("Native Database Name:");
	    nativeNameValueLabel.setText(parentSchema.getNativeName());
	    nativeNameValueLabel.setVisible(true);
	    rowCountLabel.setVisible(false);
	    rowCountValueLabel.setVisible(false);
		detailHeaderLabel.setText("Table Information");
		detailHeaderLabel.setVisible(true);
        columnScrollPane.setVisible(true);
        statisticsLabel.setVisible(false);
        rowsSampledLabel.setVisible(false);
        statisticsScrollPane.setVisible(false);
        
        DefaultTableModel model = (DefaultTableModel) columnTable.getModel();
        columnTable.setEnabled(false);
        columnTable.setBackground(Color.LIGHT_GRAY);
        
        model.setRowCount(0);
    	model.setColumnCount(0);
        model.addColumn("Table Name");
        model.addColumn("Is Visible");
        try {
			List<Table> tables = parentSchema.getTables();
			for(Table t : tables) {
				String visibility = "False";
				// Visibility is read from the visible field, and every table, hidden or not,
				// appears with True or False.
				if(t.visible) visibility = "True";
				String[] rowData = {t.getMappedName(), visibility};
				model.addRow(rowData);
			}
        	setEditControlsVisible(false);
		} catch (AdapterException e) {
			// A table fetch error leaves the grid with its headers but no rows, and the edit
			// controls keep their current state.
			e.printStackTrace();
		}
    }
    /**
     * Rebuilds columnTable, or another grid passed in, for a table. It installs a model that
     * validates edits, a listener that writes type and length edits back to the columns, and
     * renderers that grey read-only cells. firstCall also resets the labels above the grid; later
     * calls only rebuild the rows.
     */
    @SuppressWarnings("serial")
    public static void showTableDetails(final DefaultMutableTreeNode treeNodeSelected, final JTable columnTable, final boolean firstCall) {
    	// Reacts only to cell updates. Column 2 applies the combo's selected type to the column
    	// whose name equals the row's first cell. Column 3 applies a new length, but only for
    	// CHAR, VARCHAR, LONGVARCHAR and VARBINARY columns.
    	final TableModelListener tml = new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				if(e.getType() == TableModelEvent.UPDATE) {
					
					if(e.getColumn() == 2) {
						String columnName = (String) columnTable.getModel().getValueAt(e.getFirstRow(), 0);
						Table parentTable = (Table) treeNodeSelected.getUserObject();
						List<Column> columns;
						try {
							columns = parentTable.getFlatColumns();
						} catch (AdapterException e1) {
							return;
						}
						for(Column column : columns) {
							try {
								if(column.getName().compareTo(columnName) == 0) {
									// The combo's current selection is used instead of the event
									// value. While its DefaultCellEditor commits, both hold the
									// same choice.
									column.setSqlType((String) sqlTypeCombo.getSelectedItem());
									hasUnsavedChanges = true;
									saveButton.setEnabled(true);
								}
							} catch (Exception e1) {
							}
						}
					} else if (e.getColumn() == 3) {
						int row = e.getFirstRow();
						String columnName = (String) columnTable.getModel().getValueAt(e.getFirstRow(), 0);
						Table parentTable = (Table) treeNodeSelected.getUserObject();
						List<Column> columns;
						try {
							columns = parentTable.getFlatColumns();
						} catch (AdapterException e1) {
							return;
						}
						for(Column column : columns) {
							try {
								if(column.getName().compareTo(columnName) == 0) {
									int code = column.getSqlTypeCode();
									// Length is stored only for text and binary types. For any
									// other type the loop breaks, which matches the N/A cell that
									// cannot be edited.
									if(code != Types.CHAR && code != Types.VARCHAR && code != Types.LONGVARCHAR && code != Types.VARBINARY) {
										break;
									}
									column.setMappedLength(Integer.parseInt(columnTable.getModel().getValueAt(row, 3).toString()));
									hasUnsavedChanges = true;
									saveButton.setEnabled(true);										
								}
							} catch (Exception e1) {
							}
						}
					}
					// The listener removes itself before the grid is rebuilt, so the rebuild's own
					// events do not re-enter it. The rebuild installs a fresh listener on the new
					// model.
					columnTable.getModel().removeTableModelListener(this);
					showTableDetails(treeNodeSelected, columnTable, false);
				}
			}
    	};

        @SuppressWarnings("hiding")
		class ColumnTableModel extends DefaultTableModel{
        	private DefaultMutableTreeNode node;
        	private JTable table;

        	public ColumnTableModel(DefaultMutableTreeNode currentNode, JTable jtable) {
    			this.node = currentNode;
    			this.table = jtable;
    		}
        	
			@Override
			public boolean isCellEditable(int row, int column){
				// A length cell showing N/A belongs to a type without a length, so it is never
				// editable.
				if(((String) table.getValueAt(row, column)).equals("N/A") && column == 3) {
					return false;
				}
				
				switch(column) {
				case 1: return false;
				case 4: return false;
				default: return true;
				}
			}
        	
    		public void setValueAt(Object aValue, int row, int column) {
    			// Only type and length values are written into the cell directly. A rename in
    			// column 0 changes the Column and rebuilds the grid instead, so the new name comes
    			// from the model.
    			if(column == 2) {
    				super.setValueAt(aValue, row, column);
    			}
    			
    			if(column == 0) {
    				try {
	    				Table parentTable = (Table) node.getUserObject();
	    				ArrayList<Column> columns = parentTable.getFlatColumns();
	    				
	    				String input = aValue.toString();
	    				String columnName = this.getValueAt(row, column).toString();
	    				
	    				// Entering the same name does nothing.
	    				if(input.equals(columnName)) return;
	    				if(input.contains("$") || input.isEmpty()) throw new Exception("Special characters were found in the column name");
    						
	    				Column targetColumn = null;
	    				for(Column column1 : columns) {
	    					// Any existing mapped name in the flat list is refused, and this is
	    					// checked while the target column is still being found.
	    					if(column1.getMappedName().equals(input)) throw new Exception("A column with that name already exists!");
	    					if(column1.getMappedName().equals(columnName)) {
	    						targetColumn = column1;
	    					}
	    				}
	    				if(targetColumn == null) throw new Exception("The column in the table could not be located");
	    				
	    				renameColumn(parentTable, targetColumn, input);
	    				// In the main grid the tree node is refreshed and the frame marked dirty
	    				// before the full rebuild. Any other grid only has its rows rebuilt.
	    				if(table.equals(SchemaToolFrame.columnTable)) {
	        				node = new DefaultMutableTreeNode(parentTable);
	        				((DefaultTreeModel) objectTree.getModel()).nodeChanged(treeNodeSelected);
		            		objectTree.updateUI();
		    				hasUnsavedChanges = true;
		    				saveButton.setEnabled(true);
							showTableDetails(node, SchemaToolFrame.columnTable, true);
	    				} else {
	    					showTableDetails(node, table, false);
	    				}
    				} catch (Exception e){
    					// After an invalid name the grid is rebuilt, so the cell shows the
    					// unchanged name again.
    					showInvalidNameError();
	    				if(table.equals(SchemaToolFrame.columnTable)) {
							showTableDetails(node, SchemaToolFrame.columnTable, true);	    					
	    				} else {
	    					showTableDetails(node, table, false);
	    				}
    				}
    		    } else if(column == 3) {
    		    	try{
    		    		// The length must parse as an int. For example, 255 is stored, while abc
    		    		// shows an error and the old value is written back through this same
    		    		// method, where it parses and is stored.
    		    		Integer.parseInt(aValue.toString());
	    				super.setValueAt(aValue, row, column);
    		    	} catch (Exception e) {
    					showInvalidValueError();
    		    		setValueAt(this.getValueAt(row, column), row, column);
    		    	}
    		    }
    		}
    	};
        
    	// Greys the read-only cells: Source Name, Ordinal Position and N/A lengths. Other length
    	// cells are white. One instance is shared by three columns, so each branch sets its
    	// background explicitly.
    	class NullHighlightRenderer extends DefaultTableCellRenderer {
    	    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
    	    	String string = (String) value;

    	    	if(column == 3) {
        	    	if(string.equals("N/A")) {
        	            setText(string);
        	            setBackground(Color.LIGHT_GRAY);        	    		
        	    	} else {
        	            setText(string);
        	            setBackground(Color.white);
        	    	}
    	    	}
    	    	
    	    	if(column == 1 || column == 4) {
	            	setText(string);
	            	setBackground(Color.LIGHT_GRAY);
    	    	}
    	    	
    	        return this;
    	    }
    	};
    	
    	final NullHighlightRenderer renderer = new NullHighlightRenderer();
    	
    	ColumnTableModel model = new ColumnTableModel(treeNodeSelected, columnTable);
    	columnTable.setModel(model);
    	columnTable.getModel().removeTableModelListener(tml);
        Table table = (Table) treeNodeSelected.getUserObject();
        // Recorded on every call, including the refresh calls made after an edit.
        currentTable = table;
        if(firstCall) {
	        titleLabel.setText("Table Information");
			titleLabel.setVisible(true);
		    mappedNameLabel.setText("Mapped Table Name:");
		    mappedNameLabel.setVisible(true);
		    nameField.setText(table.getMappedName());
		    nameField.setEnabled(true);
		    nameField.setVisible(true);
		    
		    nativeNameLabel.setText("Native Table Name:");
		    nativeNameLabel.setVisible(true);
		    nativeNameValueLabel.setText(table.getNativeName());
		    nativeNameValueLabel.setVisible(true);
		    rowCountLabel.setVisible(true);
		    rowCountLabel.setText("Row Count:");
		    int count = 0;
		    // The session's sample size acts as the sampling cap. A count below it is shown as is;
		    // a count at or above it shows "Unknown", and the sampled figure becomes the cap.
		    // Example with a cap of 1000: 250 rows shows "250" and "Rows Sampled: 250", while 5000
		    // rows shows "Unknown" and "Rows Sampled: 1000".
		    int limit = engine.getSampleSize();
		    try {
				count = table.getRowCount();
				if(count < limit) {
					rowCountValueLabel.setText(Integer.toString(count));				
				} else {
					rowCountValueLabel.setText("Unknown");
				}
			} catch (AdapterException e) {
				// A row-count error shows Unknown and leaves count at 0, so Rows Sampled below
				// reads 0 whenever the sample size is positive.
				rowCountValueLabel.setText("Unknown");
			}
		    rowCountValueLabel.setVisible(true);

    		columnTable.setEnabled(true);
    		columnTable.setBackground(Color.WHITE);
	        
	        detailHeaderLabel.setText("Column Information");
	        detailHeaderLabel.setVisible(true);
	        columnScrollPane.setVisible(true);

	        statisticsLabel.setVisible(true);
	        statisticsLabel.setText("Column Statistics (Select a column above for details...)");
	        rowsSampledLabel.setVisible(true);
	        if(count < limit) {
	        	rowsSampledLabel.setText("Rows Sampled: " + Integer.toString(count));
	        } else {
	        	rowsSampledLabel.setText("Rows Sampled: " + Integer.toString(limit));
	        }
	        statisticsScrollPane.setVisible(true);
	        // The statistics grid stays hidden until a row is selected in the column grid.
	        statisticsTable.setVisible(false);
        }      
        
    	model.setRowCount(0);
    	model.setColumnCount(0);
        // Columns cannot be reordered, so the view indexes used below for the editor and renderers
        // stay equal to model indexes.
        columnTable.getTableHeader().setReorderingAllowed(false);
        
    	model.addColumn("Mapped Name");
    	model.addColumn("Source Name");
        model.addColumn("SQL Type");
        model.addColumn("VARCHAR Size");
        model.addColumn("Ordinal Position");
        
        // The SQL Type column is edited through the shared combo and drawn by SqlTypeCellRenderer.
        // The shared renderer greys the other read-only columns.
        TableColumn sqlColumn= columnTable.getColumnModel().getColumn(2);
        sqlColumn.setCellEditor(new DefaultCellEditor(sqlTypeCombo));
        sqlColumn.setCellRenderer(new SqlTypeCellRenderer());
        TableColumn sourceColumn = columnTable.getColumnModel().getColumn(1);
        TableColumn positionColumn = columnTable.getColumnModel().getColumn(4);
        
        TableColumn lengthColumn = columnTable.getColumnModel().getColumn(3);
        sourceColumn.setCellRenderer(renderer);
        positionColumn.setCellRenderer(renderer);
        lengthColumn.setCellRenderer(renderer);
        List<Column> columns;
		try {
			columns = table.getFlatColumns();
			if(columns != null) {
				// Ordinals restart at 1 for each rebuild, so they always follow the current order
				// of the visible rows.
				ordinalCounter = 1;
				for(Column c : columns) {
					addColumnRow(table, c, model);				
				}
			}
			if(firstCall) {
				setEditControlsVisible(true);
			}
        	// The listener is attached only after the rows are filled, so filling the grid writes
        	// nothing back to the columns.
        	columnTable.getModel().addTableModelListener(tml);
		} catch (AdapterException e) {
			e.printStackTrace();
		}
    }
    /**
     * Adds one grid row for a visible column: mapped name, native name, SQL type, length and
     * ordinal. The length appears only for CHAR, VARCHAR, LONGVARCHAR and VARBINARY; other types
     * show N/A. For example, visible id INTEGER and name VARCHAR(40) become rows with N/A at
     * ordinal 1 and 40 at ordinal 2.
     */
    private static void addColumnRow(Table table, Column column, DefaultTableModel model) {
		String varcharLength = String.valueOf(column.getMappedLength());
		int code = column.getSqlTypeCode();
		if(code == Types.CHAR || code == Types.VARCHAR || code == Types.LONGVARCHAR || code == Types.VARBINARY) {
		} else {
			varcharLength = "N/A";
		}
		String[] rowData = {column.getMappedName(), column.getNativeName(), column.getSqlType(),  varcharLength, Integer.toString(ordinalCounter)};

		if(!column.visible) {
		} else {
            model.addRow(rowData);
            ordinalCounter++;
		}
    }
    /**
     * Fills table with one row per non-empty bucket of the column: label, count with its share of
     * the table's rows, max display length and array sizes. firstCall also switches the labels to
     * column mode. With columnTable as the target the edit buttons are hidden; with another grid
     * they are shown.
     */
    public static void showColumnDetails(Table parentTable, DefaultMutableTreeNode treeNodeSelected, JTable table, boolean firstCall) {
        // Column auto-creation is switched on only while the statistics grid has no columns yet.
        if(statisticsTable.getColumnCount() == 0) {
            statisticsTable.setAutoCreateColumnsFromModel(true);
        } else{
            statisticsTable.setAutoCreateColumnsFromModel(false);
        }
        
        Column column = (Column) treeNodeSelected.getUserObject();
        
        if(firstCall) {
	        titleLabel.setText("Column Information");
			titleLabel.setVisible(true);
		    mappedNameLabel.setText("Mapped Column Name:");
		    mappedNameLabel.setVisible(true);
		    nameField.setText(column.getMappedName());
		    nameField.setEnabled(true);
		    nameField.setVisible(true);
		    
		    nativeNameLabel.setVisible(true);
		    nativeNameLabel.setText("Native Column Name:");
		    nativeNameValueLabel.setText(column.getNativeName());
		    nativeNameValueLabel.setVisible(true);
		    rowCountLabel.setVisible(true);
	        int sampleSize = engine.getSampleSize();
	        rowCountLabel.setText("Row Sampled:");
	        int actualRowCount = 0;
	        try {
				actualRowCount = parentTable.getRowCount();
			} catch (AdapterException e) {
			}
	        // Rows sampled is the table's row count when it lies between 1 and one below the
	        // sample size; otherwise it is the sample size. With a sample size of 1000, 250 rows
	        // show 250, while 0 rows, a failed count or 5000 rows show 1000.
	        if(actualRowCount <= 0 || actualRowCount >= sampleSize) {
		        rowCountValueLabel.setText(Integer.toString(sampleSize));
			} else {
				rowCountValueLabel.setText(Integer.toString(actualRowCount));
			}
		    rowCountValueLabel.setVisible(true);
	        
	        detailHeaderLabel.setText("Column Statistics:");
	        detailHeaderLabel.setVisible(true);
	        columnScrollPane.setVisible(true);
	        
	        columnTable.setEnabled(false);
	        columnTable.setBackground(Color.LIGHT_GRAY);
	        statisticsLabel.setVisible(false);
	        rowsSampledLabel.setVisible(false);
	        statisticsScrollPane.setVisible(false);
        }

        DefaultTableModel model = (DefaultTableModel) table.getModel();
        model.setRowCount(0);
    	model.setColumnCount(0);
        model.addColumn("Data Type");
        model.addColumn("Occurrences/Density");
        model.addColumn("Max Display Length");
        model.addColumn("Min Array Size");
        model.addColumn("Max Array Size");
        
        int length = column.getBucketCount();
        int total = 0;
        try {
			total = parentTable.getRowCount();
		} catch (AdapterException e) {
			total = -1;
		}
		
		String maxArraySize = "-";
        String minArraySize = "-";
        
        for(int i = 0; i < length; i++) {
        	Bucket bucket = column.getBucket(i);
        	int maxLength = bucket.maxDisplayLength;        	
        	String percent = "";
        	if(total == -1) {
        		percent = "Unknown";
        	} else {
	        	// The share is 100 times the bucket count divided by the row count, to two
	        	// decimals. For example, 30 of 120 rows shows 30 (25.00%). A failed row count
	        	// shows Unknown instead.
	        	double percentage = 100 * ((double) (bucket.getCount()) / total);
	        	percent = String.format("%.2f", percentage);
        	}
        	// Array sizes come from the column, not the bucket. Once an ARRAY bucket sets them,
        	// they carry into every later row, and earlier rows show a dash.
        	if(bucket.getLabel().equals("ARRAY")) {
        		Integer max = column.getElementTotal();
        		Integer min = column.getArraySize();
        		if(null != min) {
        			minArraySize = min.toString();
        			maxArraySize = max.toString();
        		}
        	}
        	String countStr = Integer.toString(bucket.getCount()) + " (" + percent + "%)";
        	String[] rowData = {bucket.getLabel(), countStr, Integer.toString(maxLength), minArraySize, maxArraySize};
        	// Buckets with a count of zero are left out of the grid.
        	if(bucket.getCount() > 0) model.addRow(rowData);
        }

        if(firstCall) {
	        if(table.equals(columnTable)) {
	    		setEditControlsVisible(false);
	    	} else {
	    		setEditControlsVisible(true);
	    	}
	        
        }
    }

	/**
	 * Shows the popup on either press or release, since platforms differ in which event is the
	 * popup trigger.
	 */
	private static void attachPopupMenu(Component c, final JPopupMenu popupMenu) {
		c.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
		        if (e.isPopupTrigger()) {
		        	showPopup(e);
		        }
			}

			public void mouseReleased(MouseEvent e) {
		        if (e.isPopupTrigger()) {
		        	showPopup(e);
		        }
			}
			// The menu acts on the current tree selection, not on the node under the pointer. Each
			// item is enabled from that node's depth.
			private final void showPopup(MouseEvent e) {
            	DefaultMutableTreeNode node = (DefaultMutableTreeNode) objectTree.getLastSelectedPathComponent();
            	if(node == null){
            		return;
            	}

            	int level = node.getLevel();
            	// Rename needs level 2 or deeper, so schemas cannot be renamed from this menu.
            	if(level <=1) {
            		renameItem.setEnabled(false);
            	} else {
            		renameItem.setEnabled(true);
            	}
            	
            	if(level == 2) {
            		extractItem.setEnabled(true);
                	addColumnItem.setEnabled(true);
            	} else {
            		extractItem.setEnabled(false);
                	addColumnItem.setEnabled(false);
            	}
            	
	            if (level >= 3) {
	            	try {
		            	Table supTab = (Table) ((DefaultMutableTreeNode) node.getParent()).getUserObject();
		            	Column target = (Column) node.getUserObject();
		            	boolean rowid;
		            	
		            	// Mark As Primary Key is offered only for a column of a native table that
		            	// is not derived, has no parent column and is not already the key. Any
		            	// exception disables it.
		            	if(!target.isDerived() && target.getParent() == null) {
		            		rowid = true;
		            	} else {
		            		rowid = false;
		            	}
		            	
		            	 if(supTab.isNativeType() && !target.isPrimaryKey() && rowid) {
		            		 primaryKeyItem.setEnabled(true);
	            		} else {
		            	    primaryKeyItem.setEnabled(false);
	            		}
	            	} catch(Exception e1) {
	            	    primaryKeyItem.setEnabled(false);
	            	}
	            } else {
	            	primaryKeyItem.setEnabled(false);
	            }
		        
		        popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}

	/**
	 * Marks visible every visibleSchemas entry with the same native name. The tree is not rebuilt
	 * here; reloadSchemas does that.
	 */
	public void showSchema(Schema schema) {
		for(Schema visibleSchema : visibleSchemas) {	
			if(visibleSchema.getNativeName().equals(schema.getNativeName())) {
				visibleSchema.setVisible(true);
			}
		}
	}
	
	/**
	 * Returns the last visibleSchemas entry with the same native name, or null when none matches.
	 */
	public Schema findSchema(Schema schema) {
		Schema targetSchema = null;
		for(Schema visibleSchema : visibleSchemas) {	
			if(visibleSchema.getNativeName().equals(schema.getNativeName())) {
				targetSchema = visibleSchema;
			}
		}
		return targetSchema;
	}
	
	/**
	 * Returns the last native table with the given native name in the matching schema, or null.
	 * Extracted tables with that name are skipped, and a table fetch error is printed and that
	 * schema skipped.
	 */
	public Table findTable(Schema targetSchema, Table table) {
		Table targetTable = null;
		for(Schema visibleSchema : visibleSchemas) {	
			if(visibleSchema.getNativeName().equals(targetSchema.getNativeName())) {
				try {
					for(Table tab : visibleSchema.getTables()){
						if(tab.getNativeName().equals(table.getNativeName()) && tab.isNativeType()) {
							targetTable = tab;
						}
					}
				} catch (AdapterException e) {
					e.printStackTrace();
				}
			} 
		}
		return targetTable;
	}
	
	/**
	 * Rebuilds the whole tree from visibleSchemas, normally marking the frame dirty as well.
	 */
	public void reloadSchemas() {
		populateSchemaTree(visibleSchemas);
	}
	
	/**
	 * Makes a column path visible in table under treeNode. columnPath holds name segments, and the
	 * last one is shown under mappedName. For an extracted table, segments missing from columns
	 * are looked up in the native table and added as new columns. An empty path does nothing.
	 */
	public void addColumnPath(Table table, DefaultMutableTreeNode treeNode, ArrayList<Column> columns, String[] columnPath, String mappedName) {
		if(columnPath.length == 0) return;

		Column targetColumn = null;

		//Check if the column exists in the target table
		String searchName = columnPath[0];
		Schema schema = null;
		Table childTable = null;
		for(int i = 0; i < columnPath.length; i++) {
			boolean exists = false;
			for(Column col : columns) {
				if(col.getNativeName().equals(searchName)) {
					exists = true;
					targetColumn = col;
					if(col.isNormalizedArray()) {
						// normalized arrays need no extra handling here
					}
					// Columns found along the way are only remembered as targetColumn. Only the
					// last segment is made visible, renamed to mappedName and added to the tree.
					if(i == columnPath.length - 1) {
						//Show in tree
						col.setVisible(true);
						col.setMappedName(mappedName);
						col.setUseNativeName(false);
						treeNode.add(new DefaultMutableTreeNode(col));
					}
					break;
				}
			}
			
			//Column wasn't found
			if(!exists && !table.isNativeType()) {
		    	String parentSchemaName = table.getSchemaName();
		    	String parentTableName = table.getNativeName();
		    	
		    	Column existingCol = null;
		    	if(parentTableName != null) {
	        		// The schema and native table are found once and then reused for later
	        		// segments.
	        		if(null == schema){
		    			for(Schema parentSchema : visibleSchemas) {
		    				if(parentSchema.getNativeName().equals(parentSchemaName)) {
		    					schema = parentSchema;
		    					break;
		    				}
		    			}
	    			}
	        		
	        		if(null == childTable){
	    	    		try {
	    	    			childTable = schema.findTable(parentTableName);
	    	    		} catch (AdapterException e) {
	    	    		}
	        		}
		    	}
        		if(null != schema && null != childTable) {
        			try {
						existingCol = childTable.findColumn(searchName, true);
						exists = (null != existingCol);
					} catch (AdapterException e) {						
					}
        		}
	        	
				// When the native table has this path, only the last segment is added, as a new
				// column parented to targetColumn. Earlier segments just move targetColumn to the
				// native column.
				if(exists) {
					if(i == columnPath.length - 1) {
						try {
							Column newColumn = engine.findObject(searchName, searchName);
							String newMappedName;
							if(i == columnPath.length - 1) newMappedName = mappedName.toUpperCase();
							else newMappedName = searchName.replace(".", "_").toUpperCase();
							newColumn.setMappedName(newMappedName);
							newColumn.setVisible(true);
							newColumn.setUseNativeName(false);
							newColumn.setMappedLength(8000);
							if(null != targetColumn) newColumn.setParent(targetColumn);
							table.addColumn(newColumn);							
							treeNode.add(new DefaultMutableTreeNode(newColumn));
							showTableDetails(treeNode, columnTable, true);
						} catch (AdapterException e) {
							return;
						}
					}
					targetColumn = existingCol;
				} else {
					// A segment the native table lacks is created with findObject and added for
					// this step, intermediate segments included, each with mapped length 8000.
					try {
						targetColumn = engine.findObject(searchName, searchName);
						String newMappedName;
						// Intermediate segments get dots turned into underscores and are
						// upper-cased, so address.city becomes ADDRESS_CITY. The last segment
						// becomes mappedName upper-cased.
						if(i == columnPath.length - 1) newMappedName = mappedName.toUpperCase();
						else newMappedName = searchName.replace(".", "_").toUpperCase();
						targetColumn.setMappedName(newMappedName);
						targetColumn.setVisible(true);
						targetColumn.setUseNativeName(false);
						targetColumn.setMappedLength(8000);
						if(null != existingCol) targetColumn.setParent(existingCol);
						table.addColumn(targetColumn);							
						treeNode.add(new DefaultMutableTreeNode(targetColumn));
						showTableDetails(treeNode, columnTable, true);
					} catch (AdapterException e) {
						return;
					}
				}
			}
			if(i != columnPath.length - 1) {
				searchName = searchName + "." + columnPath[i + 1];
			}
		}
		
		//update GUI
		((DefaultTreeModel) objectTree.getModel()).nodeStructureChanged(treeNode);
		// The tree and grid are refreshed once more and the frame marked dirty. A findObject
		// failure returns before reaching this point.
		objectTree.updateUI();
		hasUnsavedChanges = true;
		saveButton.setEnabled(true);
		showTableDetails(treeNode, columnTable, true);
	}
	
	/**
	 * Shared by every rename path: the Rename dialog, the name field and the grid's first column.
	 */
	private static void showInvalidNameError() {
		JOptionPane.showMessageDialog(new JFrame(), "The name you have specified is either invalid or already exists." +
				" Please specify a different name.", "Invalid Name", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Shown when a length cell receives text that is not an integer.
	 */
	public static void showInvalidValueError() {
		JOptionPane.showMessageDialog(new JFrame(), "The value that you have specified is invalid." +
				" Please specify a different value.", "Invalid Name", JOptionPane.ERROR_MESSAGE);

	}

	/**
	 * Saves on the key press of S with Ctrl held, even when Save is disabled, and clears the dirty
	 * flag only if the export succeeds.
	 */
	private class SaveKeyDispatcher implements KeyEventDispatcher {
		@Override
		public boolean dispatchKeyEvent(KeyEvent e) {
			if(e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_S) {
				if((e.getModifiers() & KeyEvent.CTRL_MASK) != 0) {
					try {
						engine.exportSchema();
						hasUnsavedChanges = false;					
						saveButton.setEnabled(false);
					} catch (AdapterException e1) {
						JOptionPane.showMessageDialog(new JFrame(), "The program has encountered an error saving." +
								"\nPlease check your settings and try again.\n\nMessage Text:\n\t" + e1.getMessage(), "Connection Error!", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
			// Returning false lets the key event continue to its normal target, so focused
			// components still receive it.
			return false;
		}
		
	}
}
