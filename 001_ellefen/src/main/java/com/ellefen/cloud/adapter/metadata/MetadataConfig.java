package com.ellefen.cloud.adapter.metadata;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.ellefen.cloud.adapter.AdapterSupport;
import com.ellefen.cloud.adapter.ErrorFactory;
import com.ellefen.cloud.adapter.MetadataProvider;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.cloud.error.ErrorCatalog;
import com.ellefen.cloud.sql.lib.ConfigSource;

/**
 * This is the top level class that reads the metadata configuration file and
 * populates all of the Metadata classes for manipulation.
 * 
 * $Revision: #7 $
 */
public class MetadataConfig extends XmlElementReader {
    static String revision = "$Revision: #7 $"; //$NON-NLS-1$
    /**
     * Maps a Schema type attribute to a factory class loaded by reflection in getAdapter; each
     * class needs a public constructor taking the database name.
     */
    private static HashMap<String, String> FACTORY_CLASSES = new HashMap<String, String>();
    private final String baseName;
    private final String databaseName;
    private final String configFile;
    private final Logger logger;
    private final HashMap<String, SchemaMetadata> schemaMap = new HashMap<String, SchemaMetadata>();
    private final HashMap<String, ViewMetadata> viewMap = new HashMap<String, ViewMetadata>();
    private final HashMap<String, UserMetadata> userMap = new HashMap<String, UserMetadata>();
    /**
     * Holds one entry per requested type, including null for types with no factory, so a lookup is
     * made once per type.
     */
    private final HashMap<String, MetadataProvider> adapterCache = new HashMap<String, MetadataProvider>();
    public final ErrorFactory errors;

    /**
     * Rebuilt from the maps at the end of readConfig; the order follows HashMap iteration and is
     * unspecified.
     */
    SchemaMetadata[] schemas;
    UserMetadata[] users;

    // Add new adapters here
    static {
        FACTORY_CLASSES.put("Salesforce", //$NON-NLS-1$
                "com.ellefen.cloud.adapter.sforce.SfFactory"); //$NON-NLS-1$
        FACTORY_CLASSES.put("RightNow", //$NON-NLS-1$
                "com.ellefen.cloud.adapter.rightnow.RightNowFactory"); //$NON-NLS-1$
        FACTORY_CLASSES.put("OData", //$NON-NLS-1$
                "com.ellefen.cloud.adapter.odata.ODataFactory"); //$NON-NLS-1$
        FACTORY_CLASSES.put("DynamicsCRM", //$NON-NLS-1$
                "com.ellefen.cloud.adapter.dynamicscrm.DynCrmFactory"); //$NON-NLS-1$
        FACTORY_CLASSES.put("Rollbase", //$NON-NLS-1$
                "com.ellefen.cloud.adapter.rollbase.RollbaseFactory"); //$NON-NLS-1$
        FACTORY_CLASSES.put("Cassandra", //$NON-NLS-1$
                "com.ellefen.cloud.adapter.cassandra.CassandraFactory"); //$NON-NLS-1$
        FACTORY_CLASSES.put("MongoDB", //$NON-NLS-1$
                "com.ellefen.cloud.adapter.mongodb.MongoAdapter");
    }

    /**
     * Constructs the MetadataConfig given the database name and the base path
     * 
     * @param databaseName
     *            Name of the database.
     * @param baseName
     *            Base location where metadata resides
     */
    public MetadataConfig(final String databaseName, final String baseName) {
        logger = Logger.getLogger("datadirect.cloud.sql." + databaseName); //$NON-NLS-1$
        errors = new ErrorFactory(logger);
        this.databaseName = databaseName;
        this.baseName = baseName;
        // The file opened through ConfigSource is the base name plus ".config".
        this.configFile = baseName + ".config"; //$NON-NLS-1$
    }

    public SchemaMetadata getSchema(String schemaName) {
        return schemaMap.get(schemaName);
    }

