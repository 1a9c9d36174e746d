/*
 * Holds the settings for one MongoDB server session, given directly or read from an XML .config
 * file, and drives a sequence of steps through the adapter library. First `connect()` opens the
 * session, showing a login dialog when authentication is on. Then `buildSchemaTree` loads the
 * server's schemas, wraps them into adapter columns, compares them with the schemas recorded in
 * the config, and shows the new objects in a tree frame. Last, `exportSchema` writes the result
 * back to the .config file. `buildSchemaTree` and `getSchemas` return null until `connect` has
 * finished. The static fields `commandLineMode`, `treeShown` and `treeFrame` are shared by every
 * instance.
 */
package com.ellefen.schematool.engine;

import com.ellefen.cloud.adapter.AdapterRegistry;
import com.ellefen.cloud.adapter.DatabaseOptions;
import com.ellefen.cloud.adapter.ErrorFactory;
import com.ellefen.cloud.adapter.MetadataProvider;
import com.ellefen.cloud.adapter.metadata.DatabaseConfigWriter;
import com.ellefen.cloud.adapter.metadata.MetadataConfig;
import com.ellefen.cloud.adapter.metadata.MetadataContainer;
import com.ellefen.cloud.adapter.metadata.SchemaMetadata;
import com.ellefen.cloud.adapter.mongodb.DatabaseConnection;
import com.ellefen.cloud.adapter.mongodb.MongoAdapter;
import com.ellefen.cloud.adapter.mongodb.MongoDbProperties;
import com.ellefen.cloud.adapter.mongodb.MongoDbSession;
import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.SchemaLoader;
import com.ellefen.cloud.adapter.schematool.Table;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.cloud.sql.lib.FileStore;
import com.ellefen.schematool.ui.LoginDialog;
import com.ellefen.schematool.ui.NewObjectsFrame;
import com.ellefen.schematool.ui.OpenSchemaDefinitionFrame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * connection and schema information for server
 *
 */
public class SchemaSession {

	/**
	 * Definition path with the ".config" suffix removed; every file access appends the suffix
	 * again.
	 */
	String configPath;
	String serverName;
	String databaseName;
	String userName;
	String password;
	/**
	 * Set by connect from configPath and used as the base name of the .config file that connect
	 * and exportSchema read and write.
	 */
	String absolutePath;
	/**
	 * Semicolon-separated key=value pairs; connect rewrites it to keep only keys known to the
	 * driver's default properties.
	 */
	String configOptions;
	int port;
	/**
	 * Rebuilt in connect whenever the credentials change, so other methods must not keep an older
	 * reference across a connect call.
	 */
	MongoDbSession adapter;
	/**
	 * Set true only at the very end of connect; buildSchemaTree and getSchemas return null while
	 * it is false.
	 */
	boolean connected;
	SchemaLoader rootSchema;
	/**
	 * Wrapped copies built by wrapSchemas; this is the list that buildSchemaTree returns and
	 * exportSchema writes.
	 */
	ArrayList<Schema> schemas;
	/**
	 * Raw schemas as returned by the root schema loader, before wrapping.
	 */
	ArrayList<Schema> remoteSchemas;
	DatabaseOptions connectionOptions;
	/**
	 * Options string built without database and password, and stored in the .config file.
	 */
	String sessionOptions;
	/**
	 * Filled only by the config-reading constructor; it stays null when the settings are given
	 * directly, so connect then authorizes no extra databases.
	 */
	ArrayList <String> mappedSchemas;
	MetadataProvider schemaSource;
	/**
	 * Fetched once from schemaSource and kept for later loadMetadata calls.
	 */
	private MetadataContainer loadedMetadata;

	/**
	 * Reset to false by connect so the next export writes the native metadata again.
	 */
	boolean metadataLoaded;
	/**
	 * Forces the login dialog in connect and allows the new-objects tree to be shown in
	 * buildSchemaTree.
	 */
	boolean configRead;
	/**
	 * Set by buildSchemaTree: true only when the new-objects frame was made visible.
	 */
	private static boolean treeShown = false;
	/**
	 * Set by main before the definition opens; the config-reading constructor then compares host
	 * and port and exits on a mismatch.
	 */
	public static boolean commandLineMode;
	/**
	 * Replaced on each buildSchemaTree call and set back to null when there is nothing to show.
	 */
	public static NewObjectsFrame treeFrame = null;
	
	
	/**
	 * Checks whether the tree of new objects has been shown
	 *
	 * @return treeshown
	 */
	public static boolean isTreeShown(){
		return treeShown;
	}
	
