package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.AdapterRegistry;
import com.ellefen.cloud.adapter.AdapterSupport;
import com.ellefen.cloud.adapter.DatabaseOptions;
import com.ellefen.cloud.adapter.MetadataAccess;
import com.ellefen.cloud.adapter.MetadataProvider;
import com.ellefen.cloud.adapter.RefreshOptions;
import com.ellefen.cloud.adapter.StatementFactory;
import com.ellefen.cloud.adapter.metadata.MetadataContainer;
import com.ellefen.cloud.adapter.metadata.MetadataStructure;
import com.ellefen.cloud.adapter.metadata.SchemaMetadata;
import com.ellefen.cloud.adapter.metadata.TypeInfoProvider;
import com.ellefen.cloud.adapter.mongodb.schemainfo.DocumentTable;
import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.Table;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.cloud.sql.persist.ConnectionSettings;
import com.ellefen.jdbc.mongodb.MongoDBDriver;
import com.ellefen.util.PropertyResource;
import com.ellefen.util.UtilException;
import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * Adapter entry point. Sessions and connection info are cached per identifier in static tables
 * shared by every instance of this class.
 */
public class MongoAdapter extends MetadataProvider{
	private static String revision = "$Revision: #4 $";

	public static final String buildId;
	
	/**
	 * Entries are never removed, so each identifier keeps one object for the life of the class.
	 */
	private static Hashtable<String, DatabaseConnection> infoCache = new Hashtable<String, DatabaseConnection>();
	private static Hashtable<String, MongoDbProperties> sessionCache = new Hashtable<String, MongoDbProperties>();
	
	private final Logger logger;
	private final ErrorFactory logContext;
	
	static {
        // Determine build ID
        String _buildId = "????";
        // Only UtilException is caught. If the properties file cannot be loaded, the build
        // ID stays "????" and class initialisation still succeeds.
        try {
            // The driver is instantiated only so the resource is looked up relative to its class.
            PropertyResource propFile = new PropertyResource (((new MongoDBDriver()).getClass()), "mongodb.properties");
            _buildId = propFile.getProperties().getProperty("buildid", _buildId);
        } catch (UtilException mre) {
            // do nothing
        }
        buildId = _buildId;
    }
	
	public MongoAdapter(String loggerSuffix) {
		// Each adapter gets its own error factory, which it passes to every session and connection
		// info it creates.
		this.logger = Logger.getLogger("datadirect.cloud.adapter." + loggerSuffix);	
		this.logContext = new ErrorFactory(logger);
	}
	
	@Override
	public RefreshOptions getSession(String identifier) throws AdapterException {
		// A null identifier shares the cache entry of the empty identifier.
		if (identifier==null)
			identifier = "";
		MongoDbProperties session = sessionCache.get(identifier);
		
		// A session is created and cached on the first request for an identifier, then reused
		// afterwards.
		if (session==null) {
			session = new MongoDbProperties (identifier, logContext);
			// The one stored first wins, should another thread have stored one meanwhile.
			MongoDbProperties stored = sessionCache.putIfAbsent (identifier, session);
			if (stored != null) session = stored;
		}
		
		return session;
	}
	
	@Override
	public AdapterSupport createConnection(AdapterRegistry params, RefreshOptions session,
			SchemaMetadata context) throws AdapterException {
		return new MongoDbSession (this, params, (MongoDbProperties)session, context);
	}

	@Override
	public DatabaseOptions getConnectionInfo(String identifier) throws AdapterException {
		if (identifier==null)
			identifier = "";
		DatabaseConnection info = infoCache.get(identifier);

		if (info==null) {
			info = new DatabaseConnection (identifier, logContext);
			DatabaseConnection stored = infoCache.putIfAbsent (identifier, info);
			if (stored != null) info = stored;
		}

		return info;
	}

	@Override
	public MetadataContainer createMetaData(SchemaMetadata session,
			DatabaseOptions connectionInfo) throws AdapterException {
		return new com.ellefen.cloud.adapter.mongodb.MongoDbMetaData(session,this,(DatabaseConnection) connectionInfo);
	}

	/**
	 * The native metadata file for the given connection options, without a schema definition.
	 */
	@Override
	public MetadataContainer getMetadata(DatabaseOptions connectionInfo) throws AdapterException {
		return createMetaData(null, connectionInfo);
	}

	@Override
	public MetadataAccess createMetadataAccess (MetadataStructure metadataStructure) throws AdapterException{
		return new com.ellefen.cloud.adapter.mongodb.MongoMetadataAccess(metadataStructure);
	}
	
	@Override
	public StatementFactory createStatementFactory() throws AdapterException {
		return new MongoStatementFactory();
	}

	public ErrorFactory getLogContext() {
		return logContext;
	}

    /**
     * Creates an empty schema definition.
     * @param schemaName the name of the schema
     * @param upperCase true to map the name to upper case
     * @return a representation of a schema in this adapter
     */	
	@Override
    public Schema getCatalogSchema(String schemaName, boolean upperCase) {
		return new Schema(schemaName, null, upperCase);
	}

    /**
     * Creates an empty table definition, loaded from the schema definition rather than from the
     * server.
     * @param tableName the name of the table
     * @param schema the parent schema
     * @param upperCase true to map the name to upper case
     * @return a representation of a table in this adapter
     */
	@Override
	public Table getTableSchema(String tableName, Schema schema, boolean upperCase) {
		return new Table(tableName, schema, null, upperCase);
	}
	
    /**
     * Creates a column definition.
     * @param nativeName the path of the field
     * @param simpleName the simple name of the field
     * @param upperCase true to map the name to upper case
     * @return a representation of a column in this adapter
     */
	@Override
	public Column getSchemaObject(String nativeName, String simpleName, boolean upperCase) throws AdapterException {
		return new DocumentTable(nativeName, simpleName, upperCase);
	}
	
    /**
     * @return true if the adapter is integrated
     */
	@Override
	public boolean isIntegrated() {
		return true;
	}
	
	@Override
	public TypeInfoProvider createTypeInfoProvider() {
		return new MongoTypeInfoProvider();
	}

	@Override
	public void configure(ConnectionSettings conn) {
		
		// super.configure runs first so the settings below override anything it set.
		super.configure(conn);
		// Padding with spaces is disabled.
		conn.setBoolean("sql.pad_space", false);
		
		// Default set of disabled features
		if (conn.get("clouddisablefeatures") == null) {
			// This default applies only when no value is set, so an explicit setting is kept.
			conn.setInt("clouddisablefeatures", 119);
		}
	}

}
