package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.AdapterRegistry;
import com.ellefen.cloud.adapter.AdapterSupport;
import com.ellefen.cloud.adapter.DatabaseOptions;
import com.ellefen.cloud.adapter.metadata.DatabaseInfo;
import com.ellefen.cloud.adapter.metadata.MetadataContainer;
import com.ellefen.cloud.adapter.metadata.SchemaMetadata;
import com.ellefen.cloud.adapter.mongodb.network.ConnectionContext;
import com.ellefen.cloud.adapter.mongodb.network.NetworkConnection;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.MongoSession;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.WireKeyValue;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.WireMessage;
import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.SchemaLoader;
import com.ellefen.cloud.adapter.schematool.SchemaProvider;
import com.ellefen.cloud.adapter.schematool.Table;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.cloud.error.ErrorCatalog;
import com.ellefen.cloud.sql.SqlConstants;
import com.ellefen.cloud.sql.lib.LogMessage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * One session owns a single MongoSession connection at a time. When authentication is enabled, it
 * also records per-database access results, which later decide which databases appear in the
 * schema.
 */
public class MongoDbSession extends AdapterSupport implements ConnectionContext, SchemaProvider {

  private static String revision = "$Revision: #12 $";

  private MongoDbAdapter factory;

  private MongoDbProperties properties;

  private ErrorFactory errors;

  private MongoSession connection;

  static final byte[] EMPTY_BYTES = new byte[0];

  final LogMessage logBuilder = new LogMessage();

  private char[] chars = SqlConstants.EMPTY_CHARS;

  private byte[] bytes = EMPTY_BYTES;

  /**
   * 2 << 10 is 2048, so the buffer starts with room for 2048 chars before it has to grow.
   */
  StringBuilder buffer = new StringBuilder(2 << 10);

  int mode;

  boolean option;

  ServerInfo serverSelector;

  public WireMessage queryMessage;

  public WireMessage readPreferenceMessage;

  /**
   * Null means the server has not yet been asked whether authentication is enabled; the unboxing
   * uses in start, setupDatabaseAccess and checkAuthEnabled need it set by then.
   */
  Boolean authEnabled = null;

  boolean started = false;

  Counters counters;

  /**
   * Created only by setAuthEnabled(true), so it stays null while authentication is off. Index 0
   * holds the authenticated flag and index 1 the noAuth flag; either may be null.
   */
  private HashMap<String, Boolean[]> dbAccess;

  String separator;

  SchemaLoader schema;

  boolean explicitHost; // for connect( host, port )

  /**
   * Creates a session for the given adapter, connection properties and
   * metadata.
   * 
   * @param factory the adapter that created this session
   * @param registry the adapter registry
   * @param properties the <code>MongoDbProperties</code> contain the current
   *          connection string options
   * @param metadata the <code>SchemaMetadata</code> stores the table
   *          information
   */
  public MongoDbSession( MongoDbAdapter factory, AdapterRegistry registry, MongoDbProperties properties,
      SchemaMetadata metadata ) {
    super( registry, metadata );
    this.factory = factory;
    this.properties = properties;
    errors = factory.getErrorFactory();
    separator = "_";

    option = true;

    counters = new Counters();
  }

  /**
   * Every successful call sets explicitHost, so open and checkAuthEnabled reuse this connection
   * instead of opening another. If the NetworkConnection constructor throws, the flag stays false.
   */
  public MongoSession connect( String host, int port ) throws AdapterException {
    NetworkConnection connection = new NetworkConnection( this, host, port, 0 );
    explicitHost = true;
    return new MongoSession( this, connection );
  }

  /**
   * Expects "host:port". A missing port throws ArrayIndexOutOfBoundsException, and a non-numeric
   * one throws NumberFormatException.
   */
  public MongoSession connectAddress( String address ) throws AdapterException {
    String[] hostPort = address.split( ":" );
    return connect( hostPort[0], Integer.parseInt( hostPort[1] ) );
  }

  /**
   * The parameters must be a DatabaseConnection, or the sample-size cast throws
   * ClassCastException.
   */
  public void open( DatabaseOptions parameters ) throws AdapterException {
    if ( logger.isLoggable( Level.FINE ) ) {
      logBuilder.clear();
      logBuilder.add( "sessionOptions",  properties.getRefreshMode() );
      logger.logp( Level.FINE, logger.getName(), "MongoDBSession.open", logBuilder.toString() );
    }

    // sampling mode
    mode = ( (DatabaseConnection) parameters ).getSampleSize();
    option = parameters.isUppercaseIdentifiers();

    // connect( host, port ) may already have opened the connection
    if ( !explicitHost ) {
      connection = connect( getSettings().getServerName(), getSettings().getPortNumber() );
    }

    // Read preference handling reads host, SSL, auth and secondary flags from this reply, so it
    // must be built before applyReadPreference runs.
    serverSelector = new ServerInfo();
    serverSelector.applyReply( connection );

    applyReadPreference();
    // Runs after applyReadPreference, so the version comes from whichever connection was kept.
    serverSelector.loadServerVersion( connection );
    SchemaMetadata metadata = getMetadata();
    if ( null != metadata ) {
      DatabaseInfo mdDatabase = metadata.getCatalog();
      setupDatabaseAccess( metadata, mdDatabase );
      if ( null != mdDatabase ) {
        ( (SchemaFileWriter) mdDatabase.getCatalog() ).setName( serverSelector.getServerVersion() );
      }
    }
  }