	/**
	 * Constructor taking the connection settings directly
	 *
	 * @param config path, serverName, port number, databaseName, userName,password and configOptions
	 */
	public SchemaSession(String config, String server, int portNumber, String database, String user, String pw, String options){
        
        // if config has extension, remove it to prevent problems loading/checking file later
        if(config.contains(".config")){
        	// String.replace removes every occurrence of the suffix, not just a trailing one; for
        	// example "sales.config" becomes "sales".
        	config = config.replace(".config", "");
        	config = config.trim();
        }
       
        // declare vars to hold necessary information for the session
    	configPath = config;
    	serverName = server;
    	databaseName = database;
    	userName = user;
    	password = pw;
    	port = portNumber;
    	configOptions = options;
   
    	// no config file has been read
        this.configRead = false;

	}	
	
	/**
	 * builds the connection string from the session values
	 * 
	 * @return connection string
	 */
	private final String buildConnectionString(){
		  // Example: server "db1", port 27017, database "test", user "u", password "p" gives
		  // "servername=db1;portnumber=27017;databasename=test;userid=u;password=p;".
		  return  "servername=" + serverName + ";portnumber=" + port + ";databasename=" + databaseName + ";userid=" + userName + ";password=" + password + ";";
	}
	
	/**
	 * Constructor reading the session settings from a .config file
	 * 
	 * @param server, port, configPath
	 * @throws Exception
	 */
	public SchemaSession(String server, int portNumber, String config) throws Exception {
        
        // declare vars to hold necessary information for the session
    	serverName = server; 
    	port = portNumber; 
        // Created here, so connect authorizes every database that the config lists.
        mappedSchemas = new ArrayList<String> ();

        // remove file extension if exists for consistent handling
        if ( config.contains(".config")){  
            config = config.replace(".config", "");
            config = config.trim();
        }
        configPath = config;
        
        // load and parse information 
        FileInputStream fis = null;
		try {
			// The suffix is added back, so "sales" opens "sales.config".
			fis = new FileInputStream( configPath + ".config" );
			
			XMLInputFactory inputFactory = XMLInputFactory.newInstance(); 
			// Turns off external entity resolution, so the parser does not fetch entities named in
			// the config.
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
	        XMLStreamReader streamReader = inputFactory.createXMLStreamReader( fis );
	        
	        // Elements are handled in document order. A later element with the same name
	        // overwrites the earlier value, except MappedSchema, whose values accumulate.
	        while ( streamReader.hasNext() ) {                 
	            streamReader.next();          
	            int event = streamReader.getEventType();
	            if ( event == XMLStreamReader.START_ELEMENT && streamReader.getLocalName().equals("ConfigOptions")) {             
	                // getElementText reads the text up to the end tag and throws if the element
	                // holds child elements.
	                configOptions = streamReader.getElementText();  
	            }
	            if (event == XMLStreamReader.START_ELEMENT && streamReader.getLocalName().equals("User")){
	                // Takes the first attribute of the User element by position, whatever its
	                // name.
	                userName = streamReader.getAttributeValue(0);
	            }
	            if (event == XMLStreamReader.START_ELEMENT && streamReader.getLocalName().equals("SessionOptions")){
	            	
	            	// extract string from config which holds server info 
	                String sessionOptions = streamReader.getElementText();  
	                
	                // separate info
	                Pattern regPattern = Pattern.compile("servername=([\\w-.]*)");
	                // The port pattern also accepts letters and hyphens; such a value fails in
	                // parseInt below with a NumberFormatException, which leaves the constructor
	                // through the catch after the stream is closed.
	                Pattern portPattern = Pattern.compile("portnumber=([\\w-]*)");
	                // A missing entry reads as empty and is refused below.
	                Matcher regExMatch = regPattern.matcher(sessionOptions);
	                // find takes the first match; "servername=db-1.local;portnumber=27017" yields
	                // "db-1.local" and "27017".
	                String result = regExMatch.find() ? regExMatch.group(1) : "";
	                regExMatch = portPattern.matcher(sessionOptions);
	                String portResult = regExMatch.find() ? regExMatch.group(1) : "";
	                
	                // check for proper info:
	                if(result.isEmpty() || portResult.isEmpty()){
	                	throw new Exception("The .config file does not contain the correct information for server name and port number. Please check your .config file and try again.");
	                }
	                
	                // parser returns a string, var stored as int and used in this form 
	                int port2 = Integer.parseInt(portResult);
	                
	                // in command line mode, exit when the given host and port differ from the schema definition
	                if(SchemaSession.commandLineMode){
	                	// Host names are compared case-sensitively; for example "DB1" and "db1"
	                	// count as a mismatch.
	                	if(!this.serverName.equals(result) || this.port != port2){
	                		JOptionPane.showMessageDialog(new JFrame(), "The host and/or port that you have provided does not match the information provided in the schema definition. " +
		                			"Please check your settings and try again.", "DSN/Config Mismatch", JOptionPane.ERROR_MESSAGE);
		                   	// Ends the JVM with status 1 once the dialog has been closed.
		                   	System.exit(1);  
	                	}
	                }
	                
	                // take server and port from the config
	                this.serverName = result;
	                this.port = port2;
	                
	                
	            }
	            if (event == XMLStreamReader.START_ELEMENT && streamReader.getLocalName().equals("MappedSchema")){
	            	String mappedSchema = streamReader.getAttributeValue(0);
	            	// databaseName starts null in this constructor, so the first MappedSchema
	            	// becomes the database name.
	            	if(this.databaseName == null){
	            		this.databaseName = mappedSchema;
	            	}
	            	mappedSchemas.add(mappedSchema);
	            }
	            // Set after every parser event, so any readable config counts as read even when it
	            // lacks the elements above.
	            configRead = true;
	        }
           // The stream is closed on both the normal path and the error path, and the original
           // exception is then rethrown.
           fis.close();
		} catch (Exception x) {
			if (null != fis) fis.close();
			throw x;
		} 
	}
	
