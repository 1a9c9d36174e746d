/*
 * Native metadata for MongoDB: it describes the adapter's type catalog, builds schema entries from
 * the databases and collections a session discovers, and writes them out as a native XML file.
 * initializeNativeMetaData reads each discovered schema's tables and their columns, preferring
 * stored columns from existing schema definitions, and drops tables with no columns. It then
 * passes what it read to buildSchemas, which wraps each schema in a SchemaInfo item. write turns
 * those items back into schema definitions for SchemaXmlWriter, and applyConfigRules applies
 * schema-definition rules to items matched by name. Type getters take a 1-based type id;
 * value-type getters take a 0-based ordinal.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.AdapterSupport;
import com.ellefen.cloud.adapter.metadata.MetadataContainer;
import com.ellefen.cloud.adapter.metadata.NamedMetadata;
import com.ellefen.cloud.adapter.metadata.NativeColumn;
import com.ellefen.cloud.adapter.metadata.SchemaMetadata;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonTypeCode;
import com.ellefen.cloud.adapter.schematool.Column;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.adapter.schematool.Table;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.cloud.sql.store.IntegerCache;
import com.ellefen.cloud.sql.types.StringTypeOptions;
import com.ellefen.util.LogUtil;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import java.io.OutputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An implementation of Native Metadata for the MongoDB data source.
 */
public class MongoDbMetaData extends MetadataContainer {
    
    private static String revision = "$Revision: #12 $";
    static final StringTypeOptions plainStringType;
    static final StringTypeOptions quotedStringType;

    
    static {
        // plainStringType allows variable length and quotedStringType is fixed length; both are
        // built once, when the class loads.
        plainStringType = StringTypeOptions.create();
        plainStringType.setFixedLength(false);

        quotedStringType = StringTypeOptions.create();
        quotedStringType.setFixedLength(true);
    }


    /** The product information. */
    MongoAdapter productInfo;

    /** The connectionInfo */
    private DatabaseConnection connectionInfo;

    /**
     * The schemas that were found while building the native metadata.
     */
     ArrayList<Schema> schemas;

    
    /**
     * Linear scan that returns the first schema with an equal name, or null when none matches or
     * the list is empty.
     */
    protected Schema findMatchingSchema (Schema schema, ArrayList<Schema> schemaCollection) {
        Schema matchedSchema = null;
        
        for (Schema s : schemaCollection) {
            if (s.getName().equals(schema.getName())) {
                matchedSchema = s;
                break;
            }
        }
        
        return matchedSchema;
    }
    
    /**
     * Finds the stored table whose toString equals the discovered table's, and copies its
     * attributes and column list onto the discovered table so later steps see the stored columns.
     * Returns null when no stored schema was given or no table matches, which makes the caller
     * query the data source instead.
     */
    protected ArrayList<Column> findMatchingColumns (Schema schema, Table table) throws AdapterException {
        ArrayList<Column> matchedColumns = null;
        
        if (schema == null)
            return matchedColumns;
        
        ArrayList<Table> matchedTables = schema.getTables();
        
        for (Table t : matchedTables) {
            if (t.toString().equals(table.toString())) {
                table.setAttributes(t.getAttributes());
                
                matchedColumns = t.getColumns();
                table.setColumns(matchedColumns);
                break;
            }
        }
        
        return matchedColumns;
    }


    private String nativeFilePath = null;

    /**
     * Constructor.
     */
    public MongoDbMetaData (SchemaMetadata metaDataFactory, MongoAdapter productInfo, DatabaseConnection connectionInfo) {
        super(metaDataFactory);
        this.productInfo = productInfo;
        this.connectionInfo = connectionInfo;
    }

    /**
     * Writes the native metadata file: one Object per table of every schema held, with one Field
     * per field of the table (SchemaXmlWriter's layout).
     */
    @Override
    public void write(OutputStream os) throws AdapterException {
        // Each item is taken to be a SchemaInfo, as createSchema and buildSchemas make them;
        // schemas are written in container order.
        ArrayList<Schema> schemaDefs = new ArrayList<Schema>();
        for (int i = 0; i < getCount(); i++) {
            schemaDefs.add(((SchemaInfo) getItem(i)).getSchemaDef());
        }
        new SchemaXmlWriter(this, productInfo.getLogContext()).writeSchema(schemaDefs, os);
    }