  /**
   * "none" leaves the connection untouched. Modes are matched ignoring case, and an unrecognised
   * mode also changes nothing. Without a host name, only "secondary" is an error.
   */
  private final void applyReadPreference() throws AdapterException {
    String readPreference = getSettings().getReadPreference();
    if ( readPreference.equalsIgnoreCase( "none" ) ) {
      return;
    }

    if ( serverSelector.isSecondaryAllowed() ) {
      queryMessage = new WireMessage( "query" );
      readPreferenceMessage = new WireMessage( "$readPreference" );
      readPreferenceMessage.add( new WireKeyValue( "mode", readPreference ) );
      return;
    }

    if ( ( serverSelector.getHostName() == null ) ) {
      if ( readPreference.equalsIgnoreCase( "secondary" ) ) {
        throw errors.createReadPreferenceError();
      }
      return;
    }

    if ( readPreference.equalsIgnoreCase( "primary" ) ) {
      if ( serverSelector.isSslEnabled() ) {
        return; // use existing connection.
      }
      if ( serverSelector.isAuthEnabled() ) {
        connection.connection.close();
        connection = connectAddress( serverSelector.getPrimaryHost() );
      }
      return;
    }
    if ( readPreference.equalsIgnoreCase( "primaryPreferred" ) ) {
      if ( serverSelector.isSslEnabled() ) {
        return; // use existing connection
      }
      if ( serverSelector.isAuthEnabled() ) {
        try {
          // The new session is opened before the old one is closed, so a failed reconnect keeps
          // the current connection.
          MongoSession newSession = connectAddress( serverSelector.getPrimaryHost() );
          connection.connection.close();
          connection = newSession;
        } catch ( Exception exc ) {
        }
      }
      return;
    }
    if ( readPreference.equalsIgnoreCase( "secondary" ) ) {
      if ( serverSelector.isAuthEnabled() ) {
        return;
      }
      if ( serverSelector.isSslEnabled() ) {
        // The current connection is closed before any secondary is tried. If pickHost runs out of
        // hosts (returns null), the mode fails with a read preference error.
        connection.connection.close();
        String host = serverSelector.pickHost();
        while ( null != host ) {
          try {
            connection = connectAddress( host );
            return; // found one
          } catch ( Exception exc ) {
            host = serverSelector.pickHost();
          }
        }
        // host is null, could not find one
        throw errors.createReadPreferenceError();
      }
      return;
    } // secondary

    // secondaryPreferred
    if ( readPreference.equalsIgnoreCase( "secondaryPreferred" ) ) {
      if ( serverSelector.isAuthEnabled() ) {
        return;
      }
      if ( serverSelector.isSslEnabled() ) {
        String host = serverSelector.pickHost();
        while ( null != host ) {
          try {
            // Unlike "secondary", the old connection is closed only once a new one succeeds. If
            // every host fails, the current connection stays and no error is raised.
            MongoSession newSession = connectAddress( host );
            connection.connection.close();
            connection = newSession;
            return;
          } catch ( Exception exc ) {
          }
          host = serverSelector.pickHost();
        }
      }
    }
  }

  public void start( DatabaseOptions parameters ) throws AdapterException {
    started = true;
    open( parameters );

    // authEnabled must be non-null once open returns; unboxing null throws NullPointerException.
    if ( authEnabled ) {
      authorizeDatabase( getSettings().getDatabaseName(), true );
    }
  }