	/**
	 * create adapter and connect to data source 
	 * 
	 */
	public void connect() throws Exception {
		
		// establish session object 
       absolutePath = new File(configPath).getAbsolutePath();
       String connString = buildConnectionString();
       
       String driverBrand = "MongoDB";
       MongoAdapter mongoAdapter = new MongoAdapter(userName);
       AdapterRegistry registry = new AdapterRegistry(userName);
       MongoDbProperties sessionProperties = null;
       // This session carries the database and password from buildConnectionString; it is only a
       // first guess and is rebuilt after any login prompt.
       sessionProperties = (MongoDbProperties) mongoAdapter.getSession(connString);
       MetadataConfig metadataConfig = new MetadataConfig(this.userName, absolutePath );
       
       // Leaves out the database and password. This string gives the session options (servername,
       // portnumber) that the .config records.
       String connectionStringNoDb = "servername=" + serverName + ";portnumber=" + port + ";userid=" + userName;
       // The reduced string leaves out the database and password, so the session options stored in
       // the .config hold no credentials.
       sessionOptions = mongoAdapter.getSession(connectionStringNoDb).getSessionOptions();
       			
		StringBuilder returnBuilder = new StringBuilder();
		// The options are filtered against the driver defaults. For example, " Key = Val ;a=b=c"
		// gives "key=Val;" when "key" is a default property. Entries without exactly one '=' are
		// dropped, keys are trimmed and lowercased, and values are trimmed. Null or empty options
		// give "".
		if( this.configOptions != null && !this.configOptions.isEmpty() ){			
			HashMap<String,String> connectionOptionValues = DatabaseConnection.getDefaultProperties();
			String[] propertySets = this.configOptions.split(";");
			for (int i=0;i<propertySets.length;++i ){					
				String[] values = propertySets[i].split("=");
				if ( values.length == 2 ){						
					String key = values[0];
					String value = values[1];
					String trimmedKey = key.trim().toLowerCase();
					String trimmedValue = value.trim();
					if (connectionOptionValues.get(trimmedKey) != null){
						returnBuilder.append(trimmedKey + "=" + trimmedValue + ";" );
					}
				}					
			}   			
		}
		this.configOptions = returnBuilder.toString();
		// The filtered string, not the original one, is what the adapter parses.
		this.connectionOptions = mongoAdapter.getConnectionInfo(configOptions);
		
		boolean driverConfigExists = false;
		FileStore fileWriter =  FileStore.getInstance();
		driverConfigExists = fileWriter.exists(absolutePath + ".config");
					
		// Kept for loadMetadata, which fetches the metadata through this provider.
		schemaSource = metadataConfig.getAdapter(driverBrand);
		// Only when no .config exists yet, a fresh one with the session options and no schemas is
		// written, so the load below has a file to read.
		if (!driverConfigExists){
			Logger logger = Logger.getLogger("com.ellefen.cloud.sql." + userName);  
			ErrorFactory errFactory = new ErrorFactory(logger); 
			DatabaseConfigWriter writer = new DatabaseConfigWriter(errFactory);
				
			OutputStream outStream = null;
			try {
				outStream = fileWriter.getOutputStream( absolutePath + ".config" );
			} catch (IOException e) {
				JOptionPane.showMessageDialog(new JFrame(), "The program has encountered an error writing to the following file: " + absolutePath +
	        			".config", ".config File Error!" , JOptionPane.ERROR_MESSAGE);
	            // Returns without connecting; connected stays false, so the schema calls keep
	            // returning null.
	            return;
			}
			
			// The schema name "MONGODB" is the one that getSchema asks for below.
			writer.writeConfig("MongoDB", userName.toUpperCase(), "MONGODB", this.sessionOptions, connectionOptions.getKeywordConflictSuffix(), null, outStream);
		}
		
		try {
			// Load failures are only printed, and connect goes on with whatever metadataConfig
			// holds.
			metadataConfig.load( fileWriter, this.schemaSource, userName );
		} catch (AdapterException e) {
			e.printStackTrace();
		}  
		
		SchemaMetadata filledSchema = null;

		filledSchema = metadataConfig.getSchema("MONGODB");
		// This first adapter is built from the values in hand, mainly to ask whether the server
		// requires authentication.
		adapter = new MongoDbSession(mongoAdapter, registry, sessionProperties, filledSchema);
		
        boolean authEnabled;
        try{
        	// The boolean result decides whether credentials must be in place before the session
        	// opens.
        	authEnabled = adapter.authenticate(false);
        }catch(Exception x){
        	throw x;
        }
        try{
            if ( authEnabled ) {
 	           boolean anyEmpty = true;
 	           
 	           // if every field is not null and not empty, set anyEmpty flag false
 	           if (databaseName != null && userName != null && password != null && !databaseName.isEmpty() && !userName.isEmpty() && !password.isEmpty()){
 	           	anyEmpty = false;
 	           }
 	           
 	           // if config read into session, or a field is empty, provide a login dialog.
 	           if (this.configRead  || anyEmpty){
 				   promptCredentials( serverName, port, null, null, false );
 				          
 	           }
             // Rebuilt because the dialog may have changed the database, user or password used by
             // buildConnectionString.
             sessionProperties = (MongoDbProperties) mongoAdapter.getSession(buildConnectionString());
               adapter = new MongoDbSession(mongoAdapter, registry, sessionProperties, filledSchema);
               
               // session continues normally if password is correct
            }
            adapter.openWithAuth(connectionOptions, false);    
	   }catch(Exception x){
		   boolean complete = false;
		   // Only failures whose message contains "Authentication FAILED" are retried. The dialog
		   // is shown again with the alternate message and with database and user filled in, and
		   // it repeats until opening succeeds or the user cancels. Any other exception rethrows
		   // the original one.
		   while(!complete){
			   try{
				   if(x.getMessage().contains("Authentication FAILED")){
					promptCredentials( serverName, port, databaseName, userName, true );
					sessionProperties = (MongoDbProperties) mongoAdapter.getSession(buildConnectionString());
					adapter = new MongoDbSession(mongoAdapter, registry, sessionProperties, filledSchema);
					adapter.openWithAuth(connectionOptions, false);
					complete = true;
				   }else{
					   throw x;
				   }
			   }catch(Exception y){
				   // A cancel raises the "canceled" exception from promptCredentials, which leaves
				   // the loop; other failures during a retry loop back to a new prompt.
				   if(y == x || y.getMessage().equals("canceled")){
					   throw y;
				   }
			   }
		   }
       }

	   // Null for sessions built with direct settings, so nothing extra is authorized there.
	   if (mappedSchemas != null){
	        for (String currentMappedSchema : mappedSchemas){
	    	   adapter.authorizeDatabase(currentMappedSchema,false);
	       }
	   }
	   
	   // load the populated root schema
	   rootSchema = adapter.getSchemaTool();
	   // Cleared so the next exportSchema writes the native metadata for this connection.
	   metadataLoaded = false;
	
	   // Not reached when getSchemaTool threw, so the session stays unconnected.
	   connected = true;
	}
	