    /**
     * Loads the metadata configuration file.
     * 
     * @param configSource
     *            Source from which the configuration file is opened
     * @param provider
     *            Provider used to read inline schema view definitions; may be
     *            null, in which case they are not read.
     * @param defaultUser
     *            Used as the default if no user with this name exists; it
     *            gets the first user's configuration
     * @throws AdapterException
     *             if the configuration file cannot be read or is invalid.
     */
    public void load(ConfigSource configSource, MetadataProvider provider,
            String defaultUser) throws AdapterException {
        // The maps are emptied before parsing, while schemas and users keep their old contents
        // until readConfig completes.
        schemaMap.clear();
        viewMap.clear();
        userMap.clear();

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Attaching to database: " + configFile);
        }
        try {
            
            InputStream in = configSource.openStream(configFile);
            XMLInputFactory inputFactory = AdapterSupport.newXmlInputFactory();
            try {
                XMLStreamReader reader = inputFactory.createXMLStreamReader(in, "UTF-8");
                int event;
                // Every top-level start element must be Database. readConfig leaves the reader on
                // its end tag, so the next event ends the document.
                for (event = reader.next(); event != XMLStreamConstants.END_DOCUMENT; event = reader.next()) {
                    if (event == XMLStreamConstants.START_ELEMENT) {
                        requireElement(reader, "Database");
                        // A missing version attribute reads as 0 and is rejected like any value
                        // other than 1.
                        int version = readIntAttribute(reader, null, "version", 0);
                        if( 1 != version ){
                            throw ErrorFactory.errorForRange("version", 1, 1);
                        }
                        // Read the database element
                        readConfig(baseName, reader, provider, defaultUser);
                    }
                }
                reader.close();
            } catch (XMLStreamException e) {
                throw ErrorFactory.fromXmlException(e);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // A missing file and any other I/O failure both map to error 98.
            throw new AdapterException(e, ErrorCatalog.messageFor(98), 98);
        } catch (IOException e) {
            throw new AdapterException(e, ErrorCatalog.messageFor(98), 98);
        }
    }

    /**
     * Starts on the Database start tag. User and Schema readers each return on their own end tag,
     * so this loop resumes with the next sibling.
     */
    private final void readConfig(String configURL, XMLStreamReader reader,
            MetadataProvider provider, String defaultUser)
            throws XMLStreamException, AdapterException {
        int event = reader.next();
        UserMetadata firstUser = null;
        while (event != XMLStreamConstants.END_ELEMENT) {
            if (event == XMLStreamConstants.START_ELEMENT) {
                String localName = reader.getLocalName();
                if (localName.compareTo("User") == 0) {
                    // Create the user.
                    UserMetadata user = new UserMetadata();
                    // Fill in user elements.
                    user.readUser(reader);
                    // A later User with the same name replaces the earlier one, while firstUser
                    // stays the first in document order.
                    userMap.put(user.getName(), user);
                    if(firstUser == null) {
                        firstUser = user;
                    }
                } else if (localName.compareTo("Schema") == 0) {
                    // Create the schema.
                    SchemaMetadata schema = new SchemaMetadata();
                    // Fill in schema elements.
                    schema.readSchema(configURL, reader, provider);
                    // A later Schema with the same name replaces the earlier one.
                    schemaMap.put(schema.getName(), schema);
                }
            }
            event = reader.next();
        }
        // This runs only when a default name is given, at least one User exists and none has that
        // name. The new user shares firstUser's useSchemas array and takes its resolved default
        // schema.
        if (defaultUser != null && firstUser != null
                && userMap.get(defaultUser) == null) {
            //use the first user's configuration for the default user
            UserMetadata user = new UserMetadata();
            user.setDefaultSchema(firstUser.getDefaultSchema());
            user.setUseSchemas(firstUser.getUseSchemas());
            user.name = defaultUser;
            userMap.put(defaultUser, user);
        }
        Collection<SchemaMetadata> collection = schemaMap.values();
        schemas = new SchemaMetadata[collection.size()];
        collection.toArray(schemas);
        Collection<UserMetadata> userCollection = userMap.values();
        users = new UserMetadata[userCollection.size()];
        userCollection.toArray(users);
    }

    /**
     * Returns null for a type not in FACTORY_CLASSES. Any reflection or constructor failure
     * becomes error 256 and nothing is cached.
     */
    public MetadataProvider getAdapter(String type) throws AdapterException {
        MetadataProvider adapter = adapterCache.get(type);
        if (adapter == null) {
            String factoryClassName = FACTORY_CLASSES.get(type);
            if (factoryClassName != null) {
                try {
                    Class<?> factoryClass = Class.forName(factoryClassName);
                    Constructor<?> factoryConstructor = factoryClass
                            .getConstructor(String.class);
                    adapter = (MetadataProvider) factoryConstructor
                            .newInstance(databaseName);
                } catch (Exception e) {
                    throw ErrorCatalog.createException(256, new Object[]{e.toString()});
                }
            }
            // Null is cached too, so later calls for an unknown type return null at once.
            adapterCache.put(type, adapter);
        }
        return adapter;
    }

}
