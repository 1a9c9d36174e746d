package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.ErrorFactory;
import com.ellefen.cloud.adapter.ConnectionProperties;
import com.ellefen.cloud.adapter.RefreshOptions;
import com.ellefen.cloud.error.AdapterException;

/**
 * Parses the MongoDB connection options, applying defaults for any option that is absent.
 */
public class MongoDbProperties extends RefreshOptions {

  private static String revision = "$Revision: #3 $";

  private String password;

  private String userId;

  private String serverName;

  private String databaseName;

  private String schemaDefinition;

  private int portNumber;

  private int tcpSocketLinger;

  private int nativeFetchSize;

  private int whereClauseMode;

  private String readPreference;
  
  private boolean enforceDescribedLengths;
  
  private String sessionOptions;

  private String authenticationMethod;

  private String authenticationSource;

  private boolean authenticationEnabled;

  private String protocol;

  private String servicePrincipalName;

  static {
    // Keys are registered in lower case when the class loads, before any instance parses a
    // connection string.
    ConnectionProperties.registerKey( "password" );
    ConnectionProperties.registerKey( "userid" );
    ConnectionProperties.registerKey( "servername" );
    ConnectionProperties.registerKey( "portnumber" );
    ConnectionProperties.registerKey( "databasename" );
    ConnectionProperties.registerKey( "tcpsocketlinger" );
    ConnectionProperties.registerKey( "schemadefinition" );
    ConnectionProperties.registerKey( "nativefetchsize" );
    ConnectionProperties.registerKey( "whereclausehandlingmode" );
    ConnectionProperties.registerKey( "enforcedescribedlengths" );
    ConnectionProperties.registerKey( "readpreference" );
    ConnectionProperties.registerKey( "authenticationmethod" );
    ConnectionProperties.registerKey( "authenticationsource" );
    ConnectionProperties.registerKey( "authenticationenabled" );
    ConnectionProperties.registerKey( "protocol" );
    ConnectionProperties.registerKey( "serviceprincipalname" );
  }

  /**
   * The <code>MongoDbProperties</code> constructor is used to parse the
   * connection string and configure all options specified on the user driver
   * connection string.
   * 
   * @param connectionString the user's connection string
   * @param errors the adapter context
   * @throws AdapterException when the connection string cannot be read
   */
  protected MongoDbProperties( String connectionString, ErrorFactory errors ) throws AdapterException {
    super( connectionString, errors );
    // Runs after the base constructor has parsed the connection string, which loadSettings reads
    // from.
    loadSettings();

    // The stored value holds only the lower-cased server name and the port. For example, "DB1" and
    // 27017 give "servername=db1;portnumber=27017;".
    StringBuilder builder = new StringBuilder();

    builder.append( "servername" );
    builder.append( "=" );
    // serverName is never null here because loadSettings defaults it to "".
    builder.append( serverName.toLowerCase() );
    builder.append( ";" );
    builder.append( "portnumber" );
    builder.append( "=" );
    builder.append( portNumber );
    builder.append( ";" );
    sessionOptions = builder.toString();
    builder.append( ";" );
    builder.append( password );
  }

