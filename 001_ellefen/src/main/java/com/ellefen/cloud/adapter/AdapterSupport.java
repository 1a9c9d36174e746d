package com.ellefen.cloud.adapter;

import com.ellefen.cloud.adapter.metadata.Command;
import com.ellefen.cloud.adapter.metadata.FieldReference;
import com.ellefen.cloud.adapter.metadata.KeyDefinition;
import com.ellefen.cloud.adapter.metadata.ParameterDescriptor;
import com.ellefen.cloud.adapter.metadata.SchemaMetadata;
import com.ellefen.cloud.adapter.metadata.TableInfo;
import com.ellefen.cloud.adapter.query.Expression;
import com.ellefen.cloud.adapter.query.Query;
import com.ellefen.cloud.adapter.schematool.Schema;
import com.ellefen.cloud.error.AdapterException;
import com.ellefen.cloud.sql.lib.OrderByList;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

/**
 * The base of an adapter's session on its data source, as the SQL engine drives it: opening and
 * closing, pushing filters, sorts and row ranges of queries down to the data source, reading rows,
 * writing and metadata requests.
 */
public abstract class AdapterSupport
{
    static String revision = "$Revision: #9 $";

    /**
     * -1 means not yet read, 1 enabled and 0 disabled; the system property is read once per class
     * load.
     */
    private static int workaroundState = -1 ;
    /**
     * Cached wrapper, reused while the context loader stays its primary loader.
     */
    private static DelegatingClassLoader workaroundLoader = null ;
    
    private final AdapterRegistry context;
    protected final SchemaMetadata metadata;
    protected final Logger logger;

    /**
     * Set by a session that binds filters, sorts and row ranges itself, so the SQL engine offers
     * them through the bind methods.
     */
    protected boolean bindOptimized;

    private static String[] operations = {
          "INSERT",
          "DELETE",
          "UPDATE",
          "UPSERT"
    };

    public AdapterSupport(AdapterRegistry context, SchemaMetadata metadata)
    {
        this.metadata = metadata;
        this.context = context;
        this.logger = context.getLogger();
    }
    
    public SchemaMetadata getMetadata()
    {
        return this.metadata;
    }

    public abstract void open(DatabaseOptions settings) throws AdapterException;

    public abstract void disconnect() throws AdapterException;

    /** The adapter that created the session. */
    public abstract MetadataProvider getServerInfo();

    public abstract RefreshOptions getConnectionSettings();

    public abstract ErrorFactory getErrors();

    /**
     * Pushes the filter of a query down; false when the data source cannot evaluate all of it, so
     * the SQL engine filters the rows itself.
     */
    public abstract boolean bindOne(Query stmt, Expression operand) throws AdapterException;

    /** Pushes a list of filters down, each of which rows must pass. */
    public abstract boolean bindAll(Query stmt, Expression[] expressions) throws AdapterException;

    /** Pushes the SET values of an update down. */
    public abstract boolean bindUpdates(Query stmt, Expression[] expressions) throws AdapterException;

    /** Pushes the select list and filter of a grouped query down. */
    public abstract boolean bindWithFilter(Query stmt, Expression[] expressions, Expression operand) throws AdapterException;

    public abstract boolean isQuerySupported(Query query) throws AdapterException;

    public abstract boolean buildSortOrder(Query stmt, OrderByList sortOrder) throws AdapterException;

    /** start is 1-based; 0 and Integer.MAX_VALUE mean no bound. */
    public abstract void setRowRange(Query stmt, int start, int length) throws AdapterException;

    public abstract Row openCursor(Query stmt, long limit, boolean hint) throws AdapterException;

    public abstract Row fetchBatch(TableInfo info, Expression table, long sequence) throws AdapterException;

    public abstract int executeUpdate(UpdateStatement statement) throws AdapterException;

    public abstract long countRows(TableInfo info) throws AdapterException;

    public abstract AdapterResultSet invokeMetaCommand(Command command, ParameterDescriptor[] parameters, Object[] values)
        throws AdapterException;

    public abstract void prepareMetaData(Command command) throws AdapterException;

    public abstract AdapterCommand createCommand(AdapterCommand.Type type) throws AdapterException;

    public abstract HashMap<String, Integer> getParameterMap(AdapterStatement stmt) throws AdapterException;

    public abstract HashMap<String, Integer> getTypeMap(TableInfo info, boolean forSchemaTool) throws AdapterException;

    public abstract HashMap<String, Integer> getIndexMap(TableInfo info, AdapterTable collection, int type) throws AdapterException;

    public abstract HashMap<String, Integer> getFieldMap(FieldReference column) throws AdapterException;

    public abstract HashMap<String, Integer> getKeyMap(TableInfo collInfo, FieldReference field, KeyDefinition keyDefinition)
        throws AdapterException;

    public abstract long getGeneratedKey() throws AdapterException;

    public abstract String getHostName();

    public abstract String getCollationName();

    /** The schemas normalized for the session, or null when it does not normalize them. */
    public abstract List<Schema> getNormalizedSchemas() throws AdapterException;

    // batch and statement counters kept for the SQL engine

    public abstract int getBatchSize();

    public abstract void setBatchSize(int batchSize);

    public abstract int getFlags();

    public abstract int getOptions();

    public abstract long getSequence();

    public abstract void setSequence(long sequence);

    public abstract int getFetchCount();

    public abstract void setFetchCount(int fetchCount);

    public abstract int getInsertCount();

    public abstract void setInsertCount(int insertCount);

    public abstract int getMaxStatements();

