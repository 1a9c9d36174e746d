package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.AdapterCommand;
import com.ellefen.cloud.adapter.MetadataProvider;
import com.ellefen.cloud.adapter.AdapterResultSet;
import com.ellefen.cloud.adapter.AdapterSupport;
import com.ellefen.cloud.adapter.AdapterRegistry;
import com.ellefen.cloud.adapter.AdapterStatement;
import com.ellefen.cloud.adapter.AdapterTable;
import com.ellefen.cloud.adapter.DatabaseOptions;
import com.ellefen.cloud.adapter.Row;
import com.ellefen.cloud.adapter.RefreshOptions;
import com.ellefen.cloud.adapter.UpdateStatement;
import com.ellefen.cloud.adapter.metadata.Command;
import com.ellefen.cloud.adapter.metadata.FieldReference;
import com.ellefen.cloud.adapter.metadata.KeyDefinition;
import com.ellefen.cloud.adapter.metadata.SchemaMetadata;
import com.ellefen.cloud.adapter.metadata.MetadataContainer;
import com.ellefen.cloud.adapter.metadata.DatabaseInfo;
import com.ellefen.cloud.adapter.metadata.ParameterDescriptor;
import com.ellefen.cloud.adapter.metadata.TableInfo;
import com.ellefen.cloud.adapter.mongodb.network.ConnectionContext;
import com.ellefen.cloud.adapter.mongodb.network.NetworkConnection;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.AuthCommand;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.WireMessage;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.WireKeyValue;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonNumberExpression;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.WireProtocolClient;
import com.ellefen.cloud.adapter.query.Expression;
import com.ellefen.cloud.adapter.query.Query;
import com.ellefen.cloud.adapter.query.SelectQuery;
import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.SchemaProvider;
import com.ellefen.cloud.adapter.schematool.SchemaLoader;
import com.ellefen.cloud.adapter.schematool.Table;
import com.ellefen.cloud.sql.ColumnReferenceNode;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.cloud.error.ErrorCatalog;
import com.ellefen.cloud.sql.ExpressionNode;
import com.ellefen.cloud.sql.IdentifierNode;
import com.ellefen.cloud.sql.OrderByItem;
import com.ellefen.cloud.sql.SqlConstants;
import com.ellefen.cloud.sql.lib.FileStore;
import com.ellefen.cloud.sql.lib.OrderByList;
import com.ellefen.cloud.sql.lib.LogMessage;
import com.ellefen.util.LogUtil;
import com.ellefen.util.SecurityContext;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JProgressBar;

/**
 * This class is the main implementation class for the MongoDB light-weight protocol 
 * implementation.  It is created and maintained on a "per-connection" basis.
 * One session owns a single WireProtocolClient connection at a time. When authentication is
 * enabled, it also records per-database access results, which later decide which databases appear
 * in the schema. The schema tool drives it through open/authenticate and the schema list; the SQL
 * engine through the binding, cursor and update methods.
 */
