/*
 * Hands out per-session settings objects and the writer for native metadata, and builds the
 * schema, table and column objects the schema tool asks for. Session and connection settings are
 * cached in static tables keyed by session name, so every adapter instance shares them. Each
 * instance keeps its own logger and ErrorFactory, named after the driver id. getMetadata expects a
 * DatabaseConnection, such as one from getConnection.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.DatabaseOptions;
import com.ellefen.cloud.adapter.MetadataProvider;
import com.ellefen.cloud.adapter.RefreshOptions;
import com.ellefen.cloud.adapter.metadata.MetadataContainer;
import com.ellefen.cloud.adapter.mongodb.schemainfo.DocumentTable;
import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.Table;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.jdbc.mongodb.MongoDBDriver;
import com.ellefen.util.PropertyResource;
import com.ellefen.util.UtilException;

import java.util.Hashtable;
import java.util.logging.Logger;

public class MongoDbAdapter extends MetadataProvider
{
  private static String revision= "$Revision: #2 $";
  public static final String buildId;

  /**
   * Static, so every adapter instance shares the same objects per session name. Each Hashtable
   * call is synchronized on its own, so an object is stored with putIfAbsent and the one stored
   * first is what every caller gets.
   */
  private static Hashtable<String,DatabaseConnection> connections = new Hashtable<String, DatabaseConnection>();
  private static Hashtable<String,MongoDbProperties> sessions = new Hashtable<String, MongoDbProperties>();
  private final Logger logger;
  private final ErrorFactory errorFactory;

  static
  {
    // Fallback kept when the properties resource cannot be read or has no buildid entry.
    String value = "????";
    try {
      value = new PropertyResource(new MongoDBDriver().getClass(), "mongodb.properties").getProperties().getProperty("buildid", value);
    } catch (UtilException e) {
      // do nothing
    }
    buildId = value;
  }

  public MongoDbAdapter(String driverId)
  {
    logger = Logger.getLogger("datadirect.cloud.adapter." + driverId);
    errorFactory = new ErrorFactory(logger);
  }

  public RefreshOptions getSession(String sessionName) throws AdapterException
  {
    // A null name is stored under the empty string, so null and "" return the same object.
    if (sessionName == null)
      sessionName = "";
    MongoDbProperties session = sessions.get(sessionName);
    if (session == null)
    {
      // Two threads that both miss may each build an object here; only the one stored first is
      // returned, and the other is dropped after its constructor has run.
      session = new MongoDbProperties(sessionName, errorFactory);
      MongoDbProperties stored = sessions.putIfAbsent(sessionName, session);
      if (stored != null) session = stored;
    }
    return session;
  }

  public DatabaseOptions getConnection(String sessionName) throws AdapterException
  {
    if (sessionName == null)
      sessionName = "";
    DatabaseConnection connection = connections.get(sessionName);
    if (connection == null)
    {
      // The constructor reads the settings and builds the keyword suffix at this point; the cached
      // object keeps both for later calls with this name.
      connection = new DatabaseConnection(sessionName, errorFactory);
      DatabaseConnection stored = connections.putIfAbsent(sessionName, connection);
      if (stored != null) connection = stored;
    }
    return connection;
  }

  @Override
  public MetadataContainer getMetadata(DatabaseOptions connectionProperties) throws AdapterException
  {
    // The cast throws ClassCastException unless the options are a DatabaseConnection.
    return new SchemaFileWriter(this, (DatabaseConnection) connectionProperties);
  }

  public ErrorFactory getErrorFactory()
  {
    return errorFactory;
  }

  @Override
  public Schema getCatalogSchema( String schemaName, boolean upperCase)
  {
    return new Schema( schemaName, null, upperCase);
  }

  @Override
  public Table getTableSchema( String tableName, Schema schema, boolean upperCase)
  {
    return new Table( tableName, schema, null, upperCase);
  }

  @Override
  public Column getSchemaObject(String nativeName, String simpleName, boolean upperCase) throws AdapterException
  {
      return new DocumentTable(nativeName, simpleName, upperCase);
  }

}
