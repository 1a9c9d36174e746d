package com.ellefen.schematool.ui;

import java.util.ConcurrentModificationException;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * <code>SchemaLoadWorker</code> is a subclass of SwingWorker. The class allows
 * for asynchronous initiation of a database connection.
 */
public class SchemaLoadWorker extends SwingWorker{

    private SchemaToolFrame toolFrame;
    private String password, userName, databaseName;
    private int port;
    private String hostName;
    private String configOptions;
    private int mode;
    private int depthLimit;
    
    final int STEP_ONE=1, STEP_TWO=2, STEP_THREE=3, STEP_FOUR=4;

    private JProgressBar progressBar;
    private Throwable error;
    private OpenSchemaDefinitionFrame frame;

    /**
     * Creates a new <code>SchemaLoadWorker</code> instance.
     * 
     * @param frame a reference to an OpenSchemaDefinitionFrame object.
     * @param toolFrame a reference to an SchemaToolFrame object.
     * @param hostName the server host name
     * @param port the server port
     * @param databaseName the database name
     * @param userName the user name
     * @param password the password
     * @param configOptions the configuration options
     * @param mode the mode in which to load
     * @param progressBar the progressBar to update during the operation
     */
    public SchemaLoadWorker(OpenSchemaDefinitionFrame frame, SchemaToolFrame toolFrame, String hostName, int port, String databaseName, String userName, String password, String configOptions, int mode, JProgressBar progressBar){
    	this.frame = frame;
        this.toolFrame = toolFrame;
        this.hostName = hostName;
        this.port = port;
        this.databaseName = databaseName;
        this.userName = userName;
        this.password = password;
        this.configOptions = configOptions;
        this.mode = mode;
        this.progressBar = progressBar;
        // -1 stands for the full depth. Only mode 3 reads this value.
        depthLimit = -1;
    }

    /**
     * Creates a new <code>SchemaLoadWorker</code> instance.
     * 
     * @param frame a reference to an OpenSchemaDefinitionFrame object.
     * @param hostName the server host name
     * @param portText the server port as text; 0 is used if it cannot be parsed
     * @param toolFrame a reference to an SchemaToolFrame object.
     * @param mode the mode in which to load
     * @param progressBar the progressBar to update during the operation
     */
    public SchemaLoadWorker(OpenSchemaDefinitionFrame frame, String hostName, String portText, SchemaToolFrame toolFrame, int mode, JProgressBar progressBar){
        // This constructor leaves databaseName, userName, password and configOptions null, and
        // depthLimit at 0 rather than -1, unless setDepthLimit is called.
        this.hostName = hostName;
        try{
            // Null or non-numeric text, such as "abc", leaves port at 0.
            this.port = Integer.parseInt(portText);
        } catch(Exception e){
            this.port = 0;
        }
    	this.frame = frame;
        this.toolFrame = toolFrame;
        this.mode = mode;
        this.progressBar = progressBar;
    }
    
    /**
     * Sets the depth to which the normalized view extracts tables
     * @param depthLimit the depth, or -1 for the full depth
     */
    public void setDepthLimit(int depthLimit){
        // Call this before execute(). Only mode 3 passes the value on.
        this.depthLimit = depthLimit;
    }

    /**
     * Spawned on a new thread, initiates a connection to the SchemaTool.
     * @return an Exception if one was thrown.
     * @throws Exception if problem occurs.
     */
    @Override
    protected Object doInBackground() throws Exception {
        try {
            // mode 3 is the only one that uses the depth limit
            if( mode == 3){
                toolFrame.connectNormalized(hostName, port, databaseName, userName, password, configOptions, depthLimit, progressBar);
            } else  if( mode == 2){
                toolFrame.connectFlattened(hostName, port, databaseName, userName, password, configOptions, progressBar);
            } else if ( mode == 1){
            	toolFrame.connectCustom(hostName, port, databaseName, userName, password, configOptions, progressBar);
            } else {
                toolFrame.connect(hostName, port, progressBar);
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
        // The tool frame is shown and the opening frame hidden only when nothing failed and the
        // worker was not cancelled. The result is null on success.
        if (null == error && ! isCancelled()) {
            toolFrame.setVisible( true );
            frame.setVisible( false );
        }
        return error;
    }
}
