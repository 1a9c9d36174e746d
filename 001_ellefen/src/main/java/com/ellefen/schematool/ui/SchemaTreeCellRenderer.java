/*
 * Draws each schema tree node with an icon and tooltip chosen by its depth below the root: a
 * database at level 1, a table at level 2, and a column at level 3 or deeper, where the column
 * icon also depends on its key flags. The one label returned for every cell is first set up by the
 * default renderer, and the root at level 0 gets neither icon nor tooltip.
 */
package com.ellefen.schematool.ui;

import java.awt.Component;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import com.ellefen.cloud.adapter.schematool.Column;

/**
 *  Custom tree cell renderer used to render the schema tree
 */
public class SchemaTreeCellRenderer extends DefaultTreeCellRenderer{
    
    static final Toolkit toolkit = Toolkit.getDefaultToolkit();
    final Class rendererClass = getClass();
    /**
     * Each renderer instance loads these images once from the classpath and then reuses them for
     * every cell it draws.
     */
    ImageIcon dbIcon = new ImageIcon(toolkit.getImage(rendererClass.getResource("/images/db.png"))); 
    ImageIcon tableIcon = new ImageIcon(toolkit.getImage(rendererClass.getResource("/images/table.png"))); 
    ImageIcon columnIcon = new ImageIcon(toolkit.getImage(rendererClass.getResource("/images/column.png"))); 
    ImageIcon idColumnIcon = new ImageIcon(toolkit.getImage(rendererClass.getResource("/images/column_id.png"))); 
    ImageIcon fkColumnIcon = new ImageIcon(toolkit.getImage(rendererClass.getResource("/images/column_fk.png"))); 
    ImageIcon idFkColumnIcon = new ImageIcon(toolkit.getImage(rendererClass.getResource("/images/column_id_fk.png"))); 

    public final int DATABASE_LEVEL = 1;
    public final int TABLE_LEVEL = 2;
    public final int COLUMN_LEVEL = 3;
    
    
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

        // This must run first, because the default renderer sets its own leaf or folder icon,
        // which the branches below replace.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        DefaultMutableTreeNode defaultMutableTreeNode = (DefaultMutableTreeNode) value;
        if(defaultMutableTreeNode.getLevel() == DATABASE_LEVEL){
            setIcon(dbIcon);
            setToolTipText("This is a database.");
        } 
        else if (defaultMutableTreeNode.getLevel() == TABLE_LEVEL){
            setIcon(tableIcon);
            setToolTipText("This is a table.");
        } 
        else if (defaultMutableTreeNode.getLevel() >= COLUMN_LEVEL){
        	Column column;
        	try{
        		// If the user object is not a Column, the cast fails and the node falls back to
        		// the plain column icon.
        		column = (Column)defaultMutableTreeNode.getUserObject();
        	} 
        	catch (Exception e){
        		column = null;
        	}
        	if(null!=column) {
	        	if(column.isPrimaryKey()) {
	        		if(column.hasForeignKey()){
	        			setIcon(idFkColumnIcon);
	        			setToolTipText("ID and Foreign Key.  ID Columns cannot be hidden.");
	        		}
	        		else{
	        			setIcon(idColumnIcon);
	        			setToolTipText("ID Columns cannot be hidden.");
	        		}
	        	} 
	        	else if(column.hasForeignKey()){
	        		setIcon(fkColumnIcon);
	        		setToolTipText("Foreign Key Column");
	        	}
	        	else{
	        		setIcon(columnIcon);
	                setToolTipText("This is a column.");
	        	}
        	}
        	else{
        		setIcon(columnIcon);
                setToolTipText("This is a column.");
        	} 
        }
        else {
            // The same label is reused for each row, so the icon and tooltip must be cleared here;
            // otherwise the previous row's values would show.
            setIcon(null);
            setToolTipText(null);
        }
        return this;
    }
}