  /**
   * Reads the admin database first, then branches on authEnabled. The login database is compared
   * upper-cased, and a case-insensitive match replaces the configured name with the metadata's
   * spelling. Only the matching database is authenticated with validation; the others are
   * authorized without it.
   */
  public void setupDatabaseAccess( SchemaMetadata metadata, DatabaseInfo mdDatabase ) throws AdapterException {
    connection.readDatabaseName( "admin" );

    String qDatabase = getSettings().getDatabaseName().toUpperCase();
    int match = 0;

    if ( authEnabled ) {
      if ( logger.isLoggable( Level.FINER ) ) {
        logger.logp( Level.FINER, logger.getName(), "MongoDBSession.setupNativeDatabaseAccess",
            "AUTH: Authentication Enabled." );
      }
      if ( getSettings().getPassword().equals( "" ) && getSettings().getUserId().equals( "USER" ) ) {
        throw errors.createBsonError(
            "Authentication is required for this server. Please provide a password and try again.", 18 );
      }

      if ( qDatabase.length() == 0 ) {
        throw errors
            .createConnectionError( "Authentication is enabled on this server.  A value for the Database connection option must be specified." );
      } else {
        authorizeDatabase( "admin", false );
      }

      if ( null != metadata ) {
        if ( logger.isLoggable( Level.FINER ) ) {
          logger.logp( Level.FINER, logger.getName(), "MongoDBSession.setupNativeDatabaseAccess",
              "AUTH: authenticating to databases found in .config file" );
        }
        ArrayList databases = metadata.getViews();
        if ( databases != null ) {
          for ( int loop = 0; loop < databases.size(); loop++ ) {

            String databaseName = ( (Schema) databases.get( loop ) ).getName();
            boolean authenticate = false;
            // The assignment is deliberate: authenticate becomes true only for the database
            // matching the Database option.
            if ( authenticate = databaseName.toUpperCase().equals( qDatabase ) ) {
              match = 1;
              getSettings().setDatabaseName( databaseName );
            }
            authorizeDatabase( databaseName, authenticate );
          }
        }
      }

      if ( null != mdDatabase ) {
        MetadataContainer databases = mdDatabase.getCatalog();
        if ( null != databases ) {
          if ( logger.isLoggable( Level.FINER ) ) {
            logger.logp( Level.FINER, logger.getName(), "MongoDBSession.setupNativeDatabaseAccess",
                "AUTH: authenticating to databases found in .native file" );
          }
          int count = databases.getCount();
          for ( int loop = 0; loop < count; loop++ ) {
            String databaseName = ( (MongoDbMetaData) databases.getItem( loop ) ).getName();

            if ( !dbAccess.containsKey( databaseName ) ) { // don't authorize the same db twice
              boolean authenticate = false;
              if ( authenticate = databaseName.toUpperCase().equals( qDatabase ) ) {
                match = 1;
                getSettings().setDatabaseName( databaseName );
              }
              authorizeDatabase( databaseName, authenticate );
            }
          }
        }
        // Reached only when mdDatabase is present. A match in either list sets match to 1.
        if ( match == 0 ) {
          if ( logger.isLoggable( Level.FINER ) ) {
            logger
                .logp(
                    Level.FINER,
                    logger.getName(),
                    "MongoDBSession.setupNativeDatabaseAccess",
                    "AUTH: login database not found in .config nor .native file; attempting to authenticate now" );
          }
          authorizeDatabase( getSettings().getDatabaseName(), true );
        }
      }
    } else {
      if ( logger.isLoggable( Level.FINER ) ) {
        logger.logp( Level.FINER, logger.getName(), "MongoDBSession.setupNativeDatabaseAccess",
            "AUTH: Authentication Disabled." );
      }
    }
  }

  public String getSeparator() {
    return separator;
  }

  public int getMode() {
    return mode;
  }

  public boolean getOption() {
    return option;
  }

  public ErrorFactory getErrors() {
    return errors;
  }

  public int getNativeFetchSize() {
    return getSettings().getNativeFetchSize();
  }

  /**
   * Get the <code>MongoDBProperties</code> connection string properties
   * 
   * @return the connection string properties
   */
  public MongoDbProperties getSettings() {
    return properties;
  }

  public ErrorFactory getOwner() {
    return errors;
  }

  /**
   * Returns true when either flag is TRUE; a null flag counts as not granted. The array must hold
   * at least two elements.
   */
  public static boolean isAuthorized( Boolean[] grants ) {
    if ( ( null != grants[0] ) && ( false != grants[0].booleanValue() ) || ( null != grants[1] )
        && ( false != grants[1].booleanValue() ) ) { return true; }
    return false;
  }

  /**
   * Built once and cached. With authentication on, only databases whose recorded access passes
   * isAuthorized are loaded, in HashMap iteration order.
   */
  public SchemaLoader getSchema() throws AdapterException {
    if ( null == schema ) {
      if ( authEnabled ) {
        ArrayList<Schema> databases = new ArrayList<Schema>();

        for ( Map.Entry<String, Boolean[]> entry : dbAccess.entrySet() ) {

          Schema mbdb = new Schema( entry.getKey().toString(), connection, option );
          if ( isAuthorized( entry.getValue() ) ) {
            databases.add( mbdb );
          }
        }
        schema = new SchemaLoader( this, databases );
      } else {
        schema = new SchemaLoader( this );
      }
      schema.loadSchemas();
    }
    return schema;
  }

