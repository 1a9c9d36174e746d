package com.ellefen.schematool.ui;

import java.util.ConcurrentModificationException;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * <code>SchemaLoadWorker</code> is a subclass of SwingWorker. The class allows
 * for asynchronous initiation of a database connection.
 */
public class SchemaLoadWorker extends SwingWorker{

    private SchemaToolFrame loader;
    private String owner, schemaName, tableName;
    private int objectId;
    private String databaseName;
    private String pattern;
    private int mode;
    private int columnIndex;
    
    final int STEP_ONE=1, STEP_TWO=2, STEP_THREE=3, STEP_FOUR=4;

    private JProgressBar progressBar;
    private Throwable error;
    private OpenSchemaDefinitionFrame frame;

    /**
     * Creates a new <code>SchemaLoadWorker</code> instance.
     * 
     * @param frame a reference to an OpenSchemaDefinitionFrame object.
     * @param loader a reference to an SchemaToolFrame object.
     * @param databaseName the database name
     * @param objectId the object id
     * @param tableName the table name
     * @param schemaName the schema name
     * @param owner the owner
     * @param pattern any filter to apply
     * @param mode the mode in which to load
     * @param progressBar the progressBar to update during the operation
     */
    public SchemaLoadWorker(OpenSchemaDefinitionFrame frame, SchemaToolFrame loader, String databaseName, int objectId, String tableName, String schemaName, String owner, String pattern, int mode, JProgressBar progressBar){
    	this.frame = frame;
        this.loader = loader;
        this.databaseName = databaseName;
        this.objectId = objectId;
        this.tableName = tableName;
        this.schemaName = schemaName;
        this.owner = owner;
        this.pattern = pattern;
        this.mode = mode;
        this.progressBar = progressBar;
        // -1 marks that no column has been chosen. Only mode 3 reads this value.
        columnIndex = -1;
    }

    /**
     * Creates a new <code>SchemaLoadWorker</code> instance.
     * 
     * @param frame a reference to an OpenSchemaDefinitionFrame object.
     * @param databaseName the database name
     * @param objectIdText the object id as text; 0 is used if it cannot be parsed
     * @param loader a reference to an SchemaToolFrame object.
     * @param mode the mode in which to load
     * @param progressBar the progressBar to update during the operation
     */
    public SchemaLoadWorker(OpenSchemaDefinitionFrame frame, String databaseName, String objectIdText, SchemaToolFrame loader, int mode, JProgressBar progressBar){
        // This constructor leaves tableName, schemaName, owner and pattern null, and columnIndex
        // at 0 rather than -1, unless setColumnIndex is called.
        this.databaseName = databaseName;
        try{
            // Null or non-numeric text, such as "abc", leaves objectId at 0.
            this.objectId = Integer.parseInt(objectIdText);
        } catch(Exception e){
            this.objectId = 0;
        }
    	this.frame = frame;
        this.loader = loader;
        this.mode = mode;
        this.progressBar = progressBar;
    }
    
    /**
     * Sets the column index for fetching the data of one column 
     * @param columnIndex the column to fetch
     */
    public void setColumnIndex(int columnIndex){
        // Call this before execute(). Only mode 3 passes the value on.
        this.columnIndex = columnIndex;
    }

    /**
     * Spawned on a new thread, initiates a connection to the SchemaTool.
     * @return an Exception if one was thrown.
     * @throws Exception if problem occurs.
     */
    @Override
    protected Object doInBackground() throws Exception {
        try {
            // mode 3 is the only one that uses the column index
            if( mode == 3){
                loader.connectWithLimit(databaseName, objectId, tableName, schemaName, owner, pattern, columnIndex, progressBar);
            } else  if( mode == 2){
                loader.connectAndFetch(databaseName, objectId, tableName, schemaName, owner, pattern, progressBar);
            } else if ( mode == 1){
            	loader.connectWithCredentials(databaseName, objectId, tableName, schemaName, owner, pattern, progressBar);
            } else {
                loader.connect(databaseName, objectId, progressBar);
            }
        }
        catch(ConcurrentModificationException cme){
        	// This error is recorded but not returned early. The check below then skips the window
        	// swap, and the opening frame is left as it is.
        	error = new Exception("Problem modifying metadata structure");
        }
        catch (Throwable e){
            error = e;
            // On any other failure the opening frame is shown again. The immediate return means
            // the success swap below never runs.
            frame.setVisible(true);
            return error;
        }
        // The loader is shown and the opening frame hidden only when nothing failed and the worker
        // was not cancelled. The result is null on success.
        if (null == error && ! isCancelled()) {
            loader.setVisible( true );
            frame.setVisible( false );
        }
        return error;
    }
}
