/*
 * Adds three data source settings to the accepted connection-string keys by registering them in
 * the static block. loadSettings, which the constructor does not call, validates the values and
 * copies them into fields; until a subclass calls it, the fields keep their Java defaults.
 * writeSettings then renders the loaded values back as key=value; text.
 */
package com.ellefen.cloud.adapter;

import com.ellefen.cloud.error.AdapterException;

public abstract class DatabaseOptions extends ConnectionProperties
{
    
    static String revision = "$Revision: #4 $";
    private int localTables ;
    private boolean uppercaseIdentifiers ;
    private String keywordConflictSuffix ;   
    private boolean hasDefaults = false ;
    private boolean hasOverrides = false ;
      
    static
    {
        registerKey(
              "localtables");
        registerKey(
              "uppercaseidentifiers");
        registerKey(
              "keywordconflictsuffix");
    }
    
    
    protected DatabaseOptions( String connectionString, ErrorFactory errors ) throws AdapterException
    {
        super(connectionString, errors) ;
    }

    
    protected void loadSettings() throws AdapterException
    {
        // localTables: only 0 or 1 is accepted
        this.localTables = getIntProperty("localtables",0) ;
        if (this.localTables != 0 && this.localTables != 1)
        	throw errors.errorForValue("localtables") ;
        // Defaults to true when the key is absent or its value is empty; any text other than
        // "true" reads as false.
        this.uppercaseIdentifiers = getBooleanProperty("uppercaseidentifiers", true);
        // keywordConflictSuffix: at most 5 characters, default ""
        this.keywordConflictSuffix = getPropertyOrDefault("keywordconflictsuffix","") ;
        if (this.keywordConflictSuffix.length() > 5)
        	throw errors.errorForValue("keywordconflictsuffix");
    }
    
   
    
    /**
     * @return the uppercaseIdentifiers
     */
    public boolean isUppercaseIdentifiers()
    {
        return uppercaseIdentifiers ;
    }


    /**
     * Writes the loaded values rather than the raw text, under the lower-case keys. With all
     * defaults it appends "uppercaseidentifiers=true;localtables=0;keywordconflictsuffix=;". The
     * suffix is written unquoted.
     */
    protected void writeSettings(StringBuilder builder)
    {
        builder.append("uppercaseidentifiers") ;
        builder.append("=") ;
        builder.append(this.uppercaseIdentifiers) ;
        builder.append(";") ;
        
        builder.append("localtables") ;
        builder.append("=") ;
        builder.append(this.localTables) ;
        builder.append(";") ;
        
        builder.append("keywordconflictsuffix") ;
        builder.append("=") ;
        builder.append(this.keywordConflictSuffix) ;
        builder.append(";") ;
    }

    /**
     * Returns the subclass's createKeywordSuffix result, not the stored keywordconflictsuffix
     * value.
     */
    public String getKeywordConflictSuffix()
	{
         return createKeywordSuffix();
	}
    
    abstract public String createKeywordSuffix();

}