	/**
	 * Reads the database, user and password from the dialog once it has been built. A cancel is
	 * turned into an exception with the message "canceled", which connect's retry loop checks for.
	 */
	private final void promptCredentials ( String servername, int port, String databaseName, String userName, boolean altMessage ) throws Exception{
		LoginDialog getCreds = new LoginDialog( servername, port, databaseName, userName, altMessage );
			
		if (getCreds.isCancelled() ){
			throw new Exception("canceled");
		}else{
			this.databaseName = getCreds.getDatabaseName();
			this.userName = getCreds.getUserName();
			this.password = getCreds.getPassword();
		}
	} 
		
	
	/**
	 * Gets schemas from adapter, updates status bar and calls
	 * to setup GUI
	 * 
	 * @return schemas found within database
	 */
	public List<Schema> buildSchemaTree(JProgressBar bar) throws AdapterException {
		if (!connected) {
			return null;
		}
        // The raw list is kept in remoteSchemas; the wrapped copies advance the progress bar as
        // each table is processed.
        remoteSchemas = rootSchema.getSchemas();
        this.schemas = wrapSchemas(this.remoteSchemas, bar);
        boolean schemaDiff = false;
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Databases");
        treeFrame = new NewObjectsFrame();
        // The schemas recorded in the loaded config; they are matched by native name against the
        // server's schemas.
        ArrayList<Schema> currentConfig = this.adapter.getSchemaList();
        
        // With no recorded schemas there is nothing to compare against, so no tree is shown;
        // mergeSchemas still runs and does nothing for an empty or null list.
        if(currentConfig == null || currentConfig.size() == 0){
        	treeShown = false;
        	treeFrame.dispose();
        	treeFrame = null;
        }else{
        	// Set by the inner search and read only when inConfig is true, so it always belongs to
        	// the current schema.
        	Schema currentSchema = null;
        	for( Schema nextSchema : this.schemas ){
        		boolean inConfig = false;
        		for( Schema testSchema : currentConfig){
        			if(testSchema.getNativeName().equals(nextSchema.getNativeName())){
        				inConfig = true;
        				currentSchema = testSchema;
        				break;
        			}
        		}
        		if(inConfig){
        			DefaultMutableTreeNode schemaNode = new DefaultMutableTreeNode(nextSchema.getNativeName());
        			List <Table> tablesRemote = nextSchema.getTables();
        			List <Table> tablesFromConfig = currentSchema.getTables();
        			Table currentTable = null;
        			for (Table nextTable : tablesRemote){
        				boolean tableInConfig = false;
        				for( Table inConfigTable : tablesFromConfig){
        					// A config table counts as a match only if it is native type; a
        					// non-native config table with the same name leaves the server table
        					// reported as new.
        					if(nextTable.getNativeName().equals(inConfigTable.getNativeName()) && inConfigTable.isNativeType() ){
        						tableInConfig = true;
        						currentTable = inConfigTable;
        						break;
        					}
        				}
        				if(tableInConfig){
        					DefaultMutableTreeNode tableNode = new DefaultMutableTreeNode(nextTable.getNativeName());
                     		List<Column> flatColumnsRemote = nextTable.getFlatColumns();
                     		List <Column> flatColumnsConfig = currentTable.getFlatColumns();
                         	for( Column nextColumn : flatColumnsRemote){
                         		boolean columnInConfig = false;
                         		// There is no break here, so the whole config column list is
                         		// scanned even after a match.
                         		for( Column columnConfig : flatColumnsConfig){
                         			if(nextColumn.getNativeName().equals(columnConfig.getNativeName())){
                         				columnInConfig = true;
                         			}
                         		}
                         		if(!columnInConfig){
                         			schemaDiff = true;
                         			String styledColumn = NewObjectsFrame.highlight(nextColumn.getNativeName());
                                 	DefaultMutableTreeNode column = new DefaultMutableTreeNode(styledColumn);
                         			// DefaultMutableTreeNode.add first detaches a node from its
                         			// parent, so adding the same schema and table node for each
                         			// new column keeps a single entry. Tables without new columns
                         			// are never attached.
                         			root.add(schemaNode);
                                     schemaNode.add(tableNode);
                                     treeFrame.addPathNodes(flatColumnsConfig, tableNode, nextColumn, column);
                                     // New objects are marked invisible, whether or not the tree
                                     // frame is shown later.
                                     nextColumn.setVisible(false);
                         		}
                         	}
                            
                        }else{
                       	 	// The whole table is new, so it and every flat column are highlighted
                       	 	// and hidden.
                       	 	String styledTable = NewObjectsFrame.highlight(nextTable.getNativeName());
                            DefaultMutableTreeNode tableNode = new DefaultMutableTreeNode(styledTable);
                            root.add(schemaNode);
                            schemaNode.add(tableNode);
                            schemaDiff = true;
                       	 	treeFrame.addTableNodes(nextTable, tableNode);
                       	 	nextTable.setVisible(false);
                        
                       	 	for( Column nextColumn : nextTable.getFlatColumns()){
                       	 		nextColumn.setVisible(false);
                       	 	}
                        }
        			}
        		}else{
        			// The schema is missing from the config, so it is highlighted and it, all its
        			// tables and all their flat columns are hidden.
        			schemaDiff = true;
        			String styledSchema = NewObjectsFrame.highlight(nextSchema.getNativeName());
                	DefaultMutableTreeNode schemaNode = new DefaultMutableTreeNode(styledSchema);
                    root.add(schemaNode);
                    treeFrame.buildTree(nextSchema, schemaNode);
                    nextSchema.setVisible(false);
                    for( Table nextTable: nextSchema.getTables()){
                    	nextTable.setVisible(false);
                    	for( Column nextColumn : nextTable.getFlatColumns()){
                    		nextColumn.setVisible(false);
                    	}
                    }
        		}
        	}
        	// The tree appears only when something new was found and the session came from a
        	// config file; otherwise the frame is disposed.
        	if(schemaDiff == true && this.configRead == true){
        		treeShown = true;
        		treeFrame.setRoot(root);
                treeFrame.setVisible(true);
        	}else{
        		treeShown = false;
        		treeFrame.dispose();
        		treeFrame = null;
        	}
        }
        // Runs after the visibility flags are set, so merged config objects are combined with the
        // hidden new ones.
        this.mergeSchemas(currentConfig);
        // wrapSchemas set every flag true for the comparison; they are cleared before the list
        // goes back for export.
        resetFlags( this.schemas );
	    return this.schemas;	
	}
	
