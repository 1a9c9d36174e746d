/*
 * Registers the two refresh keys and, once a subclass calls loadSettings, reads them into fields.
 */
package com.ellefen.cloud.adapter;

import com.ellefen.cloud.error.AdapterException;

public abstract class RefreshOptions extends ConnectionProperties
{
    static String revision = "$Revision: #2 $";
    private int refreshDirtyCache ;
    private boolean refreshSchema ;
    static
    {
        registerKey("refreshdirtycache");
        registerKey("refreshschema");
    }
    
    protected RefreshOptions( String connectionString, ErrorFactory errors ) throws AdapterException
    {
        super(connectionString, errors) ;
    }

    protected void loadSettings() throws AdapterException
    {
        // Defaults to 1 and accepts any integer; a non-integer fails through getIntProperty.
        this.refreshDirtyCache = getIntProperty("refreshdirtycache",1) ;
        this.refreshSchema = getBooleanProperty("refreshschema",false);
    }  

    
    public abstract String getSessionOptions();
    
}