  @Override
  protected void loadSettings() throws AdapterException {
    // The base settings load first so the lookups below see the parsed connection string.
    super.loadSettings();

      // gets the password set in the connection string.  If no
      // password is set, it will assume this is an empty string. 
      password = getPropertyOrDefault( "password", "" );

      // define the user id
      userId = getPropertyOrDefault( "userid", "" );

      // define the servername for the MongoDB database host address
      serverName = getPropertyOrDefault( "servername", "" );

      // define the portnumber for connecting to the MongoDB Host
      portNumber = getIntProperty( "portnumber", 27017 );

      // define the MongoDB Database Name to connect to.
      databaseName = getPropertyOrDefault( "databasename", "" );

      // set the schemadefinition
      schemaDefinition = getPropertyOrDefault( "schemadefinition", "" );

      // define the socket linger time
      tcpSocketLinger = getIntProperty( "tcpsocketlinger", -1 );

      // set the where clause handling mode based on the connection string or default
      whereClauseMode = getIntProperty( "whereclausehandlingmode", 1 );
      // Only modes 0 to 3 are accepted; anything else falls back to the default of 1.
      if ( whereClauseMode < 0 || whereClauseMode > 3 ) {
        whereClauseMode = 1;
      }

      // fetch size for receiving data rows
      nativeFetchSize = getIntProperty( "nativefetchsize", 2048 );

      // whether the lengths described in the schema definition are enforced
      enforceDescribedLengths =
          getBooleanProperty( "enforcedescribedlengths", Boolean.valueOf( true ) );

      // MongoDbSession matches this value ignoring case against "none", "primary",
      // "primaryPreferred", "secondary" and "secondaryPreferred".
      readPreference = getPropertyOrDefault( "readpreference", "primary" );

      // "kerberos" authenticates through GSS-API; any other value uses the user id and password.
      authenticationMethod = getPropertyOrDefault( "authenticationmethod", "userIdPassword" );

      // Where the credentials come from; "USER" requires a password when the server
      // authenticates.
      authenticationSource = getPropertyOrDefault( "authenticationsource", "" );

      // Whether the server is expected to require authentication.
      authenticationEnabled = getBooleanProperty( "authenticationenabled", Boolean.valueOf( true ) );

      // "ssl" connects over TLS; empty connects in plain text.
      protocol = getPropertyOrDefault( "protocol", "" );

      // The Kerberos service principal, "service/host"; empty uses "mongodb/<host>".
      servicePrincipalName = getPropertyOrDefault( "serviceprincipalname", "" );
    }

  @Override
  public String getSessionOptions() {
    // Returns the server and port string built in the constructor.
    return sessionOptions;
  }
  /**
   * Get the <code>password</code> value found in the connection string
   * 
   * @return the password
   */
  public String getPassword() {
    return password;
  }

  /**
   * Get the <code>userid</code> value found in the connection string
   * 
   * @return the user id
   */
  public String getUserId() {
    return userId;
  }

  /**
   * Get the <code>servername</code> value found in the connection string
   * 
   * @return the server address
   */
  public String getServerName() {
    return serverName;
  }

  /**
   * Get the <code>portnumber</code> value found in the connection string.
   * 
   * @return the port number
   */
  public int getPortNumber() {
    return portNumber;
  }

  public String getDatabaseName() {
    return databaseName;
  }
  
  /**
   * The session calls this to adopt the metadata's spelling of a case-insensitively matched
   * database name.
   */
  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  /**
   * Get the <code>tcpsocketlinger</code> value found in the connection string,
   * or the default value.
   * 
   * @return the TCP Socket Linger value
   */
  public int getTcpSocketLinger() {
    return tcpSocketLinger;
  }

  /**
   * <code>getNativeFetchSize</code> returns the fetch size for receiving data
   * rows.
   */
  public int getNativeFetchSize() {
    return nativeFetchSize;
  }

  public String getReadPreference() {
    return readPreference;
  }

  /**
   * The where clause handling mode, 0 to 3. 0 turns off filtering on the server; the other modes
   * choose how the values a condition compares with are read.
   */
  public int getMaxOperationSize() {
    return whereClauseMode;
  }

  public String getAuthenticationMethod() {
    return authenticationMethod;
  }

  public String getAuthenticationSource() {
    return authenticationSource;
  }

  public boolean getAuthRequired() {
    return authenticationEnabled;
  }

  public void setAuthenticationEnabled( boolean authenticationEnabled ) {
    this.authenticationEnabled = authenticationEnabled;
  }

  public String getProtocol() {
    return protocol;
  }

  public void setProtocol( String protocol ) {
    this.protocol = protocol;
  }

  public String getServicePrincipalName() {
    return servicePrincipalName;
  }

  public void setServicePrincipalName( String servicePrincipalName ) {
    this.servicePrincipalName = servicePrincipalName;
  }

  @Override
  protected boolean isUnsupportedKey( String key ) {
    if ( key == "password" ) return true; 
    return false;
  }
}