	/**
	 * Resets useNativeName flags, to return objects to proper states for export
	 * 
	 * @param current schemas being processed
	 */
	private final void resetFlags( ArrayList<Schema> schemas ) throws AdapterException{
		// Walks schema, table and top-level column (getColumns) and clears the native-name flag on
		// each.
		for ( Schema nextSchema : schemas ){
			nextSchema.setUseNativeName(false);
			for ( Table nextTable : nextSchema.getTables()){
				nextTable.setUseNativeName(false);
				for ( Column nextColumn: nextTable.getColumns()){
					nextColumn.setUseNativeName(false);
				}
			}
		}
	}
	
	/**
	 * return schema, null if no connection exists
	 * 
	 * @return remoteSchemas
	 */
	public List<Schema> getSchemas() throws AdapterException {
		if (!connected) {
			return null;
		}
		// Returns the raw server schemas, not the wrapped list that buildSchemaTree returns.
		return remoteSchemas;
	}
	
	/**
	 * creates and calls into Schema writer to export configuration
	 */
	public void exportSchema() throws AdapterException{
				
		Logger logger = Logger.getLogger("com.ellefen.cloud.sql." + userName);  
		ErrorFactory errFactory = new ErrorFactory(logger);
		SchemaWriter writer = new SchemaWriter(errFactory);
		
		// Native metadata is written at most once per connect, because loadMetadata checks
		// metadataLoaded.
		this.loadMetadata();
		
		String driverBrand = null;
		driverBrand = "MongoDB";	
		FileOutputStream fos;
		try {
			// Opens the definition's .config for writing, replacing its previous content.
			fos = new FileOutputStream( absolutePath + ".config" );
			// The wrapped schemas, merged with the config and with new objects hidden, are what
			// gets written.
			writer.writeSchema(driverBrand, userName, driverBrand.toUpperCase(), this.sessionOptions, connectionOptions.getKeywordConflictSuffix(), fos, schemas);
		} catch (FileNotFoundException e) {
			// Thrown, so the callers report it and keep the definition unsaved.
			throw new AdapterException(e, "The program has encountered an error writing to the following file: " + absolutePath +
        			".config", 98);
		}				
	}
	