public class MongoDbSession extends AdapterSupport
implements ConnectionContext, SchemaProvider {
	private static String revision     = "$Revision: #27 $";

	private MetadataProvider       factory;				//!< Adapter Factory

	private MongoDbProperties           props;				//!< Connection properties

	private ErrorFactory         errors;			    //!< Error Factory
	private WireProtocolClient    connection;        //!< Connection socket for communication with Mongo server    

	private AuthCommand              authenticator;   //!< Authentication

    static final byte[]            EMPTY_BYTES = new byte[0];

	/** Used to create trace messages */
    public final LogMessage logBuilder;


	// variables for generating and parsing strings
	private char[]                 chars       = SqlConstants.EMPTY_CHARS;
	private byte[]                 byteBuffer  = EMPTY_BYTES;
    StringBuilder                  textBuffer  = new StringBuilder(2048 );


	int                            sampleSize;
	int                            arrayColumnLimit;
	double                         latencyThreshold;
	boolean                        useSsl;
	int                            maxPoolSize;
	int                            minPoolSize;
	String                         replicaSetName;
	boolean                        normalizeNames;
	String                         normalizeMode;
	String                         databaseFilter;
	String						   nativeDatabase;
	NativeMetaData                 nativeMetadata;

	ServerInfo                       topology;

	/** Expression generator object */
	MongoExpressionGenerator       queryBuilder;

	public WireMessage   readPreference;
	public WireMessage   writeConcern;


	/** Tells us if this server requires authentication or not */
	Boolean							authEnabled				= null;

	/** Set to true when calling authenticate() so that sockets connect using the authenticating user's credentials */
    boolean							 authInProgress			= false;
	boolean                          allowUnauthenticated   = false;
	Counters                       statistics;                                    
	boolean                          statsEnabled;                                   

	/** Hash map used to keep track of the database access.  Only used if authEnabled is set to true */
	private HashMap<String,Boolean[]> databaseAccessMap;			

	/** Secure random number generator */
	protected SecureRandom secureRandom;							

	String                            separator;

	SchemaLoader schemaTool;

	// batch and statement counters
	public long                    sequence;
	public int                     batchSize;
	public int                     fetchCount;
	public int                     insertCount;
	public int                     maxStatements;
	boolean                        connected; // true when already connected

	private static final Command[] EMPTY_COMMANDS = new Command[0];

	/**
	 * Constructs the mongo connection
	 * @param factory	Adapter factory
	 * @param settings	Initialization properties
	 * @param props		Connection properties
	 * @param metadata	MetaData provider
	 */
	public MongoDbSession( MongoAdapter factory,
			AdapterRegistry settings,
			MongoDbProperties props,
			SchemaMetadata metadata
			) {
		this( factory, factory.getLogContext(), settings, props, metadata );
	}

	private MongoDbSession( MetadataProvider factory,
			ErrorFactory errors,
			AdapterRegistry settings,
			MongoDbProperties props,
			SchemaMetadata metadata
			) {

		super( settings, metadata );

		this.factory = factory;
		this.props = props;

		this.errors = errors;


		// These defaults stand only until open() copies the connection settings; normalizeNames is
		// overwritten there.
		this.separator                  = "_";
		this.normalizeNames             = true;
		this.statistics = new Counters();

		logBuilder = new LogMessage( logger );

		bindOptimized = true;

	}

	/**
	 * Opens a connection Mongo server
	 * @param host Server host name
	 * @param port Server port number
	 * @return     Client used to communicate with the server
	 * @throws AdapterException
	 */
	public WireProtocolClient connect(String host, int port) throws AdapterException {
		// The connected flag is set as soon as a channel opens; open() and authenticate() check it
		// so a connection made by an earlier connect() or authenticate() call is reused rather than
		// replaced. The first connection is kept as the session's own.
		NetworkConnection channel = new NetworkConnection(this, host, port, 0);
		WireProtocolClient client = new WireProtocolClient(this, channel);
		if (!connected) connection = client;
		connected = true;
		return client;
	}

	/**
	 * Opens a connection Mongo server
	 * @param address Server host name and port number expressed as a single string
	 * @return        Client used to communicate with the server
	 * @throws        AdapterException
	 */
	public WireProtocolClient connectToAddress(String address) throws AdapterException {
		// The address must be in host:port form, e.g. "node2:27017" gives host "node2" and port
		// 27017; a non-numeric port makes parseInt throw NumberFormatException.
		String[] tokens = address.split(":");
		return connect(tokens[0], Integer.parseInt(tokens[1]));
	}

	/**
	 * This method opens the connection to the MongoDB server and initializes 
	 * the connection.
	 * @param settings Connection parameters
	 */
	@Override
	public void open( DatabaseOptions settings ) throws AdapterException {

		DatabaseConnection info = (DatabaseConnection) settings;

		if ( logger.isLoggable( Level.FINE ) ) {

			logBuilder.clear();

			logBuilder.add( "sessionOptions", props.getSessionOptions());

			LogUtil.log(Level.FINE,
					logger,
					"MongoDBSession.open",
					logBuilder.toString()
					);
		}

		sampleSize = info.getSampleSize();
		arrayColumnLimit = info.getArrayColumnLimit();
		normalizeNames = info.isUppercaseIdentifiers();
		latencyThreshold = info.getLatencyThreshold();
		useSsl = info.isUseSsl();
		maxPoolSize = info.getMaxPoolSize();
		minPoolSize = info.getMinPoolSize();
		replicaSetName = info.getReplicaSetName();
		normalizeMode = info.getNormalizeMode();
		databaseFilter = info.getDatabaseFilter();
		nativeDatabase = info.getNativeDatabase();

		nativeMetadata = new NativeMetaData(this, nativeDatabase);

		// connect to whatever node was specified in properties (unless already connected)
		if ( !connected ) {
			// Skipped when authenticate() has already connected this session, so that connection
			// and its SSL choice are kept.
			connection = connect(getSettings().getServerName(), getSettings().getPortNumber());
		}

		// initialize the toplogy, which "discovers" servers in the replica set
		topology = new ServerInfo();
		try {
			topology.discover(connection);
		}
		catch ( AdapterException ex ) {

			// retryWithSsl rethrows the discovery error unless authentication is in progress over
			// a non-SSL channel; if it returns, connection is a new SSL client and discovery is
			// run once more on it.
			retryWithSsl( ex );

			// topology discovery failed; try again using SSL
			topology.discover(connection);  
		}

		// in many cases, we would like to change from the connected node, to 
		// a different one based on the read preference from the properties.
		applyReadPreference();

		// once we get to this point, read the server version from the node kept
		topology.loadServerVersion(connection);

		// initialize the authenticator
		authenticator = AuthCommand.create(this, connection.connection);

		// set up our native database access map
		setupNativeDatabaseAccess(getMetadata(), getNativeInfo());

		// The server version is stored in the native file only when one exists.
		DatabaseInfo nativeInfo = getNativeInfo();
		if(null != nativeInfo && null != nativeInfo.getCatalog())
			((MongoDbMetaData)nativeInfo.getCatalog()).setNativeFilePath(topology.getServerVersion());

	}

	/**
	 * The native metadata of the schema definition, or null when there is no definition.
	 */
	private final DatabaseInfo getNativeInfo() {
		SchemaMetadata metadata = getMetadata();
		return (null == metadata) ? null : metadata.getCatalog();
	}

	private final void retryWithSsl( AdapterException ex )
	throws AdapterException
	{
		// SSL is tried only while authenticating and only if the current channel is not already
		// SSL, so a second failure over SSL is never retried.
		if ( authInProgress && !connection.connection.sslEnabled ) {

			MongoDbProperties sessionProps = props;

			// if not allowing unauthenticated and no user name was specified, disable authentication
			if ( !allowUnauthenticated && sessionProps.getUserId().equals("") ) {
				// With no user name and unauthenticated access not allowed, authentication is
				// switched off in the shared properties, so later code sees the changed setting.
				sessionProps.setAuthenticationEnabled( false );
			}

			/* set protocol options to ssl and connect, but re-use the same authentication info
			 */  
			String previousName = sessionProps.getProtocol();
			// The protocol is switched to "ssl" only for this connect call and restored
			// afterwards, so the stored properties keep the user's original value.
			sessionProps.setProtocol("ssl");
			connection.connection.close();
			connection = connect(sessionProps.getServerName(), sessionProps.getPortNumber());
			sessionProps.setProtocol(previousName);

			// we don't check permissions in this mode; just use admin database
			connection.checkAuthEnabled("admin");				
		}
		else {
			throw ex;
		}
	}

	private final void setServicePrincipal( String address )
	throws AdapterException
	{
		String servicePrincipal = props.getServicePrincipalName();
		int colon = address.indexOf( ':');
		if ( colon < 0 )
		{
			throw errors.createConnectionError( "Mongo node name is not in host:port format" );
		}

		if ( (null != servicePrincipal) && (0 != servicePrincipal.length()) )
		{
			int slash = servicePrincipal.indexOf( '/' );
			// A non-empty service principal name without a slash is rejected rather than guessed
			// at.
			if ( slash < 0 ) { throw errors.createConnectionError( "Service Principle Name has invaild syntax. No service name found" ); }

			// Keeps the service part of the configured name, including its slash, and replaces the
			// host; e.g. "mongodb/oldhost" with address "db2:27017" becomes "mongodb/db2".
			props.setServicePrincipalName( servicePrincipal.substring( 0, slash + 1 ) + address.substring( 0, colon ) );
		}
		else {
			// default to mongodb/<host_name>
			servicePrincipal = "mongodb/" + address.substring( 0, colon );

			props.setServicePrincipalName( servicePrincipal );
		}
	}

	/**
	 * Depending on the replica set configuration and the user settings, we want to try to move
	 * from the node to which are connected to one which is more optimal.  This function 
	 * changes the connection to the desired node given the settings and configuration.
	 * After this function is called, we are connected to a node and only a node.
	 * 
	 * @throws AdapterException  
	 */
	private final void applyReadPreference() 
	throws AdapterException {		

		// may need to change the service principal here
		boolean kerberos = getSettings().getAuthenticationMethod().equalsIgnoreCase( "kerberos" );

		// find out the read preference from user setting
		String pref = getSettings().getReadPreference();

		// "none" keeps whatever node the connection already reached; the other values are matched
		// without regard to case.
		if ( pref.equalsIgnoreCase( "none" ) ) {
			return; // use the node we're connected to
		}

		// check: is this a sharded cluster (mongos currently connected to)
		if ( topology.isSharded() ) {

			// Tell MongoDB servers computing a sharded query to route to only one shard
			this.readPreference = new WireMessage( "$readPreference" );

			// On a sharded cluster the connection stays on the current router, and the preference
			// travels with each query as a $readPreference document instead. This is the only
			// place readPreference is assigned, so it stays null for unsharded servers.
			this.readPreference.add(new WireKeyValue( "mode", pref ) );

			return;
		} 

		// if no replica set, and read pref is secondary, we have a problem
		if ( topology.getReplicaSet() == null ) {

			// Without a replica set only "secondary" is an error; every other preference is
			// silently ignored.
			if ( pref.equalsIgnoreCase( "secondary" ) ) {
				throw errors.createReadPreferenceError();
			}

			// otherwise read preference should be ignored
			return;
		}

		//  primary is a good choice, so we may connect to it
		if ( pref.equalsIgnoreCase( "primary" ) ) {

			// is the primary the selected node in topology?  If so, great
			if (topology.isConnectedToPrimary() ) {
				return;
			}

			// connected to a secondary; switch to the primary
			if ( topology.isConnectedToSecondary() ) {

				// close the existing connection
				connection.connection.close();

				// connect to the primary
				connection = connectToAddress(topology.getPrimaryHost());

				// may need to change the service principal
				if ( kerberos ) setServicePrincipal( topology.getPrimaryHost() );				
			}

			// If the node is neither primary nor secondary, the connection is left as it is.
			return;
		}

		// primary is good choice, but we'll take anything if it is not available
		if ( pref.equalsIgnoreCase( "primaryPreferred" ) ) {

			// already connected to the primary?
			if (topology.isConnectedToPrimary() ) {
				return;
			}

			// connected to a secondary; try to use the primary
			if ( topology.isConnectedToSecondary() ) {

				// The new connection is opened before the old one is closed, so a primary that
				// fails to respond leaves the original connection in use.
				try {
					WireProtocolClient newConnection = connectToAddress(topology.getPrimaryHost());

					// primary is good, connect to it 
					if ( kerberos ) setServicePrincipal( topology.getPrimaryHost() );

					// use the primary
					connection.connection.close();
					connection = newConnection;

				} catch (Exception ex) {
					// primary did not respond; keep using the node originally connected to 
					;
				}
			}
			return;

		}

		// only a secondary will do
		if ( pref.equalsIgnoreCase( "secondary" ) ) {

			// already connected to a secondary?
			if ( topology.isConnectedToSecondary() ) {
				return;
			}

			// connected to the primary?
			if (topology.isConnectedToPrimary() ) {

				// close the existing connection
				connection.connection.close();

				// try each secondary node
				String address = topology.nextSecondaryAddress();
				// For "secondary" the primary connection is already closed before any secondary is
				// tried, so if every secondary fails the session has no usable node and the error
				// is thrown.
				while ( null != address ) {

					try {
						WireProtocolClient newConnection = connectToAddress(address);

						// secondary is good, connect to it 
						if ( kerberos ) setServicePrincipal( address );
						// The loop ends either here on the first secondary that connects or when
						// nextSecondaryAddress returns null.
						connection = newConnection;
						return;									

					} catch (Exception ex) {
						// this secondary didn't respond
						address = topology.nextSecondaryAddress();
					}
				}

				// no secondaries responded, and node originally connected to is not available 
				throw errors.createReadPreferenceError();
			}

			return;
		}


		//  we prefer the secondary, but will take primary if no secondary 
		if ( pref.equalsIgnoreCase( "secondaryPreferred" ) ) {

			// already connected to a secondary?
			if ( topology.isConnectedToSecondary() ) {
				return;
			}

			// connected to the primary?
			if (topology.isConnectedToPrimary() ) {

				// try each secondary node
				String address = topology.nextSecondaryAddress();
				// Unlike "secondary", the primary connection is closed only after a secondary has
				// answered, so it remains in use if none do.
				while ( null != address ) {

					try {
						WireProtocolClient newConnection = connectToAddress(address);

						// close the existing connection
						connection.connection.close();

						// good secondary node found
						if ( kerberos ) setServicePrincipal( address );
						connection = newConnection;
						return;									

					} catch (Exception ex) {
						// this secondary didn't respond
						address = topology.nextSecondaryAddress();
					}
				}

				// if no secondary is found, keep using the node we originally connected to
			}

			return;
		}

	}

	/**
	 * This method opens the connection to the MongoDB server, while optionally forcing
	 * authentication against the "admin" database. This is useful in case we cannot 
	 * connect to "admin" and then create the connection to our required database.
	 * 
	 * @param settings	Connection parameters
	 * @param allowUnauthenticated True if an unauthenticated connection is acceptable
	 * @throws AdapterException
	 */
	public void openWithAuth( DatabaseOptions settings, boolean allowUnauthenticated )
	throws AdapterException {
		// authInProgress must be set before open() so that a discovery failure there can fall back
		// to SSL in retryWithSsl.
		authInProgress = true;
		this.allowUnauthenticated = allowUnauthenticated;

		open(settings);

		// if the server requires authentication, authenticate to the session-specific database
		if(authEnabled) {
			// authEnabled is unboxed here and in setupNativeDatabaseAccess, so it must already
			// have been set through setAuthEnabled before open runs.
			authorizeDatabase(getSettings().getDatabaseName(),true);
		}
	}

	public void setupNativeDatabaseAccess( SchemaMetadata configData, DatabaseInfo nativeInfo )
	throws AdapterException
	{
		boolean nativeDbFound = false;

		// check whether authentication is enabled, on the admin database
		connection.checkAuthEnabled("admin");

		// Upper-cased once so schema names from the .config and .native files match without regard
		// to case, e.g. "Sales" matches "SALES".
		String settingsDb = getSettings().getDatabaseName().toUpperCase();

		// if authentication enabled on this server, we must authenticate before proceeding with any other database
		// authorization
		if (authEnabled) {
			if(logger.isLoggable(Level.FINER)) {
				logger.logp(Level.FINER, logger.getName(),"MongoDBSession.setupNativeDatabaseAccess", "AUTH: Authentication Enabled.");			
			}

			// password must be specified in connection settings
			if(getSettings().getPassword().equals("") && 
					getSettings().getAuthenticationSource().equals("USER"))  {
				// The authenticated path needs a password only when the authentication source is
				// "USER"; code 18 is passed to the error factory unchanged.
				throw errors.createBsonError("Authentication is required for this server. Please provide a password and try again.", 18);
			}

			// if authentication required on server, though, db name must be specified
			if(0 == settingsDb.length()) {
				throw errors.createConnectionError("Authentication is enabled on this server.  A value for the Database connection option must be specified.");
			}

			// authenticate to the special "admin" database with privileges to query for other databases
			authorizeDatabase("admin", false);

			// we have .config file to authorize against; use it
			if (null != configData) {

				if(logger.isLoggable(Level.FINER)) {
					logger.logp(Level.FINER, logger.getName(),"MongoDBSession.setupNativeDatabaseAccess", "AUTH: authenticating to databases found in .config file");			
				}

				ArrayList dbList = configData.getViews();
				if (dbList != null) 
				{
					for(int i = 0; i < dbList.size(); ++i) 
					{
						Schema schema = 
							(Schema)dbList.get(i);

						String schemaName = schema.getName();

						boolean isLoginDb = false;
						// The login database is the only one authorized as required, and the
						// connection properties take the file's spelling of its name.
						if (schemaName.toUpperCase().equals(settingsDb)) {
							nativeDbFound = true;
							isLoginDb = true;

							// set the settings database to the correctly cased name from the .config file
							getSettings().setDatabaseName(schemaName);
						}

						authorizeDatabase(schemaName,isLoginDb);
					}
				}
			}

			// we have .native file to authorize against; use it
			if (null != nativeInfo) {
				MetadataContainer nativeFile = nativeInfo.getCatalog();
				if(null != nativeFile) {

					if(logger.isLoggable(Level.FINER)) {
						logger.logp(Level.FINER, logger.getName(),"MongoDBSession.setupNativeDatabaseAccess", "AUTH: authenticating to databases found in .native file");			
					}

					int dbCount = nativeFile.getCount();

					for(int i = 0; i < dbCount; ++i) {
						SchemaInfo schema = (SchemaInfo) nativeFile.getItem(i);
						String schemaName = schema.getName();

						// don't authenticate against a schema we've already authenticated to against the
						// .config file.
						if(!databaseAccessMap.containsKey(schemaName)) {
							// Names already in the access map, from the .config pass, are skipped;
							// this lookup is case-sensitive, unlike the login-database match.
							boolean isLoginDb = false;
							if (schemaName.toUpperCase().equals(settingsDb)) {
								nativeDbFound = true;
								isLoginDb = true;

								// set the settings database to the correctly cased name from the .native file
								getSettings().setDatabaseName(schemaName);
							}
							authorizeDatabase(schemaName,isLoginDb);
						}
					}
				}

				// if the native db is not found in either the .config or the .native file, try adding it
				// to the database access map.
				if (!nativeDbFound) {
					if(logger.isLoggable(Level.FINER)) {
						logger.logp(Level.FINER, logger.getName(),"MongoDBSession.setupNativeDatabaseAccess", 
								"AUTH: login database not found in .config nor .native file; attempting to authenticate now");			
					}
					// This fallback runs only when native info was supplied; with only a .config
					// file, an unmatched login database is not authorized here.
					authorizeDatabase(getSettings().getDatabaseName(),true);
				}
			}

		}
		else {
			if(logger.isLoggable(Level.FINER)) {
				logger.logp(Level.FINER, logger.getName(),"MongoDBSession.setupNativeDatabaseAccess", 
						"AUTH: Authentication Disabled.");			
			}
		}
	}


	/**
	 * Used by schemaTool to know whether or not the user needs to be informed as to whether the native file
	 * generated will only work as long as authentication is enabled.
	 * 
	 * @return		True if the database to which the user is authenticated requires authentication,
	 * 				false otherwise
	 * 
	 */
	public boolean isAuthRequired() { 
		return getSettings().getAuthRequired(); }

	/**
	 * Return the topology associated with this session
	 * 
	 * @return  The topology for the current connection
	 */
	public ServerInfo getTopology()
	{
		return topology;
	}


	/**
	 * This method disconnects from the MongoDB server.
	 * @throws AdapterException
	 */
	@Override
	public void disconnect() throws AdapterException {
		connection.connection.close();
		// Clearing the flag makes the next open() or authenticate() create a new connection.
		connected = false;
	}

	// This method returns the MongoDB adapter object used to create this object
	@Override
	public MetadataProvider getServerInfo() {
		return factory;
	}

	// This method returns the connection settings.
	@Override
	public RefreshOptions getConnectionSettings() {
		return props;
	}

	/**
	 * Returns the separator used to bracket words during generation
	 * of column names as part of the automatic meta data discovery process.
	 * @return the word separator
	 */
	public String getSeparator() {
		return separator;
	}

	/**
	 * Use MongoDB to evaluate the complete predicate including the where clause 
	 * ($where) expression.
	 * 
	 * @param stmt       Prepared statement for the specified query
	 * @param operand    Expression tree
	 * @return bool      True if a valid $where expression could be generated.
	 */
	@Override
	public boolean bindOne(
			Query stmt, 
			Expression operand
	) throws AdapterException {
		// max number of chars allowed to be used in an operation
		int maxSize = props.getMaxOperationSize();
		// A maximum operation size of 0 turns off server-side filtering, and the caller keeps
		// filtering every row itself.
		if(maxSize == 0) {
			return false;
		}

		boolean bindOk = false;

		//reset the query builder
		if ( queryBuilder == null ) {
			queryBuilder = new MongoExpressionGenerator(this);
		}
		queryBuilder.setOperandCount(maxSize);
		queryBuilder.generate(operand, 0);

		// get the $where and check the length
		WireKeyValue expr = queryBuilder.getExpression();
		if (expr != null) {

			// make sure generated query does not exceed maximum size
			int size = expr.getSize(); 
			// The generated document must be strictly smaller than the server's maximum document
			// size; an equal size is rejected as well.
			if ( size < topology.getMaxDocumentSize() ) {
				bindOk = queryBuilder.isValid();
			}
			else {
				expr = null;
			}
		}

		if ( bindOk ) {
			QueryState queryState = (QueryState) stmt.getState();
			if ( queryState == null ) {
				queryState = new QueryState();
				stmt.setState(queryState);
			}
			queryState.setWhere(expr);
		}
		else {
			// executeSelect will run the full expression and ETL will not need to filter.
			stmt.setState(null);
		}

		return bindOk;
	}

	/**
	 * Try to compile an array of expressions into a series of $where expressions
	 * 
	 * @param stmt            Prepared statement for the specified query
	 * @param expressions     Array of expression trees
	 * @return bool           True if valid $where expressions could be generated
	 */
	@Override
	public boolean bindAll(
			Query stmt, 
			Expression[] expressions
	) throws AdapterException {
		// expression count
		int count = expressions.length;

		boolean bindOk = false; 

		// reset the query builder
		if ( queryBuilder == null ) {
			queryBuilder = new MongoExpressionGenerator(this);
		}
		queryBuilder.setOperandCount(0);

		WireKeyValue[] exprs = new WireKeyValue[count];

		for ( int i = 0; i < count; ++i ) {
			// Each filter is generated in mode 2 with no operand limit; one missing or oversized
			// expression discards the whole array, and nothing partial is stored.
			queryBuilder.generate(expressions[i], 2);

			// get the generated expression, and make sure it is not too large
			WireKeyValue expr = queryBuilder.getExpression();
			if (expr != null) {

				// make sure generated query does not exceed maximum size
				int size = expr.getSize();
				if ( size < topology.getMaxDocumentSize() ) {
					exprs[i] = expr;
					// every filter must be valid, or the pushed filters would admit more rows
					bindOk = queryBuilder.isValid() && (0 == i || bindOk);
				}
				else {
					bindOk = false;
					exprs = null;
					break;						
				}
			}
			else {
				bindOk = false;
				exprs = null;
				break;
			}
		}

		if ( bindOk ) {
			QueryState queryState = (QueryState) stmt.getState();
			if ( queryState == null ) {
				queryState = new QueryState();
				stmt.setState(queryState);
			}
			queryState.setWhereList(exprs);
		}
		else {
			// executeSelect will run with the full expression and ETL will not need to filter.
			stmt.setState(null);
		}

		return bindOk;
	}


	/**
	 * Try to compile an array of expressions into a series of MongoDB update expressions
	 * 
	 * @param stmt              Prepared statement for the specified query
	 * @param expressions       The list of expressions
	 * @return bool             True if valid update expressions could be generated
	 */
	@Override
	public boolean bindUpdates(
			Query stmt, 
			Expression[] expressions
	) throws AdapterException {
		// number of updates in the statement
		int count = expressions.length;

		// expressions to be generated (value expressions from SET)
		WireKeyValue[] exprs = new WireKeyValue[count];

		// reset the expression generator
		if ( this.queryBuilder == null ) {
			queryBuilder = new MongoExpressionGenerator(this);
		}
		queryBuilder.setOperandCount(0);

		boolean bindOk = false; 

		// generate code for each item in the SET string
		for ( int i = 0; i < count; ++i ) {
			// generate MongoDB code for each SET= expression
			queryBuilder.generate(expressions[i], 1);

			WireKeyValue expr = queryBuilder.getExpression();
			if (expr != null) {

				// make sure generated query does not exceed maximum size
				int size = expr.getSize(); 
				if ( size < topology.getMaxDocumentSize() ) {
					bindOk = queryBuilder.isValid();
					exprs[i] = queryBuilder.getExpression();
				}
				else {
					bindOk = false;
					exprs = null;
					break;						
				}
			}
			else {
				bindOk = false;
				exprs = null;	
				break;
			}
		}

		// save the bindings information for future use
		if ( bindOk ) {
			QueryState queryState = (QueryState) stmt.getState();
			if ( queryState == null ) {
				queryState = new QueryState();
				stmt.setState(queryState);
			}
			queryState.setUpdates(exprs);
		}
		else {
			stmt.setState(null);
		}

		return bindOk;
	}


	/**
	 * Use MongoDB to evaluate the transform expression for the select list and filter.
	 * 
	 * @param stmt         Prepared statement for the specified query
	 * @param expressions  Select list expressions: the grouping column values and the aggregates
	 * @param operand      Expression tree
	 * @return bool     True if a valid expression could be generated for the select list and filter.
	 */
	@Override
	public boolean bindWithFilter(
			Query stmt, 
			Expression[] expressions, 
			Expression operand
	) throws AdapterException {
		// maximum size for an operation in client side processing
		int maxSize = props.getMaxOperationSize();
		if(maxSize == 0) {
			return false;
		}

		boolean bindOk = false;

		if ( this.queryBuilder == null ) {
			queryBuilder = new MongoExpressionGenerator(this);
		}
		queryBuilder.setOperandCount(maxSize);
		// The select list gives the group stage: its column values the group's key under _id, by
		// alias, and its aggregates the fields computed per group. An item without a translation
		// leaves the grouping to the caller.
		WireMessage group = new WireMessage(null);
		WireMessage key = new WireMessage("_id");
		group.add(key);
		for (Expression expression : expressions) {
			boolean aggregate = (35 == expression.getType());
			queryBuilder.generate(expression, aggregate ? 0 : 1);
			if (null == queryBuilder.getExpression() || !queryBuilder.isValid()) {
				return false;
			}
			(aggregate ? group : key).add(queryBuilder.getExpression());
		}
		// Mode 3 then produces the transform: the filter on the groups, limited by the configured
		// operation size.
		queryBuilder.generate(operand, 3);

		// get the generated expression, and check the length
		WireKeyValue expr = queryBuilder.getExpression();
		if (expr != null) {

			// make sure generated query does not exceed maximum size
			int size = expr.getSize(); 
			if ( size < topology.getMaxDocumentSize() ) {
				bindOk = queryBuilder.isValid();
			}
			else {
				expr = null;
			}
		}

		// bind successful, do not do further filtering on the results
		if ( bindOk ) {
			QueryState queryState = (QueryState) stmt.getState();
			if ( queryState == null ) {
				queryState = new QueryState();
				stmt.setState(queryState);
			}
			queryState.setTransform(expr);
			stmt.setAggregation(new Aggregation(group, null));
		}
		// Otherwise the caller groups the rows itself, and the filter bound before stays.

		return bindOk;
	}

	/**
	 * Top-level function call to return whether a selected query is supported by MongoDB.
	 * A selected column is not supported when it references an unnested field that is not
	 * part of the collection's unwind path, when it is an unsupported column of an unwound
	 * collection, or when its path contains a numeric array index.
	 * 
	 * @param query  Query object
	 * @return boolean True if all selected columns are supported
	 */
	@Override
	public boolean isQuerySupported( Query query ) {

		TableInfo                               meta      = query.getTableInfo();
		CollectionInfo                          collInfo  = (CollectionInfo) meta.getNativeTable();
		boolean                                 unwind    = collInfo.isUnwound();

		int columnCount = meta.getColumnCount();

		// The selection flags are indexed by column ordinal, so they must have at least
		// columnCount entries.
		boolean[] selects = query.getSelection().getSelected();


		List nestedCols = collectNestedFields(collInfo);

		for ( int i = 0; i < columnCount; ++i ) {
			if ( selects[i] ) {

				MongoColumn col = (MongoColumn) meta.getColumn(i).getNativeColumn();

				if ( col.isUnnested() ) {
					// An unnested column is supported only if its parent lies on the unwind path
					// collected below.
					if ( (null != col.getParent()) && !nestedCols.contains(col.getParent()))
						return false;
				}

				// For an unwound collection any array column is unsupported; otherwise a path with
				// a numeric step between two dots is, so "items.2.price" is rejected while
				// "items.price" and "items.2" pass.
				if ( unwind ) {
					if ( col.isArray() ) { 
						return false; 
					}
				}
				else if ( col.getPath().matches( ".*\\.[0-9]*\\..*" ) ) {
					return false;
				}

			}
		}

		return true;
	}

	/**
	 * Top-level function call to return whether a selected query contains only native references
	 * 
	 * @param query  Query object
	 * @return boolean True if all filter expressions provided contain only native references,
	 * 					and false otherwise
	 */
	public boolean isNativeCompatible(Query query) {
		CollectionInfo  collInfo   = (CollectionInfo) query.getTableInfo().getNativeTable();

		List nestedCols = collectNestedFields(collInfo);

		// check the filter expression
		boolean isNative = referencesResolved(nestedCols,((SelectQuery)query).filterReferences);

		return isNative;
	}

	/**
	 * Stops at the first unnested reference whose parent lies off the unwind path; references that
	 * are not unnested are never checked.
	 */
	private final boolean referencesResolved(List<MongoColumn> nestedCols, ArrayList<FieldReference> refExpressions) {
		boolean isNative = true;

		for (FieldReference colRef : refExpressions) {
			MongoColumn col = (MongoColumn)colRef.getNativeColumn();

			if(!col.isUnnested())
				continue;

			MongoColumn unnestedCol = col.getParent();

			if(null != unnestedCol && !nestedCols.contains(unnestedCol)) {
				isNative = false;
				break;
			}
		}

		return isNative;
	}

	/**
	 * Returns the complex columns on the path from the first unwound column's unwind field up to
	 * the root; the list is empty for a collection that is not nested or has no unwind field.
	 */
	public List<MongoColumn> collectNestedFields(CollectionInfo collInfo) {

		int columnCount = collInfo.getColumnCount();
		String unnestedField = null;
		MongoColumn col = null;
		List<MongoColumn> nestedCols = new ArrayList<MongoColumn>();

		if ( collInfo.isNested() ) {

			for ( int i = 0; i < columnCount; ++i ) {

				MongoColumn current = collInfo.getColumn(i);

				if ( current.isUnwound() && null == unnestedField ) {
					unnestedField = current.getUnwindField();
					if(null != unnestedField)
						col = current.getCollection().findColumn(unnestedField);
				}
			}

			// collect column names for the path components
			StringBuilder builder = new StringBuilder();
			MongoColumn parentCol;
			while ( col != null ) {

				// collect the names of the complex fields
				parentCol = col.getParent();
				// A column whose parent is complex is passed over; only columns with no parent or
				// with a simple parent are collected.
				if(null == parentCol || !parentCol.isComplex()) {

					String name = col.getFlatName();
					if ( name != null ) {
						if ( 0 != builder.length() ) {
							builder.insert( 0, '.' );
						}
						builder.insert( 0, name );

						// add columns referenced in unnest to the list
						if(col.isComplex()) {
							nestedCols.add(col);
						}
					}
				}

				col = parentCol;
			}					
		}

		return nestedCols;
	}

	/**
	 * This function generates a sort order in MongoDB format.  This allows sorting to be done on the
	 * Mongo server.
	 * 
	 * @param stmt       Prepared statement for the specified query
	 * @param sortOrder  ORDER BY items
	 * @return True if the sort order could be generated
	 */
	@Override
	public boolean buildSortOrder(
			Query stmt, 
			OrderByList sortOrder
	) 
	{


		// get the number of columns in the ORDER BY expression
		int count = sortOrder.size();

		// make room for the sort fields
		WireKeyValue[] sortFields = new WireKeyValue[count];

		// get the query state, where we'll store the sort expression
		QueryState state = (QueryState) stmt.getState();


		for ( int i = 0; i < count; ++i ) {

			// get the next sort field
			OrderByItem sort = (OrderByItem) sortOrder.get(i);

			// get the components of the column reference
			ExpressionNode[] parts = sort.getParts();

			// collect column names for the path components
			for ( int j = 0; j < parts.length; ++j ) {

				ExpressionNode part = parts[j];

				// Nodes of type 2 are read as column references and resolved through their ordinal
				// in the table's columns.
				if ( parts[j].getType() == 2 ) {

					int ordinal = ((ColumnReferenceNode) part).getOrdinal();
					MongoColumn ref = (MongoColumn) (stmt.getTableInfo().getColumn(ordinal).getNativeColumn());

					// if we have an unsupported column type, we can't order natively
					if ( ref.isArray() ) 
						return false;

					// we need to be able to generate a flat name for this column
					String name = ref.getFlatName();
					if ( name == null ) {
						name = ref.getPath();
					}

					// Grouped rows hold their keys under _id by flat name, so "address_city" gives
					// "_id.address_city"; documents hold the field at its path, "address.city".
					String key = (null != stmt.getAggregation()) ? "_id." + name : ref.getPath();

					// DESC gives -1 and ASC gives 1, the values the sort document holds per field.
					int direction = (sort.isDescending())? -1 : 1;

					// When an item has several parts each one overwrites this slot, so the last
					// part decides the key.
					sortFields[i] = new BsonNumberExpression( key, direction );

				}
				else if (parts[j] instanceof IdentifierNode) {
					String key = ((IdentifierNode) part).getFieldName();

					int direction = (sort.isDescending())? -1 : 1;

					sortFields[i] = new BsonNumberExpression( key, direction );
				}
				else {
					// not supported, we need an expression that is a column reference
					return false;
				}
			}
		}

		// The state is created only after every item converted, so returning false earlier leaves
		// the statement state untouched.
		if ( state == null ) {
			state = new QueryState();
			stmt.setState(state);
		}

		state.setSortFields(sortFields);

		return true;
	}


	/**
	 * This function sets the rows (similar to LIMIT and OFFSET) which have already 
	 * been parsed and validated.
	 * @param stmt
	 * @param start
	 * @param length
	 */
	@Override
	public void setRowRange(Query stmt, int start, int length) {

		QueryState state = (QueryState) stmt.getState();
		if ( state == null ) {
			state = new QueryState();
			stmt.setState(state);
		}

		// 1-based, -1 = infinity
		if ( start == 0 ) start = -1;
		if ( length == Integer.MAX_VALUE ) length = -1;

		// For example (0, Integer.MAX_VALUE) is stored as (-1, -1), and (11, 10) passes through
		// unchanged.
		state.setRowRange(start, length); 
	}

	/**
	 * Open a cursor on a collection.
	 * @param stmt
	 * @param limit
	 * @param hint
	 * @return
	 * @throws AdapterException
	 */
	@Override
	public Row openCursor(
			Query stmt, 
			long limit, 
			boolean hint)
			throws AdapterException {

		if(connection == null)
			throw errors.notConnected();

		if ( logger.isLoggable( Level.CONFIG ) ) {
			logger.logp( Level.CONFIG, logger.getName(), "MongoDBSession.query", "Enter" );
		}

		CollectionInfo collInfo = (CollectionInfo) stmt.getTableInfo().getNativeTable();

		// collection maps to specific database(s), need to make sure we are authenticated
		// for this database
		String db = collInfo.getSchema().getName();
		// The collection's database must be authorized as required before the query; a database
		// already known to refuse access fails here without a new server round trip.
		authorizeDatabase(db, true);

		// create new cursor to execute the query
		WireProtocolClient client = new WireProtocolClient(this, 
				connection.connection,
				((statsEnabled)? statistics: null)
		);

		// The cursor client shares the session's channel, and statistics are collected only while
		// stats are enabled.
		int numColumns = client.executeQuery(stmt);

		MongoDBReader reader = new MongoDBReader(this, client, stmt);

		reader.initialize(numColumns);

		return reader;
	}


	/**
	 * This method executes special SQL statements that are not part of
	 * standard SQL.
	 * @param command Contains information describing the command to execute
	 * @param parameters	List of parameters required by the command			
	 * @param values Values of the parameters
	 */
	@Override
	public AdapterResultSet invokeMetaCommand(			
			Command command,
			ParameterDescriptor[] parameters,
			Object[] values
	) 
	throws AdapterException {

		String responseString = "ok";

		String name = command.getName();
		if ( name.equals("GET_STATS") ) {

			return statistics.toResultSet(statsEnabled);
		}

		if ( name.equals("ENABLE_STATS") ) {
			// values[0] must be a Boolean; the command then falls through to the common "ok"
			// status result.
			statsEnabled = (Boolean) values[0];
		}

		// Any command other than GET_STATS gets the same one-column, one-row STATUS result of
		// "ok".
		StringResultSet rs = new StringResultSet(new String[]{"STATUS"} );
		rs.addRow(new String[]{responseString});
		rs.complete();
		return rs;
	}


	/** 
	 * This method is used to prepare for the retrieval of extended meta data
	 * by the invokeMetaCommand method.
	 * @param command	The command
	 */
	@Override
	public void prepareMetaData(Command command) throws AdapterException {
	}



	/**
	 * This method triggers the execution of the provided command.
	 * @param statement
	 * @return
	 * @throws AdapterException
	 */
	@Override
	public int executeUpdate( UpdateStatement statement )
	throws AdapterException 
	{


		int rowCount = 0; // number of rows affected by operation

		// find out if collection is a nested field
		CollectionInfo collection = (CollectionInfo) statement.table.getNativeTable();

		// collection maps to specific database(s), need to make sure we are authenticated
		// for this database
		String db = collection.getSchema().getName();
		authorizeDatabase(db, true);

		// execute the operation
		switch ( statement.operation ) {
		// Operation 1 is insert, 2 delete and 3 update, matching the calls made in each case.
		case 1:

			// columnExclusion is checked only for insert
			if ( this.hasUnsupportedColumns( statement ) ) {
				throw errors.unsupportedColumns( "INSERT" );
			}

			rowCount = connection.executeWrite(statement);

			break;

		case 2:

			// Deletes are refused for nested collections; inserts and updates are limited instead
			// by hasUnsupportedColumns.
			if ( collection.isNested() ) {
				throw errors.unsupportedNestedDelete();
			}

			rowCount = connection.executeDeleteCommand(statement);

			break;

		case 3:

			// columnExclusion is checked only for update
			if ( this.hasUnsupportedColumns( statement ) ) {
				throw errors.unsupportedColumns( "UPDATE" );
			}

			rowCount = connection.executeBatchWrite(statement);

			break;

		}

		// The count returned is the server's n; an operation code outside 1 to 3 runs nothing and
		// returns 0.
		return rowCount;
	}

	private final boolean hasUnsupportedColumns( UpdateStatement statement ) {

		boolean hasExcludedColumn = false;

		FieldReference[] metadatas = statement.columns;

		for ( FieldReference metadata : metadatas ) {

			MongoColumn column = (MongoColumn) metadata.getNativeColumn();

			// Any excluded column, or any column with a parent (a nested field), makes the whole
			// statement unsupported.
			if ( (column.isExcluded() != false) || (null != column.getParent())) {
				hasExcludedColumn = true;
				break;
			}
		}

		return hasExcludedColumn;
	}

	/**
	 * The number of documents sampled to find a collection's fields (the column discovery sample
	 * size); 0 samples whole collections.
	 */
	public int getSampleSize() {
		return sampleSize;
	}

	/**
	 * The most new columns the elements of one array add while sampling; 0 means no limit.
	 */
	public int getArrayColumnLimit() {
		return arrayColumnLimit;
	}



	public double getLatencyThreshold() {
		return latencyThreshold;
	}


	public boolean isUseSsl() {
		return useSsl;
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	public int getMinPoolSize() {
		return minPoolSize;
	}


	/**
	 * @return returns maximum string length that mongo will support.
	 */
	public int getMaxStringLength() {
		// A fixed limit; no connection setting changes it.
		return 4000;
	}

	public String getReplicaSetName() {
		return replicaSetName;
	}


	public boolean isNormalizeNames() {
		return normalizeNames;
	}

	public String getDatabaseFilter() {
		return databaseFilter;
	}

	public NativeMetaData getNativeMetadata() {
		return nativeMetadata;
	}

	//
	// batch and statement counters
	//
	@Override
	public int getBatchSize() {
		return batchSize;
	}

	@Override
	public void setBatchSize( int batchSize ) {
		this.batchSize = batchSize;
	}

	@Override
	public int getFlags() { 
		return 0; 
	}

	@Override
	public int getOptions() {
		return 0;
	}

	@Override
	public long getSequence() {
		return sequence;
	}

	@Override
	public void setSequence( long sequence ) {
		this.sequence = sequence;



	}


	@Override
	public int getFetchCount() {
		return fetchCount;
	}

	@Override
	public void setFetchCount( int fetchCount ) {
		this.fetchCount = fetchCount;
	}

	@Override
	public int getInsertCount() {
		return insertCount;
	}

	@Override
	public void setInsertCount( int insertCount ) {
		this.insertCount = insertCount;
	}

	@Override
	public int getMaxStatements() {
		return maxStatements;
	}

	@Override
	public void setMaxStatements( int maxStatements ) {
		this.maxStatements = maxStatements;
	}


	@Override
	public AdapterCommand createCommand( AdapterCommand.Type type ) throws AdapterException {
		return null;
	}

	@Override
	public HashMap<String, Integer> getParameterMap(
			AdapterStatement stmt
	)
	throws AdapterException
	{
		return null;
	}

	@Override
	public HashMap<String, Integer> getTypeMap( TableInfo info, boolean forSchemaTool ) throws AdapterException {
		return null;
	}

	@Override
	public HashMap<String, Integer> getIndexMap( TableInfo info, AdapterTable collection, int type ) throws AdapterException {
		return null;
	}

	@Override
	public HashMap<String, Integer> getFieldMap( FieldReference column ) throws AdapterException {
		return null;
	}

	@Override
	public HashMap<String, Integer> getKeyMap( 
			TableInfo collInfo,
			FieldReference field,				
			KeyDefinition keyDefinition
	)			
	throws AdapterException {
		return null;	
	}

	@Override
	public long getGeneratedKey() throws AdapterException {
		return 0;
	}

	@Override
	public Row fetchBatch( TableInfo info, Expression table, long sequence ) throws AdapterException {
		return null;
	}

	/**
	 * The server the session connects to, as the connection options name it.
	 */
	@Override
	public String getHostName( ) {
		return getSettings().getServerName();
	}

	@Override
	public String getCollationName() {
		return null;
	}

	public Logger getLogger() {
		return logger;
	}


	/**
	 * Returns the number of documents asked for per getMore, from the connection properties.
	 * @return the fetch size
	 */
	public int getNativeFetchSize() { 
		return getSettings().getNativeFetchSize(); }

	/**
	 * Returns the logger of the parent session object.
	 * @return the java.util.logging.Logger object instantiated by the parent object.
	 */
	public Logger getSessionLogger() { 
		return logger; }

	/**
	 * Get the <code>MongoDBProperties</code> connection string properties
	 * 
	 * @return the connection string properties
	 */
	public MongoDbProperties getSettings() { 
		return props; 
	}

	public ErrorFactory getOwner() {
		return errors;
	}

	@Override
	public ErrorFactory getErrors() { 
		return errors; 
	}

	public SecurityContext getSecurityContext() { 
		return connection.connection.securityContext; }

	/**
	 * Provides an easy way to check whether a database has been authenticated and/or is authorized
	 */
	public static boolean isAuthorized(Boolean[] db_flgs) {

		// authenticated or has read access
		if( (null != db_flgs[0]  && db_flgs[0]) ||
				(null != db_flgs[1] && db_flgs[1]) ) {

			// Reached when either flag is TRUE; a null flag counts as false, and the array needs
			// at least two elements.
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Return an instance of Schema Tool 
	 */
	public SchemaLoader getSchemaTool() throws AdapterException { 
		// The tool is built once per session; later calls return it even if access has changed
		// since.
		if (null == schemaTool) {
			// get list of authorized db's if required
			if(authEnabled) {
				ArrayList<Schema> schemaList = new ArrayList<Schema>();
				for(Map.Entry<String,Boolean[]> entry : databaseAccessMap.entrySet()) {
					Schema schema =
						new Schema(entry.getKey().toString(), connection, normalizeNames);
					// With authentication on, only databases the access map marks as authorized
					// become schemas.
					if(isAuthorized(entry.getValue())) {
						schemaList.add(schema);
					}
				}
				schemaTool = new SchemaLoader(this, schemaList);

			}
			else {
				schemaTool = new SchemaLoader(this); }			
			schemaTool.loadSchemas();
		}
		return schemaTool; 
	}

	@Override
	public ArrayList<Schema> getSchemas()
	throws AdapterException {

		ArrayList<Schema> overrideSchemas = 
			new ArrayList<Schema>();

		try {
			overrideSchemas = connection.getSchemas();
		} catch(AdapterException ex) {

			// Only a not-authorized error is recovered from; any other failure is logged and
			// rethrown.
			if (!ErrorFactory.isAuthorizationError(ex.toString())) {							
				if(logger.isLoggable(Level.FINER)) {
					logger.logp(Level.FINER, logger.getName(),"MongoDBMetaData.initializeNativeMetaData","DISC: error retrieving schema list", ex);
				}
				throw ex;
			}

			if (logger.isLoggable(Level.FINER)) {									
				logger.logp(Level.FINER, logger.getName(),"MongoDBMetaData.initializeNativeMetaData", "DISC: not authorized to retrieve schema list.");
			}

			// login database specified, but was not authorized to get the schema list.
			// If it's listed in the access map, use it.
			boolean dbFound = false;
			// Compared upper-cased, so a login database spelled differently from the map key still
			// counts as found.
			String upperCaseName = getLoginDatabase().toUpperCase();
			HashMap<String, Boolean[]> accessMap = this.getDatabaseAccessMap();

			if(null != accessMap) {

				for(Map.Entry<String, Boolean[]> entry : accessMap.entrySet()) {
					Boolean[] db_flgs = entry.getValue();
					// only authorized databases are added to the schema list
					if(isAuthorized(db_flgs)) {

						overrideSchemas.add(new Schema(entry.getKey(),this,this.normalizeNames));
						LogUtil.log(Level.FINER, logger,"MongoDBMetaData.initializeNativeMetaData","DISC: -- adding authorized schema " + entry.getKey()  + " to schema list");

						// this database was authorized, see if it's the login database
						if(entry.getKey().toUpperCase().equals(upperCaseName)) {
							dbFound = true;
							authorizeDatabase(getLoginDatabase(), true);
						}
					}
				}

			}					

			// if the login db wasn't found in the list of databases authorized to, add it to the list
			if(!dbFound) {
				// The login database is always added, even when the map holds nothing for it, and
				// is then authorized as required.
				logger.logp(Level.FINER, logger.getName(),"MongoDBMetaData.initializeNativeMetaData","DISC: -- adding login db " + getLoginDatabase()  + " to schema list");
				overrideSchemas.add(new Schema(getLoginDatabase(),this,this.normalizeNames));
				authorizeDatabase(getLoginDatabase(), true);
			}
		}

		return overrideSchemas;
	}

	@Override
	public ArrayList<Table> getTables(Schema schema) 
	throws AdapterException {

		return connection.getTables(schema);


	}

	@Override
	public ArrayList<Column> getColumns(Table table) 
	throws AdapterException {
		return connection.getColumns(table);
	}

	/**
	 * <code>writeNativeMetadata</code> stores the list of MongoDB tables, fields
	 * and field types in a native metadata file.
	 * 
	 * @param nativeFile the native metadata to write, a MongoDbMetaData
	 * @param filenameRoot the base name of the native metadata file
	 * @param schemaFilter the databases to write; null writes those the native metadata holds
	 * @throws AdapterException when a problem occurs writing to the metadata file (error 98)
	 */
	public void writeNativeMetadata(MetadataContainer nativeFile, String filenameRoot, ArrayList<Schema> schemaFilter) 
	throws AdapterException {

		// For example the root "metadata" writes the file "metadata.MONGODB.native".
		String nativeFilePath = filenameRoot + ".MONGODB" + ".native";

		if (null != schemaFilter) {
			((MongoDbMetaData) nativeFile).buildSchemas(this, schemaFilter);
		}

		FileStore fac = FileStore.getInstance();
		OutputStream os = null;
		try {
			os = new BufferedOutputStream( fac.getOutputStream(nativeFilePath), 16384 );
			nativeFile.write(os);
			os.close();
			os = null;
		} catch (IOException fileException) {
			throw ErrorCatalog.create( 98, fileException );
		} finally {
			if (null != os) {
				try {
					os.close();
				} catch (IOException closeException) {
					// the write error is the one reported
				}
			}
		}
	}

	public ArrayList<Schema> getSchemaList() throws AdapterException {	

		return getMetadata().getViews();
	}

	public Column getSchemaEntry(String nativeName, String simpleName) throws AdapterException {

		return factory.getSchemaObject(nativeName, simpleName, normalizeNames);

	}

	/**
	 * Connects if needed and checks the rights of the user on the admin database to
	 * determine whether authentication is enabled on this server.
	 * @param allowUnauthenticated True if an unauthenticated connection is acceptable
	 * @return True if authentication is enabled on this server
	 * @throws AdapterException
	 */
	public boolean authenticate (boolean allowUnauthenticated)
	throws AdapterException
	{
		this.authInProgress = true;
		this.allowUnauthenticated = allowUnauthenticated;

		// Connection and admin lookup happen only while authEnabled is still undetermined, i.e.
		// null; a second call returns the stored answer.
		if (null == authEnabled) {
			// do not initialize the connection if being reused
			if ( !connected )
				connection = connect(getSettings().getServerName(), getSettings().getPortNumber());

			// connect either returns a client or throws, but a null client still makes this return
			// false.
			if (connection == null) {
				return false; 
			}

			try {
				// check the rights of the user connected to the admin database.
				connection.checkAuthEnabled("admin");
			} catch (AdapterException ex) {
				retryWithSsl( ex );
			}
		}

		// Unboxing means authEnabled must have been set by this point, either earlier or while
		// loading the admin database.
		return authEnabled;
	}

	public void setAuthEnabled(boolean isAuth) { 
		this.authEnabled = isAuth; 
		// The access map exists only once authentication is turned on; putDatabaseAccess and
		// setupNativeDatabaseAccess dereference it and so must not run before this.
		if(this.authEnabled) 
			this.databaseAccessMap = new HashMap<String,Boolean[]>(); 
	}

	public Boolean getAuthEnabled() { 
		return authEnabled; 
	}

	/**
	 * Authenticate a user against a database using MongoDB user account information provided 
	 * in the connection properties.
	 *  
	 * @param dbName name of the database that the user is authorizing against.
	 * @param isRequiredDb True if access to this database is required
	 * @throws AdapterException
	 */
	public void authorizeDatabase(String dbName, boolean isRequiredDb) throws AdapterException {

		// Only authorize on servers using authentication
		if(null != authEnabled && authEnabled) {
			// A database not yet in the map is sent to the authenticator; a known refusal throws
			// only when the database is required and is otherwise ignored.
			Boolean authResult[] = databaseAccessMap.get(dbName);

			// Not defined, go try it out
			if(authResult == null) {
				authenticator.executeAuthenticateDb(dbName, isRequiredDb);
			} else if (isRequiredDb && !isAuthorized(authResult)){
				throw errors.createBsonError(
						"User previously found to be not authorized on: " + dbName + ".", 18);
			}

		}
	}

	/**
	 * Used to keep track of which databases a connection is authorized to access
	 * 
	 * @param dbName 	Name of schema
	 * @param authenticated 	True if database Access authenticated for this user.
	 * @param readAccess 	True if the user has read access to the database.
	 */
	public void putDatabaseAccess(String dbName,Boolean authenticated, Boolean readAccess) {
		// make sure we don't already have this entry in the map
		if(!databaseAccessMap.containsKey(dbName)) {
			// The first result recorded for a name wins; later calls for the same name are
			// ignored, and null flags stay null.
			Boolean[] db_flgs = new Boolean[2];
			if (null != authenticated) db_flgs[0] = new Boolean(authenticated.booleanValue());
			if (null != readAccess) db_flgs[1] = new Boolean(readAccess.booleanValue());

			databaseAccessMap.put(dbName,db_flgs);
			if(logger.isLoggable(Level.FINER)) {
				logger.logp(Level.FINER, logger.getName(), "MongoDBSession.setDBAccessEntry", "AUTH: Results: " + 
						((null != authenticated && authenticated.booleanValue()) 
								? "Authenticated:  " : (null != readAccess && readAccess.booleanValue() 
										? "Read Access:  " : "No Access:  ")) + dbName);
			}
		}
	}

	public String getLoginDatabase() {
		return this.props.getDatabaseName();
	}

	public HashMap<String,Boolean[]> getDatabaseAccessMap() {
		return databaseAccessMap;
	}	

	public SecureRandom getSecureRandom() throws AdapterException {
		if (null == secureRandom) {
			try {
				// Created lazily on first use and then reused for the life of the session; a
				// missing SHA1PRNG provider is wrapped as a AdapterException.
				secureRandom = SecureRandom.getInstance("SHA1PRNG");
			}
			catch(NoSuchAlgorithmException ex) {
				throw errors.wrap( ex );
			}
		}
		return secureRandom;
	}

	@Override
	public long countRows(TableInfo info) throws AdapterException {
		CollectionInfo collection = (CollectionInfo) info.getNativeTable();

		// if table is un-relationalized, we have no direct way of getting the row count
		if ( collection.isUnwound() ) {
			// -1 tells the caller the count is unknown, because an unwound collection yields rows
			// that do not map to documents.
			return -1;
		}

		// Virtual collections are counted through their own call rather than the collection count.
		if ( collection.isVirtual() ) {
			return connection.fetchAllRows(collection);
		}

		return connection.countDocuments(collection);
	}

	@Override
	public List<Schema> getNormalizedSchemas() {

		// Only a session that reaches native metadata has schemas to give.
		if(normalizeMode.equalsIgnoreCase("normalizeAll") && null != getNativeInfo()) {

			@SuppressWarnings("unchecked")
			ArrayList<Schema> schemas = 
				((MongoDbMetaData)getNativeInfo().getCatalog()).schemas;

			if(null == schemas) {
				return null;
			}

			for(Schema schema : schemas) {
				// must pass -1 to indicate that the parent session object is to be used.
				schema.attach(this,-1);
			}

			// Sorts the list held by the native file in place, so that list keeps the new order
			// afterwards.
			Collections.sort(schemas);
			return schemas;
		}
		return null;
	}

	public void normalizeSchemas(MetadataProvider adapter, ArrayList<Schema> schemaList, ArrayList<Schema> filteredList, JProgressBar progressBar, Integer nameSize, Integer typesSize) throws AdapterException {

		// if we're doing full schema normalization, attach each schema to this session
		if(normalizeMode.equalsIgnoreCase("normalizeAll")) {


			for ( Schema schema : filteredList ) {

				// Schemas that already have native metadata are marked skipped with update flag 2;
				// only the rest are normalized.
				if(schema.hasNativeMetadata()) {
					schema.setSkipped(true);
					// pass -1 to indicate that the parent session object is to be used
					schema.attach(this,-1);
					schema.setUpdateFlags(2);
				} else {
					schema.normalize(this);
				}

			}

		}
		else {

			// Outside normalizeAll, schemas without native metadata only have their names
			// normalized.
			for ( Schema schema : filteredList) {
				if(schema.hasNativeMetadata()) {
					schema.setSkipped(true);
					schema.setUpdateFlags(2);
				} else {
					schema.normalizeNames();
				}
			}
		}
	}

	public static boolean shouldNormalize(int metaDataOnly, DatabaseOptions settings){
		DatabaseConnection si = (DatabaseConnection) settings;
		// Below level 2, any mode beginning with "normalize", including "normalizeAll", turns
		// normalization off, e.g. (1, "normalizeAll") gives false; from level 2 upward the result
		// is always true.
		if(metaDataOnly < 2) {
			// if doing only column/collection normalization, ignore database/schema query.
			if(si.getNormalizeMode().startsWith("normalize")) {
				return false;
			}
		}
		return true;
	}
}
