package com.ellefen.cloud.adapter.schematool;

import java.util.ArrayList;

import com.ellefen.cloud.error.AdapterException;

public class SchemaLoader
{
	static  String revision = "$Revision: #1 $";

	ArrayList<Schema> schemas = new ArrayList<Schema>();
	SchemaProvider provider;

	public SchemaLoader(SchemaProvider p)
	{
		provider = p;
	}
	
	public SchemaLoader(SchemaProvider p, ArrayList<Schema> schemas)
	{
		provider = p;
		this.schemas = schemas;
	}
	
	/**
	 * The provider's list replaces the preset one only when it is non-empty. The admin-database
	 * access error falls back to the list passed to the constructor, empty when none was. Schemas
	 * whose loadTables throws are dropped.
	 */
	public void loadSchemas() 
  	throws AdapterException
  {
		ArrayList<Schema> allSchemas = null;
		try {
			allSchemas = provider.getSchemas();
		}
		catch (AdapterException ae) {
			String msg = ae.getMessage();
			if(msg.contains("Could not access \"admin\" database on server")) 
				allSchemas = null; 
			else
				throw ae;
		}
		if(allSchemas!=null && !allSchemas.isEmpty())
			schemas = allSchemas;
		ArrayList<Schema> sss = new ArrayList<Schema>();
		for(int i=0;i<schemas.size();i++) {
			try {
				Schema ss = schemas.get(i);
				ss.loadTables();
				sss.add(ss);
			}
			catch (Exception e ) {
				
			}
		}
		if(sss.size()!=schemas.size()) {
			//remove inaccessible schemas
			schemas = sss;
		}
  }
	
	/**
	 * Load failures are swallowed, so callers get whatever list is currently held.
	 */
	public ArrayList<Schema> getSchemas()
		throws AdapterException
	{
		try {
			loadSchemas();
		} catch (Exception e) {}
		return schemas;
	}
}