	/**
	 * Runs the fetch and write only once until connect clears metadataLoaded. It asks the metadata
	 * provider for metadata only if none is cached yet, then has the adapter write it against
	 * configPath and the raw remote schemas.
	 */
	public void loadMetadata() throws AdapterException{
		
		if(this.metadataLoaded){
			return;
		}
		if (null == this.loadedMetadata ) {
			loadedMetadata = this.schemaSource.getMetadata(this.connectionOptions);
		}
		this.adapter.writeNativeMetadata(loadedMetadata, configPath, remoteSchemas);
		metadataLoaded = true;
	}
	
	/**
	 * Entry point for command line mode, provides error handling for command line
	 * entry, constructs and open a Schema Definition file from options
	 * 
	 * @param args
	 */
	public static void main(String[] args) {		
				
		// check length first
		if (args.length != 12) {
			// Exactly twelve arguments are required, which is six flag and value pairs.
			showUsageAndExit();
		}

		// ensure command switches are passed properly as NAME VALUE, NAME VALUE ...etc.
		if ((args[0] + args[2] + args[4] + args[6]  + args[8] +  args[10]).compareTo("-h-p-d-u-c-s") != 0) {
			showUsageAndExit();
		}
		
		String hostname = args[1];
		String port = args[3];
		String dBName = args[5];
		String uName = args[7];
		String conOptions = args[9];
		String cPath = args[11];
		
		OpenSchemaDefinitionFrame opens = new OpenSchemaDefinitionFrame();
		// Set before opening, so the config-reading constructor checks the given host and port
		// against the definition.
		SchemaSession.commandLineMode = true;
		opens.openWithSettings(hostname, port, dBName, uName, conOptions, cPath);
	
	}

	/**
	 * formatting instructions to print on command line
	 * 
	 */
	private static void showUsageAndExit() {
		System.out
				.println("The command line arguments that you have provided are not valid. Please check the formatting and try again.");
		System.out
				.println("The commands must match the example formatting exactly.");
		System.out
				.println("Example: -h hostname -p portnumber -d database -u username -c configOptions -s schemaDefinition");
		// The usage text is followed by exit status 0 even though the arguments were rejected.
		System.exit(0);
	}
	
