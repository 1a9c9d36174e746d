package com.ellefen.cloud.adapter;

import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

import com.ellefen.cloud.error.AdapterException;
import com.ellefen.cloud.error.ErrorCatalog;

/**
 * Internal class used to create adapter exceptions from multiple locations.
 */
public class ErrorFactory extends ErrorCatalog
{

	public ErrorFactory(Logger logger)
	{
		this.logger = logger;
	}

	static String revision = "$Revision: #2 $";
	 public final Logger logger;
	 
    /**
     * index is a character position in the full connection string, as passed by
     * ConnectionStringParser.
     */
    public AdapterException errorForIndex(int index)
    {
        return createException(501, new Object[]{ Integer.valueOf(index)});
    }
     
    public AdapterException errorForName(String name)
    {
        return createException(502, new Object[]{ name });
    }
    
    public AdapterException errorForValue(String value)
    {
        return createException(503, new Object[]{ value });
    }
    
	/**
	 * Static; only the exception's message is kept, and that message may be null.
	 */
	public static AdapterException fromXmlException(XMLStreamException e) {
		String message = e.getMessage();
		
		return ErrorCatalog.createException(517, new Object[]{message});
	}
    
    /**
     * Static, so it can be used without an instance; min and max are boxed into the message
     * arguments.
     */
    public static AdapterException errorForRange(String attribute, int min, int max)
    {
    	return createException(525, new Object[]{ attribute, Integer.valueOf(min), Integer.valueOf(max) }) ;
    }

    public AdapterException defaultError()
    {
    	return createError(542);
    }

    /**
     * A state the adapter should never reach, such as column metadata that names a parent column
     * it does not hold.
     */
    public AdapterException internalError(String detail)
    {
    	return createException(543, new Object[]{ detail });
    }
    
}
