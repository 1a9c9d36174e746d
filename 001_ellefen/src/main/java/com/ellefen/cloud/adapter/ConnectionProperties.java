/*
 * Turns a connection string into a map of registered settings that subclasses read through typed
 * getters, and also rebuilds the string without the properties a subclass hides. The constructor
 * drives ConnectionStringParser one property at a time and checks each key against the static
 * knownKeys map, which subclasses fill through registerKey in their static initializers. That map
 * is static, so a key registered by any initialized subclass is accepted by every subclass.
 */
package com.ellefen.cloud.adapter;

import java.util.HashMap;

import com.ellefen.cloud.error.AdapterException;

public abstract class ConnectionProperties
{

	static String revision = "$Revision: #1 $";
    /**
     * Maps each registered key to itself. The parser lower-cases keys before lookup, so only
     * lower-case registrations can match.
     */
    protected static HashMap<String,String> knownKeys = new HashMap<String,String>() ;
    
    private String connectionString ;
    /**
     * Keyed by the registered spelling and holding only non-empty values, so "a=" leaves the key
     * absent and its getter returns the default.
     */
    private HashMap<String,String> properties ;
    private StringBuilder output = new StringBuilder();

    protected final ErrorFactory errors ;
    
    /**
     * Parses the connection string. Every key must be registered; non-empty values are stored,
     * and the text of each property that is not filtered out is copied to the output.
     * 
     * @param connectionString
     * @param errors
     */
    protected ConnectionProperties(String connectionString, ErrorFactory errors) throws AdapterException
    {
    	this.errors = errors ;
    	
    	// A null string counts as empty: the single pass finds no key, so there are no properties
    	// and build() returns "".
    	if (connectionString == null)
    		connectionString = "" ;
        this.connectionString = connectionString ;   
        
        this.properties = new HashMap<String,String>() ;
        
        ConnectionStringParser parser = new ConnectionStringParser(this.connectionString,errors) ;
        int index = parser.getContentStart() ;
        int stopAt = parser.getContentEnd() ;
        String value ;
        String key ;
        String witness ;
        boolean hasHiddenKey ;
        // The body runs once even on empty content, and every pass on remaining content consumes
        // at least one character, so index always reaches stopAt.
        do
        {
            hasHiddenKey = false ;
            
            // parse next property... will set key and value internally
            int length = parser.parseNext(index) ;
            
            // look up token
            key = parser.getKey() ;
            
            // only registered keys are accepted
            if (key.length() != 0)
            {
                witness = knownKeys.get(key) ;
                if (witness == null)
                    throw errors.errorForName(key) ;
                if (isKeyIgnored(witness))
                    throw errors.errorForName(key) ;
                // A hidden key is still validated and its value stored; it is only left out of the
                // rebuilt text.
                hasHiddenKey = isUnsupportedKey(witness) ;
                
                value = parser.getValue() ;
                if (value.length() != 0)
                    this.setProperty(witness, value);
            }
            
            // filter these keys from the original connection string...
            if (!hasHiddenKey)
            {
                // Copies the property's raw text including its ';'. For example, with "hidden"
                // unsupported, "a=1;hidden=2;b=3" yields chunks "a=1;", "hidden=2;" and "b=3", so
                // build() gives "a=1;b=3". Surrounding parentheses are never copied.
                output.append(this.connectionString.substring(index, index+length)) ;               
            }
            
            index += length ;           
            
        } while (index < stopAt) ;
        
    }
    
    public String build()
    {
        return output.toString();
    }
    
    
    protected static void registerKey(String key)
    {
    	ConnectionProperties.knownKeys.put(key,key) ; 
    }
    
    protected String getPropertyOrDefault(String key, String def)
    {
        String ret = this.properties.get(key) ;
        if (ret == null)
            return def ;
        return ret ;
    }
    
    /**
     * A stored value that Integer.parseInt rejects, such as "1.5" or one beyond the int range,
     * raises errorForValue naming the key.
     */
    protected int getIntProperty(String key, int def) throws AdapterException
    {
        String ret = this.properties.get(key) ;
        if (ret == null)
            return def ;
        try
        {
            return Integer.parseInt(ret) ;
        }
        catch (NumberFormatException nfe)
        {
            throw this.errors.errorForValue(key) ;
        }
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so other stored text reads as
     * false instead of failing.
     */
    protected Boolean getBooleanProperty(String key, Boolean defaultValue)
    {
        String ret = this.properties.get(key) ;
        if (ret == null)
            return defaultValue ;
        else
            return Boolean.parseBoolean(ret) ;
    }
    
    /**
     * A repeated key replaces the earlier value, so the last occurrence wins.
     */
    final void setProperty(String key, String value)
    {
        if (this.properties.get(key) != null)
            this.properties.remove(key) ;
        this.properties.put(key, value) ;        
    }
    
    final boolean isKeyIgnored(String key)
    {
        return false ;
    }
    
    /**
     * Subclasses return true for keys whose text build() should leave out.
     */
    protected boolean isUnsupportedKey(String key)
    {
        return false ;
    }
    
}