	/**
	 * Schema merge to populate restored config with new values from schemaLoader, with handling
	 * for streaming mappings
	 * 
	 * @param loadedSchemas
	 * @throws AdapterException
	 */
	final void mergeSchemas( ArrayList<Schema> loadedSchemas ) throws AdapterException {
        // Schemas list
       if ((null == schemas) || (null == loadedSchemas)) {
            // Nothing to merge until buildSchemaTree has wrapped schemas and the config supplied
            // some.
            return;
        }
        for (Schema currentLoadedSchema : loadedSchemas) {
            // Loaded schema
            Schema loadedSchema = null;
            // Find Schema by name
            for (Schema loadSchema : schemas) {
                // There is no break, so with duplicate native names the last matching wrapped
                // schema is used.
                if (loadSchema.getNativeName().equals(currentLoadedSchema.getNativeName())) {
                    loadedSchema = loadSchema;
                }
            }
            // Add tables
            ArrayList<Table> loadedTables = currentLoadedSchema.getTables();
            // Config schemas without tables, or absent from the server, are skipped.
            if (null == loadedTables || null == loadedSchema) {
                continue;
            }
            // Update schema name
            loadedSchema.copyFrom(currentLoadedSchema);
            // Handle loaded tables
            for (Table loadedTable : loadedTables) {
                // Find table by schema
                Table foundTable = loadedSchema.findTable(loadedTable.getNativeName(), true);
                // Native-type config tables update or join the wrapped tables; non-native ones
                // take the streaming branch below.
                if (loadedTable.isNativeType()) {
                    if (null != foundTable) {
                        // Update table name
                        foundTable.copyFrom(loadedTable);
                        // Add columns in the loaded table
                        ArrayList<Column> loadedColumns = loadedTable.getColumns();
                        if (null != loadedColumns) {
                            // loaded columns
                            for (Column loadedColumn : loadedColumns) {
                                // Find column by table
                                Column foundColumn = foundTable.findColumn(loadedColumn.getNativeName());
                                // A known column gets the config's properties copied in; an
                                // unknown one is added to the table.
                                if (null != foundColumn) {
                                    // Update column metadata
                                    foundColumn.copyProperties(loadedColumn, false);
                                // New found
                                } else {
                                    foundTable.addColumn(loadedColumn);
                                }
                                // Column index
                                int indexNewColumn = loadedColumns.indexOf(loadedColumn);
                                ArrayList<Column> flatColumns = foundTable.getFlatColumns();
                                int indexOldColumn = flatColumns.indexOf(foundColumn);
                                int sizeFlatColumns = flatColumns.size();
                                // Force read column position
                                if (indexNewColumn < sizeFlatColumns) {
                                    try {
                                        Collections.swap(flatColumns, indexNewColumn, indexOldColumn);
                                    } catch (Exception ignore) {
                                    }
                                }
                            }
                        }
                    } else {
                    	// A native config table that the server lacks: its columns share buckets
                    	// with, and take the parents of, same-named columns of any same-named
                    	// table, and the table is then added to the schema.
                    	List <Table> tables = loadedSchema.getTables();
                    	for (Column loadedColumn: loadedTable.getColumns()){
                    		for (Table streamingTable: tables){
                    			if (streamingTable.getNativeName().equals(loadedTable.getNativeName())){
                    				Column streamedColumn = streamingTable.findColumn(loadedColumn.getNativeName());
                    				if (streamedColumn != null){
                    					loadedColumn.shareBuckets(streamedColumn);
                    					loadedColumn.setParent(streamedColumn.getParent());
                    				}
                    			}
                    		}
                    	}
                    	// The schema field is assigned directly before addTable links the table
                    	// into it.
                    	loadedTable.schema = loadedSchema;
                    	loadedSchema.addTable(loadedTable);
                    }
                } else {
                	// merge streaming tables
                	List <Table> tables = loadedSchema.getTables();
                	List <Column> columns = loadedTable.getColumns();
                	
                	Column normalizedStreamColumn = null;
                	boolean normalizedStream = false;
                	
                	for(Column column: columns){
                		// A normalized array with neither a foreign key column nor a foreign key
                		// table marks a normalized stream; if there are several, the last one
                		// wins.
                		if(column.getFkColumn() == null && column.getFkTable() == null && column.isNormalizedArray()){
                			normalizedStream = true;
                			normalizedStreamColumn = column;
                		}
                	}
                	if(normalizedStream){
                		
                		for(Table streamingTable: tables){
                    		if(streamingTable.getNativeName().equals(loadedTable.getNativeName())){
                    			Column streamedColumn = streamingTable.findColumn(normalizedStreamColumn.getNativeName());
                    			if(null != streamedColumn){
                    				// Array members whose ancestor in the server table is the
                    				// normalized column gather counts from it; every other column,
                    				// including the normalized one itself, is bound to it.
                    				for(Column relatableColumn : columns ){
                        				if(relatableColumn != normalizedStreamColumn && relatableColumn.isArrayMember()){
                        					
                        					boolean ancestorIsKey = false;
                        					
                        					// walk up the parents looking for the normalized column
                        					Column parentColumn = streamingTable.findColumn(relatableColumn.getNativeName());
                        					// Walks parent links upward from the server's copy of
                        					// the column until it finds the normalized column or
                        					// runs out of parents.
                        					while((parentColumn = parentColumn.getParent()) != null){
                        						if(parentColumn.getNativeName().equals(normalizedStreamColumn.getNativeName())){
                        							ancestorIsKey = true;
                        							break;
                        						}
                        					}
                        					if(ancestorIsKey){
                        						relatableColumn.gatherCounts(streamedColumn);
                        						continue;
                        					}
                        				}
                        				relatableColumn.bind(streamedColumn);
                        			}
                    			}
                    			// Stops after the first server table with the matching name.
                    			break;
                    		}
                    	}
                	}else{
                		// Without a normalized stream, each column shares buckets with, and takes
                		// the parent of, its same-named server column.
                		for (Column loadedColumn: loadedTable.getColumns()){
                			for (Table streamingTable: tables){
                				if (streamingTable.getNativeName().equals(loadedTable.getNativeName())){
                					Column streamedColumn = streamingTable.findColumn(loadedColumn.getNativeName());
                					if (streamedColumn != null){
                						loadedColumn.shareBuckets(streamedColumn);
                						loadedColumn.setParent(streamedColumn.getParent());
                					}
                				}
                			}
                		}
                	}
                	
                	// The streaming table is always added to the schema, whichever branch ran.
                	loadedTable.schema = loadedSchema;
                    loadedSchema.addTable(loadedTable);
                }
            }
        }
    }
	
