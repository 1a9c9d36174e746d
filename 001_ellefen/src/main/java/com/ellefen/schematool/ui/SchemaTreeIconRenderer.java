/*
 * Chooses an icon and tooltip for each schema tree node from how deep it lies: database at depth
 * 1, table at 2, and column at 3 or more. Column icons are further split by primary and foreign
 * key flags. The single label returned for every cell is first prepared by the default renderer,
 * and the root at depth 0 is left blank.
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
 *  Custom tree cell renderer used to render the schema tree.
 */
public class SchemaTreeIconRenderer extends DefaultTreeCellRenderer{
    
    static final Toolkit toolkit = Toolkit.getDefaultToolkit();
    final Class rendererClass = getClass();
    /**
     * These icons are built once per renderer from classpath images and then drawn for every
     * matching row.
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
        // This call must come before setIcon, since the default renderer sets its own icon and the
        // branches below overwrite it.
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
	    		column = (Column)defaultMutableTreeNode.getUserObject();
	    	} 
	    	catch (Exception e){
	    		column = null;
	    	}
	    	if(null!=column) {
	        	// The primary key test comes first, so a column that is both a primary key and a
	        	// foreign key gets the combined icon rather than the foreign-key icon.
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
            // The label is shared across rows, so both values are cleared here to stop the last
            // row's icon and tooltip from carrying over.
            setIcon(null);
            setToolTipText(null);
        }
        return this;
    }
}