    public abstract void setMaxStatements(int maxStatements);
    
    /**
     * The factory lookup goes through the thread's context class loader, so the wrapper is
     * installed first to let implementations visible to this class's loader be found.
     */
    public static XMLInputFactory newXmlInputFactory()
    {
        enableClassLoaderWorkaround();
        return XMLInputFactory.newInstance();
    }

    public static XMLOutputFactory newXmlOutputFactory()
    {
        enableClassLoaderWorkaround();
        return XMLOutputFactory.newInstance();
    }
    
    /**
     * Wraps the thread's context class loader so that it falls back to this class's loader.
     * Controlled by the ELLEFEN.enableClassLoaderWorkaround system property (default true).
     */
    public static synchronized void enableClassLoaderWorkaround()
    {
        if (workaroundState == -1)
        {
            workaroundState = getBooleanSystemProperty("ELLEFEN.enableClassLoaderWorkaround", true) ? 1 : 0 ;
        }
        if (workaroundState == 1)
        {
            // Any failure, e.g. a SecurityException from setContextClassLoader, is swallowed and
            // the context loader stays unchanged.
            try
            {
                Thread current = Thread.currentThread() ;
                ClassLoader loader = current.getContextClassLoader() ;
                // Nothing is done when the context loader is already a wrapper, the cached one or
                // an older one, or this class's loader. A null context loader equals the wrapper
                // while none exists yet, so it is left alone until a wrapper has been built.
                if (loader != workaroundLoader && !(loader instanceof DelegatingClassLoader) && loader != AdapterSupport.class.getClassLoader())
                {
                    // A new wrapper is built only when the context loader differs from the cached
                    // wrapper's primary.
                    if (workaroundLoader == null || workaroundLoader.getPrimaryLoader() != loader)
                    {
                        workaroundLoader = new DelegatingClassLoader(loader,AdapterSupport.class.getClassLoader()) ;
                    }
                    current.setContextClassLoader(workaroundLoader) ;
                    
                }
            }
            catch (Throwable t)
            {
                // no op
            }
        }
    }
    
    /**
     * Runs privileged so the property can be read under a security manager. Any value other than
     * "true" (any case) gives false.
     */
    static boolean getBooleanSystemProperty(final String name, final boolean defaultValue )
    {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>()
        {
            @Override
            public Boolean run()
            {
                String value = System.getProperty(name) ;
                if (value == null)
                    return defaultValue ;
                else
                    return Boolean.parseBoolean(value) ;
            }
        }) ;
    }
    
    /**
     * Tries the primary loader first and falls back to the second loader.
     */
    public static class DelegatingClassLoader extends ClassLoader
    {

        private ClassLoader primaryLoader ;
        private ClassLoader fallbackLoader;
        
        public DelegatingClassLoader(ClassLoader primary, ClassLoader fallback)
        {
            this.primaryLoader = primary ;
            this.fallbackLoader = fallback ;
        }

        @Override
        public synchronized void clearAssertionStatus()
        {
            primaryLoader.clearAssertionStatus() ;
            fallbackLoader.clearAssertionStatus() ;
        }

        @Override
        public URL getResource(String name)
        {
            URL ret = null ;
            try
            {
                // Failures of the primary loader are ignored; a failure of the fallback
                // propagates.
                ret = primaryLoader.getResource(name) ;
                if (ret != null)
                    return ret ;
            }
            catch (Throwable t)
            {
                // no op
            }
            return fallbackLoader.getResource(name) ;
        }

        @Override
        public InputStream getResourceAsStream(String name)
        {
            InputStream ret = null ;
            try
            {
                ret = primaryLoader.getResourceAsStream(name) ;
                if (ret != null)
                    return ret;
            }
            catch (Throwable t)
            {
                // no op
            }
            return fallbackLoader.getResourceAsStream(name);
        }

        @Override
        public Enumeration<URL> getResources(String name) throws IOException
        {
            Enumeration<URL> ret = null ;
            try
            {
                ret = primaryLoader.getResources(name) ;
                // An empty result from the primary counts as not found; the two results are never
                // merged.
                if (ret != null && ret.hasMoreElements())
                    return ret;
            }
            catch (Throwable t)
            {
                // no op
            }
            return fallbackLoader.getResources(name) ;
        }

        @Override
        public Class<?> loadClass(String name) throws ClassNotFoundException
        {
            Class<?> ret = null ;
            try
            {
                // A ClassNotFoundException from the primary falls through to the fallback, whose
                // own exception reaches the caller.
                ret = primaryLoader.loadClass(name) ;
                if (ret != null)
                    return ret ;
            }
            catch (Throwable t)
            {}
            return fallbackLoader.loadClass(name) ;
        }

        @Override
        public synchronized void setClassAssertionStatus(String className, boolean enabled)
        {
            primaryLoader.setClassAssertionStatus(className, enabled) ;
            fallbackLoader.setClassAssertionStatus(className, enabled) ;
        }

        @Override
        public synchronized void setDefaultAssertionStatus(boolean enabled)
        {
            primaryLoader.setDefaultAssertionStatus(enabled) ;
            fallbackLoader.setDefaultAssertionStatus(enabled) ;
        }

        @Override
        public synchronized void setPackageAssertionStatus(String packageName, boolean enabled)
        {
            primaryLoader.setPackageAssertionStatus(packageName, enabled) ;
            fallbackLoader.setPackageAssertionStatus(packageName, enabled) ;
        }

        public ClassLoader getPrimaryLoader()
        {
            return this.primaryLoader ;
        }
        
    }
    
}