	/**
	 * adapter entry point for creating the column object of a field
	 * 
	 * @return a new column from the adapter
	 */
	public Column findObject(String nativeName, String simpleName) throws AdapterException {
		// Delegates to the adapter, which builds the adapter-specific column for a native name and
		// simple name.
		return adapter.getSchemaEntry(nativeName, simpleName);
	}
	
	/**
	 * wrapper interface for views, converts native schemas into better displayed adapter specific schemas
	 * 
	 * @param current session schemas being processed
	 * @return wrapped adapter specific schemas 
	 */
	private final ArrayList<Schema> wrapSchemas( ArrayList<Schema> schemas, JProgressBar bar) throws AdapterException {						
		// The adapter's name-normalizing flag is passed to every wrapped schema and table.
		boolean streaming = adapter.isNormalizeNames();
        double currentProgress = 1.0;
        double totalTables = 0.0;
        int completion = 0;
        for (Schema schema : schemas) {
            totalTables += schema.getTables().size();
        }
        
        ArrayList<Schema> newSchemas = new ArrayList<Schema>();
        for (Schema schema : schemas) {
            // Section for using native name
            Schema wrappedSchema = new Schema(
            		schema.getNativeName(),
                    null,
                    streaming);
            wrappedSchema.copyFrom(schema);
            wrappedSchema.setUseNativeName(true);
            newSchemas.add(wrappedSchema);
            for (Table table : schema.getTables()) {
            	if (bar != null) {
            		// Progress is computed before the counter increments; with 4 tables in total
            		// it reads 25, 50, 75, then 100. With no tables this loop never runs, so there
            		// is no division by zero.
            		completion = (int)(((currentProgress / totalTables) * 100));
            		currentProgress ++;

            	    // Completion
            	    bar.setValue(completion);
            	    bar.setStringPainted(true);
            	    bar.setString("Processing Schema: " + schema.getName() + "            " + String.valueOf(completion)+"% Complete");
            	} 
            	
                Table tbl = new Table(table.getNativeName(), 
                		wrappedSchema, 
                        null,
                        streaming );
                tbl.copyFrom(table);
                tbl.setUseNativeName(true);
                wrappedSchema.addTable(tbl);
                 
                for (Column column : table.getColumns()) {
                	
                	// look up the adapter column for the native column
                	Column newCol = findObject(column.getNativeName(), column.getSimpleName());
                	
                    newCol.copyProperties(column, true);
                    newCol.setUseNativeName(true);
                    tbl.addColumn(newCol);
                    List<Column> children = column.getChildren(); 
                	// Only columns that have children recurse into addChildren.
                	if (children.isEmpty()){
                		continue;
                	}else{
                		addChildren(newCol, children);
                	}
                }
            }
        }
        
        return newSchemas;
    }
	
	/**
	 * add mapping for child columns, recursive
	 * 
	 * @param parent column, stored children from schema level
	 */
	private final void addChildren(Column parent, List <Column> children) throws AdapterException{
		// Recurses once per nesting level, building adapter columns for the child tree in the same
		// way wrapSchemas does for the top level.
		for(Column child : children){
			
			Column newChild = findObject(child.getNativeName(), child.getSimpleName());
			
			newChild.copyProperties(child, true);
            newChild.setUseNativeName(true);
            parent.addChild(newChild);
            
    		List<Column> nextMap = child.getChildren();
    		if (nextMap.isEmpty()){
    			continue;
    		}else{
    			addChildren(newChild, nextMap);
    		}
		}
	}
		
	 public MongoDbSession getAdapter() {
		 return this.adapter;
	 }
	 /**
	  * Delegates to the adapter, so it needs connect to have run first.
	  */
	 public int getSampleSize() {
		 return this.adapter.getSampleSize();
	 }
	 
	 /**
	  * With user "u", server "db1" and port 27017 this gives "(u@db1:27017)" when authentication
	  * is on. It gives "(db1:27017)" when authentication is off or the check throws.
	  */
	 public String getDisplayName() {
		 try {
			 if (this.adapter.authenticate(false)) {
				 return "(" + this.userName + "@" + this.serverName + ":" + this.port + ")";
			 }
			 else {
				 return "(" + this.serverName + ":" + this.port + ")";
			 }
		 } catch (AdapterException e) {
			 return "(" + this.serverName + ":" + this.port + ")";
		 }
	 }
 }