  public ArrayList<Schema> getSchemas() throws AdapterException {
    return connection.getSchemas();
  }

  public ArrayList<Table> getTables( Schema mdb ) throws AdapterException {
    return connection.getTables( mdb );
  }

  public ArrayList<Column> getColumns( Table mc ) throws AdapterException {
    return connection.getColumns( mc );
  }

  /**
   * <code>loadNativeMetadata</code> stores the list of MongoDB tables, fields
   * and field types in a native metadata file.
   * 
   * @param metaData the database metadata information to update
   * @param historyName the base name of the native metadata file
   * @param tableLog the databases to write
   * @throws AdapterException when a problem occurs writing to the metadata file
   */
  public void loadNativeMetadata( MetadataContainer metaData, String historyName, ArrayList<Schema> tableLog )
      throws AdapterException {
    // metaData must be a SchemaFileWriter. For example, historyName "orders" gives the file
    // "orders.MONGODB.native". Both file errors map to error 98.
    SchemaFileWriter schemaFile = (SchemaFileWriter) metaData;
    String fullFileName = historyName + ".MONGODB" + ".native";

    int fileOpen = 0;

    try {
      schemaFile.writeSchema( this, fullFileName, null, tableLog );
    } catch ( FileNotFoundException fileException ) {
      throw ErrorCatalog.create( 98, fileException );
    } catch ( IOException fileException ) {
      throw ErrorCatalog.create( 98, fileException );
    }
  }

  @SuppressWarnings( "unchecked" )
  public ArrayList<Schema> listConfigDatabases() throws AdapterException {
    return getMetadata().getViews();
  }

  public Column findObject( String databaseName, String tableName ) throws AdapterException {
    return factory.getSchemaObject( databaseName, tableName, option );
  }

  // checked lazily
  public boolean checkAuthEnabled() throws AdapterException {

    // Only the first call contacts the server; later calls return the cached value.
    if ( null == authEnabled ) {
      if ( !explicitHost ) {
        connection = connect( getSettings().getServerName(), getSettings().getPortNumber() );
      }

      if ( connection == null ) { return false; }

      connection.readDatabaseName( "admin" );
    }
    return authEnabled;

  }

  public Boolean getAuthEnabled() {
    return authEnabled;
  }

  /**
   * Enabling replaces dbAccess with an empty map and discards earlier results. Disabling leaves
   * the map as it was.
   */
  public void setAuthEnabled( boolean authEnabled ) {
    this.authEnabled = authEnabled;
    if ( this.authEnabled ) {
      dbAccess = new HashMap<String, Boolean[]>();
    }
  }

  /**
   * Does nothing unless authentication is enabled. An unrecorded database goes to the server. A
   * recorded one raises error 18 only when validation is requested and neither flag grants access;
   * otherwise it returns without contacting the server.
   */
  public void authorizeDatabase( String databaseName, boolean validateCurrentAccess ) throws AdapterException {
    if ( ( null != authEnabled ) && authEnabled ) {
      Boolean[] accessRecord = dbAccess.get( databaseName );
      if ( null == accessRecord ) {
        connection.authenticate( databaseName, validateCurrentAccess );
      } else if ( validateCurrentAccess && !isAuthorized( accessRecord ) ) {
        throw errors.createBsonError( "User previously found to be not authorized on: " + databaseName + ".", 18 );
      }
    }
  }

  /**
   * The first result per database wins, and later calls are ignored. dbAccess must already exist,
   * which means setAuthEnabled(true) must have been called.
   */
  public void recordDbAccess( String databaseName, Boolean authenticated, Boolean noAuth ) {

    // only record the first result for a given database
    if ( !dbAccess.containsKey( databaseName ) ) {
      Boolean[] accessEntry = new Boolean[2];

      if ( null != authenticated ) {
        accessEntry[0] = new Boolean( authenticated.booleanValue() );
      }
      if ( null != noAuth ) {
        accessEntry[1] = new Boolean( noAuth.booleanValue() );
      }
      dbAccess.put( databaseName, accessEntry );
      if ( logger.isLoggable( Level.FINER ) ) {
        logger.logp( Level.FINER, logger.getName(), "MongoDBSession.setDBAccessEntry", "AUTH: Results: "
            + ( ( ( null != authenticated ) && ( authenticated.booleanValue() ) ) ? "Authenticated:  "
                : ( ( null != noAuth ) && ( noAuth.booleanValue() ) ) ? "Read Access:  " : "No Access:  " )
            + databaseName );
      }
    }
  }
}
