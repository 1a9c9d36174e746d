package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.AdapterConnection;
import com.ellefen.cloud.adapter.AdapterConnectionInfo;
import com.ellefen.cloud.adapter.AdapterSession;
import com.ellefen.cloud.adapter.CloudAdapter;
import com.ellefen.cloud.adapter.ConnectionProperties;
import com.ellefen.cloud.adapter.MetadataAccess;
import com.ellefen.cloud.adapter.StatementFactory;
import com.ellefen.cloud.adapter.metadata.AdapterMetaData;
import com.ellefen.cloud.adapter.metadata.MetadataContext;
import com.ellefen.cloud.adapter.metadata.MetadataStructure;
import com.ellefen.cloud.adapter.metadata.TypeInfoProvider;
import com.ellefen.cloud.adapter.mongodb.schemainfo.MongoSchema;
import com.ellefen.cloud.adapter.mongodb.schemainfo.MongoSchemaConfiguration;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.SchemaConfiguration;
import com.ellefen.cloud.adapter.schematool.SchemaInfo;
import com.ellefen.cloud.adapter.schematool.SchemaLoader;
import com.ellefen.cloud.sql.CloudSqlException;
import com.ellefen.cloud.sql.persist.ConnectionSettings;
import com.ellefen.jdbc.mongodb.MongoDBDriver;
import com.ellefen.util.PropertyLoadException;
import com.ellefen.util.ResourceProperties;
import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * Adapter entry point. Sessions and connection info are cached per identifier in static tables
 * shared by every instance of this class.
 */
public class MongoAdapter extends CloudAdapter{
	private static String revision = "$Revision: #4 $";

	public static final String buildId;
	
	/**
	 * Entries are never removed, so each identifier keeps one object for the life of the class.
	 */
	private static Hashtable<String, ConnectionInfo> infoCache = new Hashtable<String, ConnectionInfo>();
	private static Hashtable<String, MongoSession> sessionCache = new Hashtable<String, MongoSession>();
	
	private final Logger logger;
	private final LogContext logContext;
	
	static {
        // Determine build ID
        String _buildId = "????";
        // Only PropertyLoadException is caught. If the properties file cannot be loaded, the build
        // ID stays "????" and class initialisation still succeeds.
        try {
            // The driver is instantiated only so the resource is looked up relative to its class.
            ResourceProperties propFile = new ResourceProperties (((new MongoDBDriver()).getClass()), "mongodb.properties");
            _buildId = propFile.load().getProperty("buildid", _buildId);
        } catch (PropertyLoadException mre) {
            // do nothing
        }
        buildId = _buildId;
    }
	
	public MongoAdapter(String loggerSuffix) {
		// Each adapter gets its own LogContext, which it passes to every session and connection
		// info it creates.
		this.logger = Logger.getLogger("datadirect.cloud.adapter." + loggerSuffix);	
		this.logContext = new LogContext(logger);
	}
	
	@Override
	public AdapterSession getSession(String identifier) throws CloudSqlException {
		// A null identifier shares the cache entry of the empty identifier.
		if (identifier==null)
			identifier = "";
		MongoSession session = sessionCache.get(identifier);
		
		// A session is created and cached on the first request for an identifier, then reused
		// afterwards.
		if (session==null) {
			session = new MongoSession (identifier, logContext);
			sessionCache.put (identifier, session);
		}
		
		return session;
	}
	
	@Override
	public AdapterConnection createConnection(ConnectionProperties params, AdapterSession session,
			MetadataContext context) throws CloudSqlException {
		return new com.ellefen.cloud.adapter.mongodb.MongoConnection (this, params, (MongoSession)session, context);
	}

	@Override
	public AdapterConnectionInfo getConnectionInfo(String identifier) throws CloudSqlException {
		if (identifier==null)
			identifier = "";
		ConnectionInfo info = infoCache.get(identifier);

		if (info==null) {
			info = new ConnectionInfo (identifier, logContext);
			infoCache.put (identifier, info);
		}

		return info;
	}

	@Override
	public AdapterMetaData createMetaData(MetadataContext session,
			AdapterConnectionInfo connectionInfo) throws CloudSqlException {
		return new com.ellefen.cloud.adapter.mongodb.MongoDbMetaData(session,this,(ConnectionInfo) connectionInfo);
	}

	@Override
	public MetadataAccess createMetadataAccess (MetadataStructure metadataStructure) throws CloudSqlException{
		return new com.ellefen.cloud.adapter.mongodb.MongoMetadataAccess(metadataStructure);
	}
	
	@Override
	public StatementFactory createStatementFactory() throws CloudSqlException {
		return new MongoStatementFactory();
	}

	public LogContext getLogContext() {
		return logContext;
	}

    /**
     * Creates an empty schema definition.
     * @param adapterId the identifier for the adapter to build the schema 
     * @param isNoSQL true if the schema can be compared with a NoSQL schema
     * @return a representation of a schema in this adapter
     */	
	@Override
    public Schema createSchema(String adapterId, boolean isNoSQL) {
		return new Schema(adapterId, null, isNoSQL);
	}

    /**
     * Creates an empty schema definition.
     * @param adapterId the identifier for the adapter to build the schema
     * @param sch the parent schema
     * @param isNoSQL true if the schema can be compared with a NoSQL schema
     * @return a representation of a schema in this adapter
     */
	@Override
	public  SchemaInfo createSchemaInfo(String adapterId, Schema sch, SchemaLoader loader, boolean isNoSQL) {
		return new MongoSchema(adapterId, sch, loader, isNoSQL);
	}
	
    /**
     * Creates a schema configuration.
     * @param adapterid the identifier for the adapter to build the schema 
     * @param user the user
     * @param isNoSQL true if the schema can be compared with a NoSQL schema
     * @return a representation of a schema in this adapter
     */
	@Override
	public SchemaConfiguration createSchemaConfiguration(String adapterid, String user, boolean isNoSQL) throws CloudSqlException {
		return new MongoSchemaConfiguration(adapterid, user, isNoSQL);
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