    @Override
    protected void writeNamespaces(XMLStreamWriter w) throws XMLStreamException {
        w.writeNamespace("m", "http://datadirect.com/cloud/native/mongodb");
    }

    @Override
    protected NamedMetadata createSchema() {
        return new SchemaInfo(this);
    }
    
    /**
     * Value types are the BsonTypeCode constants, addressed by 0-based ordinal; an ordinal outside
     * 0 to count-1 throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public int getValueTypeCount() {
        return BsonTypeCode.values().length;
    }

    @Override
    public String getValueTypeName(int ordinal) {
        return BsonTypeCode.values()[ordinal].getName();
    }

    @Override
    public int getTypeCount() {
        return MongoDbType.values().length;
    }
    
    @Override
    public int getTypeId(int ordinal) {
        // Type ids are 1-based: ordinal 0 gives id 1.
        return ordinal + 1;
    }
    
    @Override
    public String getTypeName(int ordinal) {
        // These per-type getters index MongoDbType.values() with ordinal - 1, so they take the
        // 1-based id: 1 reads the first constant, and 0 throws ArrayIndexOutOfBoundsException.
        return MongoDbType.values()[ordinal - 1].typeName;
    }
    
    @Override
    public int getSqlType(int ordinal) {
        return MongoDbType.values()[ordinal - 1].sqlType;
    }
    
    @Override
    public Integer getPrecision(int ordinal) {
        return MongoDbType.values()[ordinal - 1].precision;
    }
    
    @Override
    public Integer getNullable(int ordinal) {
        return MongoDbType.values()[ordinal - 1].nullable;
    }
    
    @Override
    public String getCreateParams(int ordinal) {
        return null;
    }
    
    @Override
    public Boolean getCaseSensitive(int ordinal) {
        return MongoDbType.values()[ordinal - 1].caseSensitive;
    }
    
    @Override
    public Boolean getUnsigned(int ordinal) {
        return MongoDbType.values()[ordinal - 1].unsigned;
    }
    
    @Override
    public Boolean getFixedPrecScale(int ordinal) {
        return Boolean.FALSE;
    }
    
    @Override
    public Boolean getAutoIncrement(int ordinal) {
        return MongoDbType.values()[ordinal - 1].autoIncrement;
    }
    
    @Override
    public String getLocalTypeName(int ordinal) {
        return MongoDbType.values()[ordinal - 1].typeName;
    }
    
    @Override
    public Integer getMinimumScale(int ordinal) {
        return MongoDbType.values()[ordinal - 1].minScale;
    }

    @Override
    public Integer getMaximumScale(int ordinal) {
        return MongoDbType.values()[ordinal - 1].scale;
    }
    
    @Override
    public Integer getRadix(int ordinal) {
        return MongoDbType.values()[ordinal - 1].radix;
    }    

    @Override
    public Integer getBaseKind(int ordinal) {
        return MongoDbType.values()[ordinal - 1].baseKind;
    }    

    @Override
    public Integer getColumnSize(NativeColumn dataSourceInfo) {
        // The sizeSource of the column's type picks the size. A value of 1 takes the native size
        // and 2 the column's actual size. A value of 3 returns the type's fixed precision as is,
        // possibly null, and any other value gives 0. For example, a type with sizeSource 3 and
        // precision 10 reports 10 whatever the column holds.
        int typeIndex = dataSourceInfo.getTypeIndex();
        int result = 0;
        
        switch (MongoDbType.values()[typeIndex - 1].sizeSource) {
        case 1:
            result = dataSourceInfo.getNativeSize();
            break;
        case 2:
            result = dataSourceInfo.getActualSize();
            break;
        case 3:
            return MongoDbType.values()[typeIndex - 1].precision;
        default:
            break;
        }
        
        return IntegerCache.valueOf(result);
    }

    @Override
    public Integer getDecimalDigits(NativeColumn dataSourceInfo) {
        Integer result = null;
        
        // Only numeric and timestamp columns report decimal digits; every other column gets null.
        // Code 25 is the SQL type given to MongoDbType.BIGINT, and both places must change
        // together; the columns of a schema definition give the JDBC code, Types.BIGINT.
        switch(dataSourceInfo.getSqlType()) {
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.DOUBLE:
        case 25:
        case Types.BIGINT:
        case Types.TIMESTAMP:
            // The column's scale is reported as its decimal digits; for example, a TIMESTAMP
            // column with scale 3 reports 3.
            result = IntegerCache.valueOf(dataSourceInfo.getScale());
            break;
        default:
            break;
        }
        
        return result;
    }



    @Override
    public int getNativeFormat() {
        return 2;
    }


    @Override
    public String getIdColumnName() {
        // SchemaXmlWriter treats a field with this name as a primary key even when the column is
        // not flagged as one.
        return "_id";
    }

    public void setNativeFilePath (String nativeFilePath) {
        this.nativeFilePath = nativeFilePath;
    }
    
    @Override
    public String getNativeFilePath() {
        // Null until setNativeFilePath is called.
        return nativeFilePath;
    }


    @Override
    protected void createNativeMetaData (AdapterSupport connection) throws AdapterException {
        // Building metadata this way always drops tables whose column list is empty.
        initializeNativeMetaData(connection, false);
    }


    @Override
    protected void initializeNativeMetaData(AdapterSupport connection, boolean keepEmptyTables) throws AdapterException {

        // The connection must be a MongoDbSession; the cast throws ClassCastException otherwise.
        MongoDbSession mongoConnection = (MongoDbSession) connection;
        Logger logger = mongoConnection.getLogger();

        if (logger.isLoggable(Level.FINER)) {
            logger.logp(Level.FINER, logger.getName(), "MongoDBMetaData.initializeNativeMetaData","DISC: native file not found; building one.");
        }

        // May be null, in which case no schema is kept and buildSchemas receives an empty list.
        ArrayList<Schema> discoveredSchemas = mongoConnection.getSchemas();
        
        // Reset the schemas
        if (null == this.schemas)
            this.schemas = new ArrayList<>();
        else
            this.schemas.clear();

        // Reused for every schema and cleared at the end of each one, so removals never carry over
        // to the next schema.
        ArrayList<Table> emptyTables = new ArrayList<Table>();
        
        if (null != discoveredSchemas) {
            for (Schema discoveredSchema : discoveredSchemas) {
                ArrayList<Table> tables = null;
                
                try {
                    tables = discoveredSchema.getTables();
                    // Added only after getTables returns, so a schema whose table list is refused
                    // for lack of authorization is left out of the metadata. tables then stays
                    // null and its loop below is skipped.
                    this.schemas.add(discoveredSchema);
                    
                    if (logger.isLoggable(Level.FINER)) {
                        LogUtil.log(Level.FINER, logger, "MongoDBMetaData.initializeNativeMetaData", "DISC: retrieved table list for schema: " + discoveredSchema.getName());
                    }
                } catch (AdapterException e) {
                    // Only authorization errors, recognised by their message text, are swallowed;
                    // any other failure aborts the whole build.
                    if (! ErrorFactory.isAuthorizationError(e.toString())) {
                        if (logger.isLoggable(Level.FINER)) {
                            LogUtil.log(Level.FINER, logger, "MongoDBMetaData.initializeNativeMetaData", "DISC: error getting table list for schema: " + discoveredSchema.getName(), e);
                        }
                        throw e;
                    }
                    
                    if (logger.isLoggable(Level.FINER)) {
                        LogUtil.log(Level.FINER, logger, "MongoDBMetaData.initializeNativeMetaData", "DISC: not authorized to retrieve table list for schema: " + discoveredSchema.getName());
                    }
                }

                SchemaMetadata meta = getMetaDataFactory();
                Schema schema2 = null;
                // When existing schema definitions are in use, their stored columns take
                // precedence over querying the data source for each table. Native metadata made
                // without a schema definition (getMetadata) has none.
                if (null != meta && meta.getUseExistingSchemas()) {
                    schema2 = findMatchingSchema (discoveredSchema, meta.getViews());
                }

                if (null != tables) {
                    for (Table table : tables) {
                        ArrayList<Column> columns = null;
                        
                        // Runs outside the try, so an error while copying stored columns is not
                        // filtered for authorization and propagates.
                        columns = findMatchingColumns (schema2, table);
                        try {
                            if (null == columns) {
                                // The data source is asked only when no stored definition supplied
                                // the columns.
                                columns = table.getColumns();
                            }
                            
                            if (logger.isLoggable(Level.FINER)) {
                                LogUtil.log(Level.FINER, logger, "MongoDBMetaData.initializeNativeMetaData", "DISC: retrieved column list for table: " + discoveredSchema.getName() + "." + table.getName());
                            }
                        } catch (AdapterException e) {
                            if (! ErrorFactory.isAuthorizationError(e.toString())) {
                                if (logger.isLoggable(Level.FINER)) {
                                    LogUtil.log(Level.FINER, logger, "MongoDBMetaData.initializeNativeMetaData", "DISC: error retrieving column list for table: " + discoveredSchema.getName() + "." + table.getName(), e);
                                }
                                
                                throw e;
                            }
    
                            if (logger.isLoggable(Level.FINER)) {
                                LogUtil.log(Level.FINER, logger, "MongoDBMetaData.initializeNativeMetaData", "DISC: not authorized to retrieve column list for table: " + discoveredSchema.getName() + "." + table.getName());
                            }
                        }

                        // A null list, left by a refused column request, is not treated as empty,
                        // so such a table stays listed.
                        if (null != columns && columns.isEmpty()) {
                            if (logger.isLoggable(Level.FINER)) {
                                LogUtil.log(Level.FINER, logger, "MongoDBMetaData.initializeNativeMetaData", "DISC: empty table found; removing from native table list: " + discoveredSchema.getName() + "." + table.getName());
                            }

                            if (!keepEmptyTables) {
                                // Collected and removed after the loop, because removing from
                                // tables while iterating over it would throw
                                // ConcurrentModificationException.
                                emptyTables.add(table);
                            }
                        }
                    }

                    // Removes the collected tables from the list getTables returned; with
                    // keepEmptyTables true nothing was collected, so empty tables stay.
                    tables.removeAll(emptyTables);
                }

                emptyTables.clear();
            }
            
        }

        // Passes the field, not discoveredSchemas, so only schemas whose table list was read
        // become metadata items.
        buildSchemas(mongoConnection, schemas);
    }

    /**
     * Build MongoDBMetaData schemas.
     *
     * @param connection The connection being used to build the schema.
     * @param discoveredSchemas Collection of discovered schema definitions.
     */
    public void buildSchemas(MongoDbSession connection, ArrayList<Schema> discoveredSchemas) throws AdapterException {
        // Wraps each schema that has a non-null table list in a new SchemaInfo, then hands the
        // items to setSchemas in order. For example, three schemas of which one has a null list
        // give two items.
        int schemaCount = discoveredSchemas.size();

        // This local list shadows the schemas field, which is left unchanged.
        ArrayList<NamedMetadata> schemas = new ArrayList<NamedMetadata>(schemaCount);

        for (int i = 0; i < schemaCount; i++) {
            Schema discoveredSchema = discoveredSchemas.get(i);
            if(discoveredSchema.getTables() != null) {
                SchemaInfo schemaInfo = new SchemaInfo(this);
                schemaInfo.setSchemaDef(discoveredSchema);
                schemas.add(schemaInfo);
            }
        }

        setSchemas(schemas);
    }

    
    @Override
    public String getBuildId() {
        return MongoAdapter.buildId;
    }

    @Override
    protected void applyConfigRules(ArrayList<Schema> schemaDefs) throws AdapterException {
        // Logs through a fixed logger name rather than the session's logger.
        Logger logger = Logger.getLogger("datadirect.cloud.adapter.MongoDB");
    
        boolean log = logger.isLoggable(Level.FINEST);

        if (null == schemaDefs)
            return;
        
        // Each schema definition is matched to an item by name; a definition with no matching item
        // is skipped and logged only at FINEST.
        for (Schema sdType : schemaDefs) {
            SchemaInfo si = (SchemaInfo) findSchema(sdType.getName());
            if (si != null) {
                if (log)
                    LogUtil.log(Level.FINEST, logger, "MongoDBMetaData.applyConfigRules", "SCHEMADEF: Applying additional rules for " + sdType.getName());
                si.applyRules(sdType, logger);
            } else {
                if (log)
                    LogUtil.log(Level.FINEST, logger, "MongoDBMetaData.applyConfigRules", "SCHEMADEF: Skipping rules for " + sdType.getName() + ": no matching schema");
            }
        }
    }    
}
